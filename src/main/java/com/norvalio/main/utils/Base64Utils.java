/*
 * Static wrappers over the basic java.util.Base64 encoder and decoder: padded output with no line
 * breaks.
 */
package com.norvalio.main.utils;

import java.util.Base64;

/**
 * Standard-alphabet Base64 between text and bytes.
 */
public class Base64Utils {

    public static byte[] decode(String base64) {
        // Throws IllegalArgumentException on characters outside the alphabet.
        return Base64.getDecoder().decode(base64);
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
