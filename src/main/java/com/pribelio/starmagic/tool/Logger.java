/*
 * Gates Android log output behind one static switch and formats messages the same way at every
 * level. Each log method does nothing until debugEnabled is true, which initDebug sets when either
 * the config check or the debug-mode check passes; initDebug never sets it back to false. Each
 * message gets " | " and the current thread name appended, and a null or empty tag falls back to
 * the default tag. Two helpers join arrays with the same separator.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.util.Log;

import com.freevideomaker.config.ConfigChecker;
import com.xvideostudio.videoeditor.activity.Tools;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    private static String defaultTag = "videoshow";
    /**
     * Public, so callers may also set it directly; while false, every log call below is skipped.
     */
    public static boolean debugEnabled = false;

    public static void initDebug(Context context) {
        // The config check is tried first; the debug-mode check is only consulted when it fails,
        // and either one alone enables logging.
        if (ConfigChecker.isLogEnabled(context)) {
            debugEnabled = true;
        } else if (Tools.isDebugMode(context)) {
            debugEnabled = true;
        }
    }

    public static void logError(String tag, String status) {
        if (debugEnabled && status != null) {
            // Example: status "load done" logged from thread "main" becomes "load done | main".
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            // A null or empty tag uses defaultTag; testing null first keeps length() from being
            // called on null.
            if (tag == null || tag.length() <= 0) {
                Log.e(defaultTag, message);
            } else {
                Log.e(tag, message);
            }
        }
    }

    public static void logErrorWithThrowable(String tag, String status, Throwable e) {
        // The throwable variants log nothing at all when e is null, even if status is set.
        if (debugEnabled && status != null && e != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.e(defaultTag, message, e);
            } else {
                Log.e(tag, message, e);
            }
        }
    }

    public static void logInfoWithContext(String tag, Context context, String status) {
        if (debugEnabled && status != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.i(defaultTag, message);
            } else {
                Log.i(tag, message);
            }
        }
    }

    public static void logInfo(String tag, String status) {
        if (debugEnabled && status != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.i(defaultTag, message);
            } else {
                Log.i(tag, message);
            }
        }
    }

    public static void logInfoWithThrowable(String tag, String status, Throwable e) {
        if (debugEnabled && status != null && e != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.i(defaultTag, message, e);
            } else {
                Log.i(tag, message, e);
            }
        }
    }

    public static void logWarn(String tag, String status) {
        if (debugEnabled && status != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.w(defaultTag, message);
            } else {
                Log.w(tag, message);
            }
        }
    }

    public static void logDebug(String tag, String status) {
        if (debugEnabled && status != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.d(defaultTag, message);
            } else {
                Log.d(tag, message);
            }
        }
    }

    public static void logVerbose(String tag, String status) {
        if (debugEnabled && status != null) {
            String message = new StringBuilder(String.valueOf(status)).append(" | ").append(Thread.currentThread().getName()).toString();
            if (tag == null || tag.length() <= 0) {
                Log.v(defaultTag, message);
            } else {
                Log.v(tag, message);
            }
        }
    }

    /**
     * e must not be null; the full printed trace, including any causes, comes back as one string.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String joinObjects(Object[] objects) {
        // Null or empty input returns null rather than an empty string, so callers must check
        // before using the result.
        if (objects == null || objects.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < objects.length; i++) {
            // StringBuffer.append writes a null element as "null", so {"a", 1, null} gives "a | 1
            // | null"; no separator follows the last element.
            sb.append(objects[i]);
            if (i != objects.length - 1) {
                sb.append(" | ");
            }
        }
        return sb.toString();
    }

    public static String joinInts(int[] objects) {
        // Same contract as joinObjects: {1, 2, 3} gives "1 | 2 | 3" and an empty array gives null.
        if (objects == null || objects.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < objects.length; i++) {
            sb.append(objects[i]);
            if (i != objects.length - 1) {
                sb.append(" | ");
            }
        }
        return sb.toString();
    }
}
