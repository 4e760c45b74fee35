package com.pribelio.starmagic.util;

import android.app.Activity;

import com.freevideomaker.config.ConfigChecker;
import com.pribelio.starmagic.tool.Logger;

/**
 * Asks the store for the purchase state again when a screen resumes after a purchase attempt. A user
 * the store does not report as paid stays free.
 */
public class ProChecker {
    /**
     * Asks anew on each call; nothing is cached here, so a purchase shows up on the next check.
     */
    public static boolean check(Activity activity) {
        boolean pro = ConfigChecker.isProVersion(activity);
        Logger.logInfo("ProChecker", "pro state: " + pro);
        return pro;
    }
}
