package io.calravel.mirroidinput.encoder;

/**
 * Defines a common encoder interface.
 *
 */
public interface Encoder {

	/**
	 * Encodes an object into a new object.
	 *
	 * @param source Data to be encoded
	 * @return a new object that contains the encoded data
	 * @throws EncoderException thrown if the Encoder
	 * encounters a failure condition during the
	 * encoding process.
	 */
	Object encode(Object source) throws EncoderException;

}
