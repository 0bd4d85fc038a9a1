package io.calravel.mirroidinput.encoder;

/**
 * Defines a common encoder interface for strings.
 *
 */
public interface StringEncoder extends Encoder {

	/**
	 * Encodes a string and return the encoded string.
	 *
	 * @param source Data to be encoded
	 * @return A string containing the encoded data
	 * @throws EncoderException thrown if the Encoder
	 * encounters a failure condition during the
	 * encoding process.
	 */
	String encode(String source) throws EncoderException;

}
