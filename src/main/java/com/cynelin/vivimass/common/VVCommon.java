package com.cynelin.vivimass.common;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks of e-mail, password and hard-token inputs, and money formatting in a locale.
 */
public class VVCommon {

    private static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /** Printable ASCII with no spaces: no Vietnamese accents or blanks in a wallet password. */
    public static boolean isVVPassword(String s) {
        return s != null && s.matches("[\\x21-\\x7E]+");
    }

    /** A hard-token code is 6 to 8 digits. */
    public static boolean isHardToken(String s) {
        return s != null && s.matches("\\d{6,8}");
    }

    /** Whole amount with the locale's grouping: 1005000 is "1,005,000" in Locale.US, "1.005.000" in vi. */
    public static String formatMoney(double number, Locale locale) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setGroupingUsed(true);
        nf.setMaximumFractionDigits(0);
        return nf.format(number);
    }

    public static Number localedStringToNumber(String s, Locale locale) throws ParseException {
        return NumberFormat.getNumberInstance(locale).parse(s.trim());
    }

    /** The plain number of a locale-formatted amount ("1.005.000" in vi gives "1005000"), "" if none. */
    public static String moneyFromLocaledString(String s, Locale locale) {
        try {
            Number n = localedStringToNumber(s, locale);
            if (n.doubleValue() == n.longValue()) return String.valueOf(n.longValue());
            return String.valueOf(n.doubleValue());
        } catch (Exception e) {
            return "";
        }
    }
}
