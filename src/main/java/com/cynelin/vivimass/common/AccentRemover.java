/*
 * Splits accented letters into base plus combining marks with NFD, then deletes the marks; null
 * stays null.
 */
package com.cynelin.vivimass.common;

import java.text.Normalizer;

/**
 * Removes Vietnamese diacritics: "Nguyễn Đức" becomes "Nguyen Duc".
 */
public class AccentRemover {

    public static String removeAccent(String s) {
        if (s == null) return null;
        String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
        temp = temp.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // đ and Đ are letters of their own, not base plus mark, so NFD leaves them and they are
        // mapped here.
        return temp.replace('đ', 'd').replace('Đ', 'D');
    }
}
