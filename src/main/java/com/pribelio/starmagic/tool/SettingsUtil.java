package com.pribelio.starmagic.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file, plus the CREATE TABLE statements of the
 * material history and category tables of the user database.
 */
public class SettingsUtil {
    /**
     * All settings share this one private file; renaming it leaves the stored values behind.
     */
    private static final String PREFS = "app_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    private static boolean putInt(Context context, String key, int value) {
        // commit writes at once and reports success; only setVideoRateControl passes that result
        // on.
        return prefs(context).edit().putInt(key, value).commit();
    }

    private static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply writes in the background and returns nothing, but later reads see the new value at
        // once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** True the first time it is asked for the given key, false afterwards. */
    private static boolean once(Context context, String key) {
        // A missing key counts as the first time. Storing false makes every later call return
        // false.
        boolean first = getBoolean(context, key, true);
        if (first) {
            putBoolean(context, key, false);
        }
        return first;
    }

    /**
     * music_history holds the music added to projects; the other *_history tables record the materials
     * whose "new" mark was cleared, the *_category tables the category versions seen.
     */
    public static String getCreateTableSql(String table) {
        // A null table name throws. Because of IF NOT EXISTS, a table that already exists is left
        // as it is, so column changes here do not reach it.
        if (table.equals("music_history")) {
            // LocalFileManager's table: the music added to projects, one row per file
            return "CREATE TABLE IF NOT EXISTS music_history (path VARCHAR(512) PRIMARY KEY not null, name VARCHAR(256),"
                    + " music_name VARCHAR(256), artist VARCHAR(256), duration INTEGER, time VARCHAR(50),"
                    + " song_id BIGINT(30), album_id BIGINT(30), last_time BIGINT(30))";
        }
        // Any name ending in _category gets this schema. The name is pasted into the SQL, so it
        // must be a plain identifier.
        if (table.endsWith("_category")) {
            return "CREATE TABLE IF NOT EXISTS " + table + " (category_id INTEGER PRIMARY KEY not null,"
                    + " category_name VARCHAR(256), category_vercode INTEGER, save_time BIGINT(30))";
        }
        // Every other name, unknown ones included, gets the material schema.
        return "CREATE TABLE IF NOT EXISTS " + table + " (material_id INTEGER PRIMARY KEY not null,"
                + " material_type INTEGER, material_vercode INTEGER, material_name VARCHAR(256), save_time BIGINT(30))";
    }

    // export

    /** The export quality last chosen: 0 fast, 1 HD, 2 1080p. */
    public static int getExportQualityPref(Context context, int def) {
        // Quality counts 0..2 while the export format counts 1..3; the two mappings must stay in
        // step.
        return getInt(context, "export_quality", def);
    }

    public static void setExportQualityPref(Context context, int quality) {
        // The commit result is dropped here.
        putInt(context, "export_quality", quality);
    }

    /** The export format handed to the player: 1 fast, 2 HD, 3 1080p. */
    public static int getExportFormat(Context context, int def) {
        return getInt(context, "export_format", def);
    }

    public static void setExportFormat(Context context, int format) {
        putInt(context, "export_format", format);
    }

    public static int getBackgroundExportMode(Context context, int def) {
        return getInt(context, "background_export_mode", def);
    }

    public static void setBackgroundExportMode(Context context, int mode) {
        putInt(context, "background_export_mode", mode);
    }

    public static void setExportDialogState(Context context, int state) {
        putInt(context, "export_dialog_state", state);
    }

    public static boolean isBackgroundExportTipHidden(Context context) {
        return getBoolean(context, "background_export_tip_hidden", false);
    }

    public static int getBackstageButtonState(Context context, int def) {
        return getInt(context, "backstage_button_state", def);
    }

    public static int getVideoRateControl(Context context, int def) {
        return getInt(context, "video_rate_control", def);
    }

    public static boolean setVideoRateControl(Context context, int id) {
        return putInt(context, "video_rate_control", id);
    }

    public static int getTextureFormat(Context context, int def) {
        return getInt(context, "texture_format", def);
    }

    public static void setTextureFormat(Context context, int format) {
        putInt(context, "texture_format", format);
    }

    public static void setHwEncoderError(Context context, boolean error) {
        putBoolean(context, "hw_encoder_error", error);
    }

    public static void setHwEncodeMode(Context context, int mode) {
        putInt(context, "hw_encode_mode", mode);
    }

    public static int getCodecExceptionCount(Context context) {
        return getInt(context, "codec_exception_count", 0);
    }

    public static void setCodecExceptionCount(Context context, int count) {
        putInt(context, "codec_exception_count", count);
    }

    public static boolean isHwEncodeSucceeded(Context context) {
        return getBoolean(context, "hw_encode_succeeded", false);
    }

    public static void setHwEncodeSucceeded(Context context, boolean succeeded) {
        putBoolean(context, "hw_encode_succeeded", succeeded);
    }

    /** Shown until the user answers it; -1 once rated. */
    public static boolean shouldShowRating(Context context) {
        // An unset state reads 0, so the prompt shows until -1 is stored; any other stored value
        // keeps it showing.
        return getInt(context, "rating_state", 0) != -1;
    }

    public static void setRatingState(Context context, int state) {
        putInt(context, "rating_state", state);
    }

    // editor

    public static void saveBackgroundColor(Context context, int color) {
        putInt(context, "background_color", color);
    }

    public static boolean isAutoPlayEnabled(Context context) {
        // Auto play is on unless it has been turned off.
        return getBoolean(context, "auto_play", true);
    }

    public static boolean shouldShowMuteTip(Context context) {
        // This and the two tips below are one-shot: the first call uses the tip up, even when made
        // only to check it.
        return once(context, "mute_tip");
    }

    public static boolean isPreciseTimeTipEnabled(Context context) {
        return once(context, "precise_time_tip");
    }

    public static boolean isShowCaptureTip(Context context) {
        return once(context, "capture_tip");
    }

    public static boolean isThemeStoreVisited(Context context) {
        return getBoolean(context, "theme_store_visited", false);
    }

    public static void setThemeStoreVisited(Context context, boolean visited) {
        putBoolean(context, "theme_store_visited", visited);
    }

    public static boolean isLocalMusicVisited(Context context) {
        return getBoolean(context, "local_music_visited", false);
    }

    public static void setLocalMusicVisited(Context context, boolean visited) {
        putBoolean(context, "local_music_visited", visited);
    }

    public static boolean isGifMarkerShown(Context context) {
        // Unlike the other markers, this one defaults to true.
        return getBoolean(context, "gif_marker_shown", true);
    }

    public static boolean isFilterMarkerDismissed(Context context) {
        return getBoolean(context, "filter_marker_dismissed", false);
    }

    public static boolean isFxMarkerDismissed(Context context) {
        return getBoolean(context, "fx_marker_dismissed", false);
    }

    /** The server's recommended themes, a JSON array, or null. */
    public static String getThemeMaterialList(Context context) {
        // Null when nothing has been stored.
        return prefs(context).getString("theme_material_list", null);
    }

    /** The server's recommended effects, a JSON array, or null. */
    public static String getFxMaterialList(Context context) {
        return prefs(context).getString("fx_material_list", null);
    }

    // clips, music, camera

    public static int getSortType(Context context) {
        return getInt(context, "clip_sort_type", 0);
    }

    public static void setPreloadReady(Context context, boolean ready, String deviceInfo) {
        // Both keys go in one edit, so they change together.
        prefs(context).edit().putBoolean("preload_ready", ready).putString("preload_device", deviceInfo).apply();
    }

    /** The video size chosen for a camera, "W×H", or "". */
    public static String getVideoDpi(Context context, int cameraId) {
        // One key per camera: camera 1 uses "video_dpi_1".
        return prefs(context).getString("video_dpi_" + cameraId, "");
    }

    public static void saveVideoDpi(Context context, String dpi, int cameraId) {
        prefs(context).edit().putString("video_dpi_" + cameraId, dpi).apply();
    }

    /** The photo size chosen for a camera, "W×H", or "". */
    public static String getPhotoDpi(Context context, int cameraId) {
        return prefs(context).getString("photo_dpi_" + cameraId, "");
    }

    public static void savePhotoDpi(Context context, String dpi, int cameraId) {
        prefs(context).edit().putString("photo_dpi_" + cameraId, dpi).apply();
    }

    // Be Pro tasks

    public static boolean isEditingSkillTaskDone(Context context) {
        return getBoolean(context, "task_editing_skill", false);
    }

    public static void setEditingSkillTaskDone(Context context, boolean done) {
        putBoolean(context, "task_editing_skill", done);
    }

    public static boolean isShareTaskDone(Context context) {
        return getBoolean(context, "task_share", false);
    }

    public static void setShareTaskDone(Context context, boolean done) {
        putBoolean(context, "task_share", done);
    }

    public static boolean isFollowTaskDone(Context context) {
        return getBoolean(context, "task_follow", false);
    }

    public static void setFollowTaskDone(Context context, boolean done) {
        putBoolean(context, "task_follow", done);
    }

    public static boolean isWatchAdTaskDone(Context context) {
        return getBoolean(context, "task_watch_ad", false);
    }

    public static void setWatchAdTaskDone(Context context, boolean done) {
        putBoolean(context, "task_watch_ad", done);
    }

    public static boolean isSkillViewed(Context context, int index) {
        return getBoolean(context, "skill_viewed_" + index, false);
    }

    public static void setSkillViewed(Context context, boolean viewed, int index) {
        putBoolean(context, "skill_viewed_" + index, viewed);
    }

    public static boolean isProActivated(Context context) {
        return getBoolean(context, "pro_activated", false);
    }

    public static void setProActivated(Context context, boolean activated) {
        putBoolean(context, "pro_activated", activated);
    }

    /**
     * def is returned when no date has been stored.
     */
    public static String getBusinessTaskDate(Context context, String def) {
        return prefs(context).getString("business_task_date", def);
    }

    public static void setBusinessTaskDate(Context context, String date) {
        prefs(context).edit().putString("business_task_date", date).apply();
    }
}
