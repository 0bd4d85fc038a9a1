package io.calravel.mirroidinput.encoder;

/**
 * Thrown by a {@link Decoder} that meets a failure condition while decoding.
 */
public class DecoderException extends Exception {
}
