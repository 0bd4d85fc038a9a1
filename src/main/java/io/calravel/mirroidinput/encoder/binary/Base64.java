package io.calravel.mirroidinput.encoder.binary;

/**
 * Base64 decoding of the QR code's text, handed on to the platform's decoder.
 */
public class Base64 {

    public static byte[] decodeBase64(byte[] base64Data) {
        return android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
    }
}
