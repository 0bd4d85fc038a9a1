package io.calravel.mirroidinput.encoder;

/**
 * Defines a decoder for String objects.
 *
 */
public interface StringDecoder extends Decoder {

	/**
	 * Decodes a String and returns the decoded String.
	 *
	 * @param source A String which has been encoded by this object
	 * @return a String that contains decoded content
	 * @throws DecoderException A decoder exception is thrown
	 * if a Decoder encounters a failure condition while decoding.
	 */
	String decode(String source) throws DecoderException;

}
