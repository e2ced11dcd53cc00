/*
 * Static string conversions: toCapitalizeCamelCase builds on toCamelCase, and toUnderlineName goes
 * the other way, so user_name converted there and back gives user_name again.
 */
package com.norvalio.main.utils;

/**
 * Converts column names between underline form (user_name) and camel case (userName, UserName).
 */
public class CamelCaseUtils {

    private static final char SEPARATOR = '_';

    /** user_name to userName */
    public static String toCamelCase(String s) {
        if (s == null) {
            return null;
        }
        // Lower-casing first means USER_NAME also gives userName. Repeated underscores act as one,
        // so USER__NAME gives userName too, and a trailing underscore is simply dropped.
        s = s.toLowerCase();
        StringBuilder sb = new StringBuilder(s.length());
        boolean upperCase = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == SEPARATOR) {
                upperCase = true;
            } else if (upperCase) {
                sb.append(Character.toUpperCase(c));
                upperCase = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** user_name to UserName */
    public static String toCapitalizeCamelCase(String s) {
        s = toCamelCase(s);
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Only the first character is raised; the rest keeps the output of toCamelCase.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** userName to user_name */
    public static String toUnderlineName(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)) {
                // A separator goes only after a lower-case letter or digit. So userName gives
                // user_name, a run of capitals such as userID gives user_id, and a leading capital
                // adds none.
                if (i > 0 && (Character.isLowerCase(s.charAt(i - 1)) || Character.isDigit(s.charAt(i - 1)))) {
                    sb.append(SEPARATOR);
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
