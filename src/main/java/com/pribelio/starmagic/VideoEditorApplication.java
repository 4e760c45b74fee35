package com.pribelio.starmagic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.freevideomaker.config.ConfigChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pribelio.starmagic.clip.BackgroundColorItem;
import com.pribelio.starmagic.tool.Logger;

import java.util.List;

/**
 * The application object; the screens reach it through {@link #getInstance()}.
 */
public class VideoEditorApplication extends Application {
    private static VideoEditorApplication instance;

    /** "language-COUNTRY", computed by DeviceUtil.getLocaleString. */
    public static String localeCode = "";
    /** The camera's default video size. */
    public static int videoWidth = 1280;
    public static int videoHeight = 720;
    /** The app's store page. */
    public static String marketUrl = "";
    /** Whether the secondary (removable) storage is the one in use. */
    private static boolean secondaryStorage = false;

    private List<BackgroundColorItem> backgroundColors;

    public static VideoEditorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        marketUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        Logger.initDebug(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static boolean isSecondaryStorage() {
        return secondaryStorage;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    public static boolean hasGooglePlay() {
        try {
            instance.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts a Pro purchase at the store; {@code source} names where it was started from. */
    public static boolean startPurchase(Context context, String source) {
        boolean paid = ConfigChecker.startPurchase(context, source);
        Logger.logInfo("VideoEditorApplication", "purchase from " + source + " paid:" + paid);
        return paid;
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
            backgroundColors = BackgroundColors.createItems(this);
        }
        return backgroundColors;
    }

    /** Marks the colour of a background mode as selected; modes below 4 select none. */
    public void selectBackground(int colorMode) {
        for (BackgroundColorItem item : getBackgroundColors()) {
            item.selected = item.colorMode == colorMode;
        }
    }

    public BackgroundColorItem getBackgroundByColor(int colorMode) {
        for (BackgroundColorItem item : getBackgroundColors()) {
            if (item.colorMode == colorMode) {
                return item;
            }
        }
        return null;
    }
}
