package io.calravel.mirroidinput.encoder;

/**
 * Defines a decoder that converts an object to another object.
 *
 */
public interface Decoder {

	/**
	 * Converts an object to another object and returns the new object.
	 *
	 * @param source Object to be converted
	 * @return A new object derived from the original object
	 * @throws DecoderException thrown if the Decoder
	 * encounters a failure condition during the
	 * decoding process.
	 */
	Object decode(Object source) throws DecoderException;

}
