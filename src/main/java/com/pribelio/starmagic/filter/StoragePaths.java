package com.pribelio.starmagic.filter;

import android.content.Context;
import android.os.Environment;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders. Every folder path ends with a separator. Storage type 1 is the primary external
 * storage, 2 the secondary (removable) one when there is one, 3 the one in use.
 */
public class StoragePaths {
    /** The app's folder name under a storage root. */
    public static final String tempDirName = "StarMagic" + File.separator;

    /**
     * Creates the folder and any missing parents, then returns the path unchanged so callers can
     * append a name to it.
     */
    private static String dir(String path) {
        new File(path).mkdirs();
        return path;
    }

    /** The app folder on a storage: 1 primary, 2 secondary, 3 the one in use. */
    public static String getOutputDir(int type) {
        // Type 3 resolves here to 1 or 2, then goes through the same checks as an explicit type.
        if (type == 3) {
            type = VideoEditorApplication.isSecondaryStorage() ? 2 : 1;
        }
        // The primary storage is the default, and type 2 falls back to it when there is no
        // secondary storage.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (type == 2) {
            File[] dirs = VideoEditorApplication.getInstance().getExternalFilesDirs(null);
            // getExternalFilesDirs lists the primary storage first, and a storage that is not
            // mounted shows as null.
            if (dirs.length > 1 && dirs[1] != null) {
                root = dirs[1].getAbsolutePath();
            }
        }
        return root + File.separator + tempDirName;
    }

    /** The app folder on the primary storage: the database, the materials and the caches. */
    public static String getRootPath() {
        // This always uses the primary storage, whatever storage is in use; only the capture
        // folder follows type 3.
        return dir(getOutputDir(1));
    }

    public static String getTempDir() {
        // The leading dot makes it a hidden folder.
        return dir(getRootPath() + ".temp" + File.separator);
    }

    public static String getMaterialDir() {
        return dir(getRootPath() + "material" + File.separator);
    }

    public static String getThemeDir() {
        return dir(getRootPath() + "theme" + File.separator);
    }

    public static String getFxDir() {
        return dir(getRootPath() + "fx" + File.separator);
    }

    public static String getSubtitleDownloadUrl() {
        return dir(getRootPath() + "subtitle" + File.separator);
    }

    public static String getMusicDir() {
        return dir(getRootPath() + "music" + File.separator);
    }

    public static String getPreloadMusicDir() {
        return dir(getMusicDir() + "preload" + File.separator);
    }

    public static String getGiphyDir() {
        return dir(getRootPath() + "giphy" + File.separator);
    }

    public static String getFontDir() {
        return dir(getRootPath() + "font" + File.separator);
    }

    public static String getRecordDir() {
        return dir(getRootPath() + "record" + File.separator);
    }

    /**
     * The capture folder follows the storage in use (type 3), unlike the folders under
     * getRootPath.
     */
    public static String getCaptureDir() {
        return dir(getOutputDir(3) + "camera" + File.separator);
    }

    public static String getSubtitleCacheDir() {
        return dir(getRootPath() + ".subtitle" + File.separator);
    }

    /** The frame the sticker painter draws on. */
    public static String getCaptureVideoSaveFilePath() {
        // The name is fixed, so each capture overwrites the previous frame.
        return getTempDir() + "capture_frame.png";
    }

    /** Where the thumbnail cache keeps the thumbnails of a file; the extension is kept. */
    public static String getCacheImagePath(String filePath) {
        // The hex hash of the whole path keeps same-named files from different folders apart, e.g.
        // two clip.mp4 files become "<hash1>_clip.mp4" and "<hash2>_clip.mp4".
        String cacheDir = dir(getRootPath() + ".cache" + File.separator);
        return cacheDir + Integer.toHexString(filePath.hashCode()) + "_" + new File(filePath).getName();
    }

    /** A new export file name: the project name (or the app name) and the time. */
    public static String createFileName(Context context, String extension, String projectName) {
        // A null or empty project name falls back to the app name.
        String name = projectName == null || projectName.length() == 0
                ? context.getString(R.string.app_name) : projectName;
        // The extension must carry its own dot. The stamp is 14 digits to the second, so two
        // exports in the same second get the same name.
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + extension;
    }
}
