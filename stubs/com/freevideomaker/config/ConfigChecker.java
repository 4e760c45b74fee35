package com.freevideomaker.config;

import android.content.Context;

/**
 * Stand-in for the maker's purchase and licence library (com.freevideomaker.config), which is not
 * served. There is no store here: every user is unpaid, a purchase started is answered unpaid, and
 * only a test's own call to {@link #setProVersion(boolean)} makes a user Pro.
 */
public class ConfigChecker {
    private static boolean proVersion = false;

    public static boolean isProVersion(Context context) {
        return proVersion;
    }

    /** For tests only: what a completed purchase would record. */
    public static void setProVersion(boolean pro) {
        proVersion = pro;
    }

    /** The store's answer to a purchase request: never paid here. */
    public static boolean startPurchase(Context context, String source) {
        return false;
    }

    /** The licence server's answer: there is none here, so a licence is always refused. */
    public static boolean checkLicense(Context context) {
        return false;
    }

    /** The library's remote log switch: off. */
    public static boolean isLogEnabled(Context context) {
        return false;
    }
}
