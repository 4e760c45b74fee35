package org.stagex.danmaku.helper;

import java.util.Locale;

/**
 * Replacement for the player library's helper of the same name: formats times given in
 * milliseconds for labels, and tells supported video file extensions.
 */
public class SystemUtility {
    private static final String[] VIDEO_FORMATS = {"mp4", "3gp", "m4v", "mov", "mkv", "webm", "avi", "ts", "flv", "wmv", "mpg", "mpeg"};

    /** "mm:ss.t", the tenths truncated; hours add to the minutes. */
    public static String getTimeMinSecFormt(int msec) {
        int t = Math.max(msec, 0) / 100;
        return String.format(Locale.US, "%02d:%02d.%d", t / 600, (t / 10) % 60, t % 10);
    }

    /** "mm:ss", the seconds truncated. */
    public static String getTimeMinSecNoMilliFormt(int msec) {
        int s = Math.max(msec, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** "mm:ss.t", rounded to the nearest tenth. */
    public static String getTimeMinSecMsFormtRound(int msec) {
        return getTimeMinSecFormt(Math.max(msec, 0) + 50);
    }

    /** "mm:ss", rounded to the nearest second. */
    public static String getMinSecFormtTime(int msec) {
        return getTimeMinSecNoMilliFormt(Math.max(msec, 0) + 500);
    }

    /** "mm:ss", the seconds truncated, for a playing position. */
    public static String formatMsecToMinuteAndMsec(int msec) {
        return getTimeMinSecNoMilliFormt(msec);
    }

    /** Whether ext (without the dot, any case) is a video format the editor takes. */
    public static boolean isSupVideoFormat(String ext) {
        if (ext == null) {
            return false;
        }
        String e = ext.toLowerCase(Locale.US);
        if (e.startsWith(".")) {
            e = e.substring(1);
        }
        for (String f : VIDEO_FORMATS) {
            if (f.equals(e)) {
                return true;
            }
        }
        return false;
    }
}
