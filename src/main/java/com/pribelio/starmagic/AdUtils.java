package com.pribelio.starmagic;

import android.content.Context;
import android.content.SharedPreferences;

import com.freevideomaker.config.ConfigChecker;

/**
 * Flags about ads, unlocks and the watermark, and a few small UI states, kept in preferences. Ad
 * freedom and the watermark removal follow the purchase state of {@link ConfigChecker}.
 */
public class AdUtils {
    /**
     * The name of the preference file that holds every flag of this class except the material
     * store's, which use their own file.
     */
    private static final String PREFS = "ad_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a read right after this sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isAdFree(Context context) {
        // Nothing is stored for this; it follows the purchase state every time it is asked.
        return ConfigChecker.isProVersion(context);
    }

    /** The watermark is removed for a paid user. */
    public static boolean isWatermarkRemoved(Context context) {
        // The same test as isAdFree: buying Pro both removes ads and removes the watermark.
        return ConfigChecker.isProVersion(context);
    }

    /** Whether the "watermark removed" toast was shown once. */
    public static boolean isWatermarkTipShown(Context context) {
        return prefs(context).getBoolean("watermark_tip_shown", false);
    }

    public static void setWatermarkTipShown(Context context, boolean shown) {
        putBoolean(context, "watermark_tip_shown", shown);
    }

    /** Pro materials unlocked by sharing the app. */
    public static boolean isShareUnlocked(Context context) {
        return prefs(context).getBoolean("share_unlocked", false);
    }

    /** Pro materials unlocked by watching an ad. */
    public static boolean isAdUnlocked(Context context) {
        return prefs(context).getBoolean("ad_unlocked", false);
    }

    public static boolean needsProCheck(Context context) {
        return prefs(context).getBoolean("needs_pro_check", false);
    }

    public static void setNeedsProCheck(Context context, boolean needed) {
        putBoolean(context, "needs_pro_check", needed);
    }

    public static boolean isVideosScanned(Context context) {
        return prefs(context).getBoolean("videos_scanned", false);
    }

    public static void setVideosScanned(Context context, boolean scanned) {
        putBoolean(context, "videos_scanned", scanned);
    }

    public static int getColorProgress(Context context) {
        // 0 until a progress is saved.
        return prefs(context).getInt("text_color_progress", 0);
    }

    public static void saveColorProgress(Context context, int progress) {
        prefs(context).edit().putInt("text_color_progress", progress).apply();
    }

    /** Delay before the first badge broadcast, 0 when none was fetched. */
    public static long getFirstBroadcastInterval(Context context) {
        // 0 means no interval was fetched.
        return prefs(context).getLong("first_broadcast_interval", 0);
    }

    public static boolean hasRepeatInterval(Context context) {
        // Only whether an interval is stored: 0, or never set, means no repeat.
        return prefs(context).getLong("repeat_broadcast_interval", 0) != 0;
    }

    public static void setFirstBroadcastInterval(Context context, long interval) {
        prefs(context).edit().putLong("first_broadcast_interval", interval).apply();
    }

    public static void setRepeatInterval(Context context, long interval) {
        prefs(context).edit().putLong("repeat_broadcast_interval", interval).apply();
    }

    // the material store's counts and the category versions the user has seen

    private static SharedPreferences materialInfo(Context context) {
        // A second preference file, separate from PREFS.
        return context.getSharedPreferences("material_update_info", Context.MODE_PRIVATE);
    }

    /** Counts of themes, music, effects, text styles, sounds and GIFs, as shown in the store. */
    public static String[] getMaterialCounts(Context context) {
        // The position in this array is the position in the result, so callers index the counts in
        // this order.
        String[] keys = {"themeCount", "musicCount", "fxCount", "textStyleCount", "soundCount", "giphyCount"};
        String[] counts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // A count never stored reads as 100. Every count comes back as text, for example
            // "100".
            counts[i] = String.valueOf(materialInfo(context).getInt(keys[i], 100));
        }
        return counts;
    }

    public static int getThemeVersion(Context context) {
        // 0 until a version is stored; the other categories below follow the same rule.
        return materialInfo(context).getInt("themeVersion", 0);
    }

    public static int getMusicVersion(Context context) {
        return materialInfo(context).getInt("musicVersion", 0);
    }

    public static int getFxVersion(Context context) {
        return materialInfo(context).getInt("fxVersion", 0);
    }

    public static int getTextEffectVersion(Context context) {
        return materialInfo(context).getInt("textEffectVersion", 0);
    }

    public static int getStickerVersion(Context context) {
        return materialInfo(context).getInt("stickerVersion", 0);
    }

    public static int getAudioVersion(Context context) {
        return materialInfo(context).getInt("audioVersion", 0);
    }
}
