package com.pribelio.starmagic.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The clock, one shared stopwatch for timing logs, and date strings.
 */
public class TimeUtil {
    /**
     * One shared start time: a startTimer call from anywhere restarts it for every caller.
     */
    private static long timerStart;

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static void startTimer() {
        timerStart = System.currentTimeMillis();
    }

    /** Milliseconds since the last {@link #startTimer()}. */
    public static long getElapsedMillis() {
        return System.currentTimeMillis() - timerStart;
    }

    /** A time as a file-name stamp, "yyyyMMddHHmmss", with milliseconds if asked. */
    public static String formatTime(long millis, boolean withMillis) {
        // Locale.US keeps the digits ASCII whatever the device locale. A new format is made per
        // call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(withMillis ? "yyyyMMddHHmmssSSS" : "yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    public static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Whole days from {@code date} to {@code current}, both in {@code pattern}; -1 if unreadable. */
    public static long dateDiffDays(String date, String current, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        try {
            // Division truncates, so 36 hours gives 1. If date is after current the result is
            // negative, so -1 can also mean one day back.
            return (format.parse(current).getTime() - format.parse(date).getTime()) / (24L * 3600 * 1000);
        } catch (ParseException e) {
            return -1;
        }
    }
}
