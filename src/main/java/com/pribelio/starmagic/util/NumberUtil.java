/*
 * Small numeric helpers: BigDecimal rounding, a non-negative float remainder, one-decimal
 * formatting and regex checks on strings.
 */
package com.pribelio.starmagic.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtil {

    public static double roundDouble(double f, int bitNum, int roundingMode) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 rounded to 2 places with
        // ROUND_HALF_UP gives 2.67, the stored value being just below 2.675.
        BigDecimal bg = new BigDecimal(f);
        return bg.setScale(bitNum, roundingMode).doubleValue();
    }

    public static float roundFloat(float f, int bitNum, int roundingMode) {
        BigDecimal bg = new BigDecimal(f);
        return bg.setScale(bitNum, roundingMode).floatValue();
    }

    public static float floatRemainder(float dividend, float divisor) {
        // 如果除数小于等于0或被除数小于0，返回0
        if (divisor <= 0 || dividend < 0) {
            return 0;
        }
        // 整除
        int n = (int) (dividend / divisor);
        // E.g. 7.5 and 2 give n = 3 and a remainder of 1.5; max keeps float rounding from yielding
        // a slightly negative result.
        return Math.max(0, dividend - n * divisor);
    }

    public static String formatOneDecimal(float f) {
        DecimalFormat dcmFmt = new DecimalFormat("0.0");
        return dcmFmt.format(f);
    }

    public static boolean isIntegerString(String str) {
        // Null and empty strings are false; otherwise the whole string must be an optional minus
        // followed by digits.
        return str != null && !str.equals("") ? str.matches("^-?\\d*$") : false;
    }

    public static boolean isWordChars(String str) {
        Pattern reg = Pattern.compile("^([a-z]|[A-Z]|[0-9]|_)+$");
        Matcher mc = reg.matcher(str);
        return mc.matches();
    }

}
