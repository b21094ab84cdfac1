/*
 * Builds and parses calendar dates at local midnight and formats the local zone's offsets from
 * GMT. parseDottedDate checks the fields and hands them to makeDate.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers in the default time zone.
 */
public class DateUtils {

    public static Date startOfDay(Date date) {
        return new Date(startOfDay(date.getTime()));
    }

    public static long startOfDay(long millis) {
        // Calendar.getInstance uses the default zone, so the same instant can map to different
        // midnights on different machines.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Midnight of the given day; month runs from 1 to 12.
     */
    public static Calendar makeDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear resets every field, so the time of day is zero rather than the current time.
        // Calendar months start at 0, hence month - 1.
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }

    /**
     * Parses "yyyy.MM.dd"; null when the text is null or not such a date.
     */
    public static Calendar parseDottedDate(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = StringParser.split(s.trim(), ".");
        if (parts.length != 3) {
            return null;
        }
        try {
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);
            // The day is checked only against 1 to 31, so February 30 reaches makeDate, where a
            // default Calendar, being lenient, rolls it into March.
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                return null;
            }
            return makeDate(year, month, day);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The default time zone's standard and daylight offsets from GMT, e.g. "-05:00,-04:00".
     */
    public static String getTimeZoneOffsets() {
        TimeZone tz = TimeZone.getDefault();
        int raw = tz.getRawOffset();
        return formatOffset(raw) + "," + formatOffset(raw + tz.getDSTSavings());
    }

    private static String formatOffset(int millis) {
        // For example, -18000000 ms is 300 minutes and gives "-05:00". A zone without daylight
        // saving has DST savings of 0, so both parts match.
        int minutes = Math.abs(millis) / 60000;
        int h = minutes / 60;
        int m = minutes % 60;
        return (millis < 0 ? "-" : "+") + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }
}
