package com.pribelio.starmagic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.freevideomaker.config.ConfigChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pribelio.starmagic.clip.BackgroundColorItem;
import com.pribelio.starmagic.filter.ExportNotifier;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.materialdownload.DownloadTaskManager;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.receiver.BusinessTimeTaskReceiver;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.FileUtil;
import com.xinmei365.fontsdk.FontCenter;
import com.xinmei365.fontsdk.callback.FontScanCallBack;
import com.xvideostudio.videoeditor.activity.Tools;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.a.DraftManager;
import org.xvideo.videoeditor.database.RenameDao;
import org.xvideo.videoeditor.database.RenameRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application object; the screens reach it through {@link #getInstance()}.
 */
public class VideoEditorApplication extends Application {
    /**
     * Set in onCreate. Before that, getInstance and getContext return null.
     */
    private static VideoEditorApplication instance;

    /** "language-COUNTRY", computed by DeviceUtil.getLocaleString. */
    public static String localeCode = "";
    /** The device language ("en"), sent with the material requests. */
    public static String language = "";
    public static String packageName = "";
    public static String versionName = "";
    public static int versionCode;
    /** The display size in pixels, measured at start. */
    public static int screenWidth;
    public static int screenHeight;
    /** The camera's default video size. */
    public static int videoWidth = 1280;
    public static int videoHeight = 720;
    /** The store's web address; an app's page is storeUrlPrefix + "apps/details?id=" + its package. */
    public static String storeUrlPrefix = "https://play.google.com/store/";
    /** The app's store page. */
    public static String marketUrl = "";
    /** Whether the secondary (removable) storage is the one in use. */
    private static boolean secondaryStorage = false;
    /** Whether the device has a secondary (removable) storage besides the primary one. */
    public static boolean hasSecondaryStorage = false;
    /** Set to 1 by the share screen once it started an export itself; a share screen opened while it is set closes. */
    public static int shareState = 0;
    /** True until the first share screen of this run has read it. */
    public static boolean freshLaunch = true;
    /** Test hook: the editor exports after one play, the share screen saves by itself. */
    public static boolean autoTestMode = false;
    /** The editor shows the clip mute button. */
    public static boolean showSoundButton = false;
    /** A capture for a sticker is under way. */
    public static boolean isCapturing = false;
    /** The notification of the export under way. */
    public static ExportNotifier exportNotifier;
    /** What the ad-jump overlay promises: "REMOVE_WATER" or the pro materials. */
    public static String adJumpType = "";
    /** Typefaces of the downloaded fonts, by font name. */
    public static Map<String, Typeface> customTypefaces = new LinkedHashMap<String, Typeface>();
    /** The built-in themes' music, by musicConfig: fileName, musicName, duration. This build ships none. */
    private static final Map<String, Object> themeMusicMap = new HashMap<String, Object>();
    private static Map<String, Typeface> defaultFonts;
    /**
     * Shared by every screen, so a click on one screen counts against a click on another.
     */
    private static long lastClickTime;

    /** The material downloads, by material id (Giphy id for GIFs). */
    public Hashtable<String, DownloadTask> downloadMap = new Hashtable<String, DownloadTask>();
    /** The download states (1 downloading, 5 paused, ...) shown by the material lists, by material id. */
    private final Hashtable<String, Integer> materialStateMap = new Hashtable<String, Integer>();
    /** Ids of the materials with a download record. */
    private final List<String> materialIdList = Collections.synchronizedList(new ArrayList<String>());
    /** The visible material page, told of each download step. */
    public MaterialDownloadListener downloadListener;
    /** The parameters of the app that asked for an edit (THIRD_PART_EDIT), null when none is pending. */
    public Bundle thirdPartParams;
    /** The screen in front. */
    public Activity currentActivity;

    private DownloadTaskManager downloadManager;
    private DraftManager draftManager;
    private RenameDao renameDao;
    private List<BackgroundColorItem> backgroundColors;

    public static VideoEditorApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so everything below that uses getInstance already sees this object.
        instance = this;
        packageName = getPackageName();
        language = Locale.getDefault().getLanguage();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Needs packageName, which is set above.
        marketUrl = storeUrlPrefix + "apps/details?id=" + packageName;
        loadConfig();
        Logger.initDebug(this);
        // The image loader must be set up before displayImage is used.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        scheduleBusinessTimeTask();
    }

    /** Wakes BusinessTimeTaskReceiver every hour; from 20:00 it sends the day's reminder once. */
    private void scheduleBusinessTimeTask() {
        // The same request code and intent give the same PendingIntent each launch. Scheduling it
        // again replaces the earlier alarm instead of adding one. FLAG_IMMUTABLE is required on
        // newer Android versions.
        PendingIntent task = PendingIntent.getBroadcast(this, 0, new Intent(this, BusinessTimeTaskReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, task);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("application", MODE_PRIVATE);
    }

    /** Reads the storage facts and the storage chosen for the videos. */
    public void loadConfig() {
        File[] dirs = getExternalFilesDirs(null);
        // Entry 0 is the primary storage. A second entry is null while that storage is not
        // mounted.
        hasSecondaryStorage = dirs.length > 1 && dirs[1] != null;
        // The saved choice counts only while a secondary storage is present.
        secondaryStorage = hasSecondaryStorage && prefs().getBoolean("secondary_storage", false);
    }

    /** Creates the app's folders on the storage in use. */
    public void initPaths() {
        FileUtil.createDirs(StoragePaths.getOutputDir(3));
        StoragePaths.getTempDir();
    }

    /** The app's start work, done before a project is loaded from another app. */
    public void initApp() {
        initPaths();
    }

    /** A new editing session: the share screen it opens must not close at once. */
    public void resetEditorState() {
        shareState = 0;
    }

    public static boolean isSecondaryStorage() {
        return secondaryStorage;
    }

    /** Saves the videos on the secondary storage (true) or the primary one from now on. */
    public static void setSecondaryStorage(boolean secondary) {
        secondaryStorage = secondary;
        // setSecondaryStorage does not check hasSecondaryStorage. It needs the application to be
        // created.
        instance.prefs().edit().putBoolean("secondary_storage", secondary).apply();
    }

    /** The screen's width, or with width false its height, in pixels. */
    public static int getScreenWidth(Context context, boolean width) {
        // Returns the size measured in onCreate; it is not measured again after a rotation.
        return width ? screenWidth : screenHeight;
    }

    /** The shorter screen side is at least 1080 pixels. */
    public static boolean isHighResolution() {
        // For example 1080 x 2340 is both high and mid, while 720 x 1280 is mid only.
        return Math.min(screenWidth, screenHeight) >= 1080;
    }

    /** The shorter screen side is at least 720 pixels. */
    public static boolean isMidResolution() {
        return Math.min(screenWidth, screenHeight) >= 720;
    }

    /** The watermark is drawn at its own size in this build. */
    public static boolean isWatermarkDefaultSize() {
        return true;
    }

    public static boolean isTablet() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Android's small screen size class. */
    public static boolean isSmallScreen() {
        int size = instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** The screen in front hides the status bar. */
    public static boolean isFullScreen() {
        Activity activity = getInstance().currentActivity;
        // With no screen in front, the answer is false.
        return activity != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isLowEndDevice() {
        return ((ActivityManager) instance.getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
    }

    /** The screen is locked. */
    public boolean isLocked() {
        return ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** A second click within a second of the last counted one. */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        long interval = now - lastClickTime;
        // A fast click does not move lastClickTime, so the second is counted from the last
        // accepted click. Clicks at 0, 600 and 1100 ms give false, true, false. An interval of 0
        // or less counts as not fast.
        if (0 < interval && interval < 1000) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasGooglePlay() {
        return isAppInstalled(instance, "com.android.vending");
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Since Android 8 this lists only the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    // build and purchase state

    /** Whether the user bought Pro (HD/4K export, no watermark, no ads, pro materials). */
    public static boolean isProVersion() {
        return ConfigChecker.isProVersion(instance);
    }

    /** The edition for mainland China (no store purchase, WeChat sharing); this is the international one. */
    public static boolean isChinaVersion() {
        return false;
    }

    /** The lite edition, installed under its own package. */
    public static boolean isAlternateBuild() {
        // Decided by the package name alone.
        return packageName.equals("com.pribelio.starmagiclite");
    }

    /** Opens the app's store page; source is the already encoded referrer of the place it was opened from. */
    public static void startPurchase(Context context, String source) {
        // ConfigChecker gets the first chance; true means it handled the purchase. Otherwise the
        // store page opens.
        if (ConfigChecker.startPurchase(context, source)) {
            return;
        }
        // marketUrl already holds "?id=", so the referrer is added with "&" and appended as given.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + "&referrer=" + source));
        if (!(context instanceof Activity)) {
            // Starting a screen from outside a screen needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A lite-edition install referrer is still to be recorded. */
    public static boolean shouldTrackLiteReferrer() {
        // -1 means the flag was never stored.
        return instance.prefs().getInt("lite_upgrade", -1) == -1;
    }

    public void setLiteUpgradeFlag(int flag) {
        prefs().edit().putInt("lite_upgrade", flag).apply();
    }

    /** Leaves the screen for the home (launcher) screen. */
    /** Checks the app's licence; a refused licence leaves for the home screen. */
    public static boolean verifyLicense(Activity activity) {
        if (ConfigChecker.checkLicense(activity)) {
            return true;
        }
        openHome(activity);
        return false;
    }

    public static void openHome(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // CLEAR_TOP brings the launch screen back and closes the screens above it; this screen
        // then finishes too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The gallery vault can take the video: it is installed, or the store can install it. */
    public boolean isGalleryVaultAvailable() {
        return isAppInstalled(this, "com.thinkyeah.galleryvault") || hasGooglePlay();
    }

    // downloads

    public Map<String, DownloadTask> getTaskMap() {
        return downloadMap;
    }

    public Map<String, Integer> getMaterialStateMap() {
        return materialStateMap;
    }

    public List<String> getMaterialIdList() {
        return materialIdList;
    }

    public synchronized DownloadTaskManager getDownloadManager() {
        // The manager is created on first use, under the lock, so only one exists.
        if (downloadManager == null) {
            downloadManager = new DownloadTaskManager(this);
        }
        return downloadManager;
    }

    // projects and videos

    public synchronized DraftManager getDraftManager() {
        if (draftManager == null) {
            draftManager = new DraftManager(this);
        }
        return draftManager;
    }

    /** The videos of My Studio. */
    public synchronized RenameDao getRenameDao() {
        if (renameDao == null) {
            renameDao = new RenameDao(this);
        }
        return renameDao;
    }

    /** Lists an exported video in My Studio; named: shown under its project's name, ordinal its copy number. */
    public void addExportedVideo(String path, boolean named, int ordinal) {
        File file = new File(path);
        RenameRecord record = new RenameRecord();
        record.filePath = path;
        record.videoName = file.getName();
        record.newName = FileUtil.getFileNameWithoutExtension(path);
        // The size is given against 1024 * 1024 bytes and labelled "M".
        record.fileSize = FileUtil.formatSize(file.length(), 1024 * 1024) + "M";
        record.videoDuration = SystemUtility.getMinSecFormtTime(Tools.getVideoRealWidthHeight(path)[3]);
        record.showTime = System.currentTimeMillis();
        // Stored as 1 or 0.
        record.isShowName = named ? 1 : 0;
        record.ordinal = ordinal;
        getRenameDao().insert(record);
    }

    // music and fonts

    public static Map<String, Object> getThemeMusicMap() {
        return themeMusicMap;
    }

    /** The preloaded tracks, the audio files of the preload folder, by file name: fileName, musicName, artist, songId, duration (ms), isShow. */
    public static Map<String, Map<String, String>> getPreloadMusicMap() {
        Map<String, Map<String, String>> tracks = new LinkedHashMap<String, Map<String, String>>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty map.
        File[] files = new File(StoragePaths.getPreloadMusicDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                Map<String, String> track = new HashMap<String, String>();
                track.put("fileName", file.getName());
                track.put("musicName", FileUtil.getFileNameWithoutExtension(file.getName()));
                track.put("artist", "");
                track.put("songId", "0");
                // Each call probes every file's duration again.
                track.put("duration", String.valueOf(Tools.getAudioRealDuration(file.getPath())));
                track.put("isShow", "1");
                // Keyed by file name, in the order listFiles returned them.
                tracks.put(file.getName(), track);
            }
        }
        return tracks;
    }

    /** Prepares the preloaded materials again; only music has preloaded files here. */
    public void initMaterials(boolean music, boolean theme, boolean fx, boolean sticker, boolean sound) {
        // Only the music flag does anything here.
        if (music) {
            StoragePaths.getPreloadMusicDir();
            SettingsUtil.setPreloadReady(this, true, DeviceUtil.getAndroidId(this));
        }
    }

    /** The built-in fonts, by name. */
    public static synchronized Map<String, Typeface> getDefaultFonts() {
        if (defaultFonts == null) {
            defaultFonts = new LinkedHashMap<String, Typeface>();
            defaultFonts.put("default", Typeface.DEFAULT);
            defaultFonts.put("sans_serif", Typeface.SANS_SERIF);
            defaultFonts.put("serif", Typeface.SERIF);
            defaultFonts.put("monospace", Typeface.MONOSPACE);
        }
        return defaultFonts;
    }

    /** A built-in or downloaded font by name; the default typeface for an unknown one. */
    public static Typeface getTypeface(String name) {
        // A built-in name takes precedence over a downloaded font of the same name.
        Typeface typeface = getDefaultFonts().get(name);
        if (typeface == null) {
            typeface = customTypefaces.get(name);
        }
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /** Lists the downloaded fonts. */
    public static void scanFonts(FontScanCallBack callback) {
        FontCenter.getInstance().scanFonts(callback);
    }

    /** Shows an image (a uri, or a file path) through the image loader. */
    public void displayImage(String uri, ImageView view, DisplayImageOptions options) {
        if (uri != null && uri.startsWith("/")) {
            uri = "file://" + uri;
        }
        ImageLoader.getInstance().displayImage(uri, view, options);
    }

    /** The background colours of the editor (modes 4 and up), the selected one marked. */
    public List<BackgroundColorItem> getBackgroundColors() {
        if (backgroundColors == null) {
            // Built once per process, with the colours resolved at first use.
            backgroundColors = BackgroundColors.createItems(this);
        }
        return backgroundColors;
    }

    /** Marks the colour of a background mode as selected; modes below 4 select none. */
    public void selectBackground(int colorMode) {
        for (BackgroundColorItem item : getBackgroundColors()) {
            // Every item is set, so at most one stays selected, since each mode belongs to only
            // one item.
            item.selected = item.colorMode == colorMode;
        }
    }

    public BackgroundColorItem getBackgroundByColor(int colorMode) {
        for (BackgroundColorItem item : getBackgroundColors()) {
            if (item.colorMode == colorMode) {
                return item;
            }
        }
        // Modes 1 to 3, and unknown modes, give null.
        return null;
    }
}
