/*
 * Tests strings and code points against fixed character sets. containsEmoji checks only the first
 * code point of a string, through isEmojiCharacter's inclusive ranges. isContainSpecial searches
 * the whole string for any one listed punctuation character. No method keeps state, so calls can
 * be made in any order.
 */
package com.sollebex.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiFilter {
    /**
     * 检测首个字符是否为emoji字符
     *
     * @param source
     * @return 首个字符为emoji时返回true
     */
    public static boolean containsEmoji(String source) {
        // An empty string returns false; a null one throws at length(). codePointAt joins a
        // surrogate pair, so a supplementary character such as U+1F600 is tested as one value and
        // not as two halves.
        if (source.length() > 0) {
            return isEmojiCharacter(Character.codePointAt(source, 0));
        }
        return false;
    }

    /**
     * 判断是否是Emoji
     *
     * @param codePoint 比较的单个字符
     * @return
     */
    public static boolean isEmojiCharacter(int codePoint) {
        // True when the value lies in any listed inclusive range. For example, 0x1F600 falls in
        // 0x1F100–0x1F64F and gives true. 'A' (0x41) lies below the first range start, 0x80, and
        // gives false.
        return (codePoint >= 0x80 && codePoint <= 0x2AF)
                || (codePoint >= 0x300 && codePoint <= 0x3FF)
                || (codePoint >= 0x600 && codePoint <= 0x6FF)//阿拉伯文
                || (codePoint >= 0xC00 && codePoint <= 0xC7F)
                || (codePoint >= 0x1DC0 && codePoint <= 0x1DFF)
                || (codePoint >= 0x1E00 && codePoint <= 0x1EFF)//带各种重音符号的拉丁字母
                || (codePoint >= 0x2000 && codePoint <= 0x209F)//标点
                || (codePoint >= 0x20D0 && codePoint <= 0x214F)
                || (codePoint >= 0x2190 && codePoint <= 0x23FF)//箭头、数学符号
                || (codePoint >= 0x2460 && codePoint <= 0x25FF)
                || (codePoint >= 0x2600 && codePoint <= 0x27EF)//各种符号
                || (codePoint >= 0x2900 && codePoint <= 0x29FF)//数学符号
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || (codePoint >= 0x2C60 && codePoint <= 0x2C7F)
                || (codePoint >= 0x2E00 && codePoint <= 0x2E7F)//补充标点
                || (codePoint >= 0xA490 && codePoint <= 0xA4CF)
                || (codePoint >= 0xE000 && codePoint <= 0xF8FF)
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)//变体选择符
                || (codePoint >= 0xFE30 && codePoint <= 0xFE4F)//CJK兼容形式
                || (codePoint >= 0x1F000 && codePoint <= 0x1F02F)
                || (codePoint >= 0x1F0A0 && codePoint <= 0x1F0FF)
                || (codePoint >= 0x1F100 && codePoint <= 0x1F64F)//各种emoji
                || (codePoint >= 0x1F680 && codePoint <= 0x1F6FF)//各种交通emoji
                || (codePoint >= 0x1F910 && codePoint <= 0x1F96B)
                || (codePoint >= 0x1F980 && codePoint <= 0x1F9E0);
    }

    /**
     * 检测是否有特殊符号字符
     *
     * @param str
     * @return 含有特殊符号时返回true
     */
    public static boolean isContainSpecial(String str) {
        // The brackets are escaped so they stay inside the class, and the final '-' is a literal.
        // For example, "abc-1" matches because of '-', while "abc1" does not.
        String regEx = "[`~!@#$%^&*()+=|{}':;'\\[\\]<>/?~！@#￥%……&*——+|{}【】‘；：”“’。，、？（）.,-]";
        // The pattern is compiled anew on each call.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // find() succeeds on the first class character anywhere in the string. An empty string
        // gives false.
        return m.find();
    }
}
