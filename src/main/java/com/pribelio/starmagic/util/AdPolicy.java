package com.pribelio.starmagic.util;

import android.content.Context;

import com.freevideomaker.config.ConfigChecker;

/**
 * Whether ads (and the free version's watermark) apply: for every user who has not paid.
 */
public class AdPolicy {
    public static boolean isAdAllowed(Context context) {
        // Ads and the watermark apply exactly when this is not the pro version.
        return !ConfigChecker.isProVersion(context);
    }
}
