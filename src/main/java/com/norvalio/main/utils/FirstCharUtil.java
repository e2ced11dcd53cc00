/*
 * Turns text into lower-case, toneless pinyin. The constructor fixes one output format held by the
 * instance, and getHanZiPY applies it to each char. For a character with several readings it takes
 * the first, and it joins the syllables with no separator.
 */
package com.norvalio.main.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Full pinyin of Chinese characters (pinyin4j); other characters pass through unchanged.
 */
public class FirstCharUtil {

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public FirstCharUtil() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so a syllable read lü comes out as lv.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 获取汉字的全拼小写英文: each Chinese character becomes its first reading, without tone.
     */
    public String getHanZiPY(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Works per UTF-16 char, so a character outside the Basic Multilingual Plane is seen as
        // two surrogate halves.
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // fixed valid format, cannot happen
            }
            // A null or empty array means pinyin4j gives no reading for the char, such as a Latin
            // letter or digit, so the char is copied unchanged.
            if (pinyin != null && pinyin.length > 0) {
                sb.append(pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
