package com.norvalio.main.utils;

import java.security.SecureRandom;

/**
 * Random platform passwords holding upper case, lower case, digit and symbol characters.
 */
public class RandomPwd {

    private static final String[] GROUPS = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnpqrstuvwxyz", "23456789", "!*_"};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomPwd(int length) {
        char[] pwd = new char[length];
        for (int i = 0; i < length; i++) {
            // the first characters take one of each group, the rest any group
            String group = i < GROUPS.length ? GROUPS[i] : GROUPS[RANDOM.nextInt(GROUPS.length)];
            pwd[i] = group.charAt(RANDOM.nextInt(group.length()));
        }
        for (int i = length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char c = pwd[i];
            pwd[i] = pwd[j];
            pwd[j] = c;
        }
        return new String(pwd);
    }
}
