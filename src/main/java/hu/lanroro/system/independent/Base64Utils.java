package hu.lanroro.system.independent;

import java.util.Base64;

/**
 * Base64 without line breaks; MicrosecSigner wraps the output at 76 characters itself.
 */
public class Base64Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Throws IllegalArgumentException on text that isn't base64.
     */
    public static byte[] base64Decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
