package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between strings and dates, numbers and flags.
 */
public class TypeConversions {

    /**
     * E.g. "2024.03.05" with '.'.
     */
    public static String dateToString_yyyyMMdd(Date date, char separator) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) + twoDigits(separator, c.get(Calendar.MONTH) + 1)
            + twoDigits(separator, c.get(Calendar.DAY_OF_MONTH));
    }

    private static String twoDigits(char separator, int n) {
        return separator + (n < 10 ? "0" : "") + n;
    }

    /**
     * E.g. "5 March 2024".
     */
    public static String dateToString_dMMMMyyyy(Date date) {
        return new SimpleDateFormat("d MMMM yyyy", Locale.US).format(date);
    }

    /**
     * E.g. "2024-03-05 14:07:09".
     */
    public static String clickTimeToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * 0 when the text is null or not a number.
     */
    public static int stringToInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True for "true", "yes" or "1" in any case; false otherwise, null included.
     */
    public static boolean stringToBoolean(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    /**
     * Splits at commas and trims each value; null gives null.
     */
    public static String[] csvToStringArray(String s) {
        if (s == null) {
            return null;
        }
        String[] values = StringParser.split(s, ",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * Null in, or any value that is not a number, gives null.
     */
    public static int[] stringArrayToIntArray(String[] values) {
        if (values == null) {
            return null;
        }
        int[] result = new int[values.length];
        try {
            for (int i = 0; i < values.length; i++) {
                result[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
