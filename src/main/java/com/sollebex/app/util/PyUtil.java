/*
 * Builds an initials string from text: each character above code 128 is looked up with pinyin4j
 * and replaced by the uppercase first letter of its first toneless reading. Characters up to 128
 * are copied unchanged. getPY does this for any non-null string, while getPY1 first returns "#"
 * for null or empty input or for input that EmojiFilter flags.
 */
package com.sollebex.app.util;

import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

//首字母汉字转拼音，英文字符不变，特殊字符为 "#"
public class PyUtil {
    static String TAG = "PyUtil";
    /**
     * A null argument throws NullPointerException at toCharArray. For example, "张a1" gives "Za1",
     * and a character with several readings always uses the first one.
     */
    public static String getPY(String chinese) {
        char[] arr = chinese.toCharArray();
        StringBuffer pinyinName = new StringBuffer();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
            // If a character above 128 has no pinyin, the lookup gives null and indexing it
            // throws, so the catch drops that character from the result.
            if (arr[i] > 128) {
                try {
                    pinyinName.append(PinyinHelper.toHanyuPinyinStringArray(arr[i], format)[0].toUpperCase().toCharArray()[0]);
                    Log.i(TAG, "onCreate: "+PinyinHelper.toHanyuPinyinStringArray(arr[i], format)[0].toUpperCase().toCharArray()[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pinyinName.append(arr[i]);
            }
        }
        return pinyinName.toString();
    }
    public static String getPY1(String word) {
        if (word == null || word.length() == 0) {
            return "#";
        }
        // A single special character or emoji, as EmojiFilter judges it, turns the whole word into
        // "#", not just that character.
        if(EmojiFilter.isContainSpecial(word)){
            return "#";
        }
        if(EmojiFilter.containsEmoji(word)){
            return "#";
        }
        char[] arr = word.toCharArray();
        StringBuffer pinyinName = new StringBuffer();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // The case setting makes no difference to the result, since toUpperCase is applied to the
        // reading anyway.
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > 128) {
                try {
                    pinyinName.append(PinyinHelper.toHanyuPinyinStringArray(arr[i], format)[0].toUpperCase().toCharArray()[0]);
                    Log.i(TAG, "onCreate: "+PinyinHelper.toHanyuPinyinStringArray(arr[i], format)[0].toUpperCase().toCharArray()[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pinyinName.append(arr[i]);
            }
        }

        return pinyinName.toString();
    }
}
