package com.norvalio.main.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Password encoding for the HPC portal's user-creation and password-change calls: Base64 of the
 * UTF-8 bytes (the login call sends the plain password).
 */
public class EncodeUtils {

    public static String encodeWebPassword(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }
}
