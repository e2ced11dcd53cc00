package com.norvalio.main.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * One-time passwords handed to the HPC portal. The value is the lookup key of the user, so it is
 * long and random (HMAC of the time step and a random nonce) rather than a short 6-digit code.
 */
public class OtpUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateMyTOTP(String key, String data) {
        try {
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(data.getBytes(StandardCharsets.UTF_8));
            mac.update(Long.toString(System.currentTimeMillis() / 30000).getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(mac.doFinal(nonce)).substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
