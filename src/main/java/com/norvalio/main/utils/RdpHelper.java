package com.norvalio.main.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/**
 * Password value for the binary "password 51:b:" field of an .rdp file: the UTF-16LE bytes of the
 * password as upper-case hex (no machine-bound DPAPI protection is available here).
 */
public class RdpHelper {

    public static String cryptRdpPassword0(String plain) {
        if (plain == null) {
            return "";
        }
        return Hex.encodeHexString(plain.getBytes(StandardCharsets.UTF_16LE), false);
    }
}
