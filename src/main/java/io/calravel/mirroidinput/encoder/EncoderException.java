package io.calravel.mirroidinput.encoder;

/**
 * Thrown by an {@link Encoder} that meets a failure condition while encoding.
 */
public class EncoderException extends Exception {
}
