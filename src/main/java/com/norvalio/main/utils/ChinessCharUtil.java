package com.norvalio.main.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Pinyin initials of Chinese text (pinyin4j); other characters are kept.
 */
public class ChinessCharUtil {

    /**
     * Returns the pinyin initial of each Chinese character, other characters unchanged.
     *
     * @param upperCase initials in upper case when true, else lower case
     * @param separator put between the characters when not null
     */
    public static String getHeadByString(String text, boolean upperCase, String separator) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (separator != null && i > 0) {
                sb.append(separator);
            }
            char c = text.charAt(i);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                char head = pinyin[0].charAt(0);
                sb.append(upperCase ? Character.toUpperCase(head) : Character.toLowerCase(head));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
