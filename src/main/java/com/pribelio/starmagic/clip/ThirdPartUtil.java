/*
 * Static helpers that hand an exported video back to another app. A pending request lives as a
 * Bundle in VideoEditorApplication.thirdPartParams: returnToThirdPartApp reads it to build the
 * result intent, isNoPendingRequest tests it, and clearPendingBundle drops it and finishes the
 * open activities. Before launching, the result path deletes the caller's temp directory when it
 * lies outside this app's data directory, and records the video through addExportedVideo and a
 * media scan. The remaining methods check whether a fixed target package is installed and new
 * enough, and send it a result directly.
 */
package com.pribelio.starmagic.clip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribelio.starmagic.AppManager;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.slideshow.activity.MyStudioActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class ThirdPartUtil {
    public static boolean isGalleryVaultInstalled(Context context) {
        return VideoEditorApplication.isAppInstalled(context, "com.thinkyeah.galleryvault");
    }

    public static boolean isGalleryVaultOutdated(Context context) {
        boolean isOutdated;
        int verCode = DeviceUtil.getVersionCodeOf(context, "com.thinkyeah.galleryvault");
        // Outdated when no activity answers the result action or the version code is below 102;
        // for example, 101 counts as outdated even if the action resolves.
        if (!hasActivityForAction(context, "com.pribelio.starmagic.param.action.THIRD_PART_EDIT_RESULT") || verCode < 102) {
            isOutdated = true;
        } else {
            isOutdated = false;
        }
        return isOutdated;
    }

    /**
     * Sends a fixed result code of 1 and a fixed message, limited to the target package; the reply
     * comes back with request code 1000.
     */
    public static void sendVideoToGalleryVault(Activity activity, String outPutFilePath) {
        Logger.logInfo("ThirdPartParam", "saveVideoToThirdPartAppGalleryVault outPutFilePath:" + outPutFilePath);
        Intent intent = new Intent();
        intent.setAction("com.pribelio.starmagic.param.action.THIRD_PART_EDIT_RESULT");
        intent.putExtra("com.pribelio.starmagic.param.reback_output_file_path", outPutFilePath);
        intent.putExtra("com.pribelio.starmagic.param.reback_result_code", 1);
        intent.putExtra("com.pribelio.starmagic.param.reback_result_msg", "video export ok");
        intent.setPackage("com.thinkyeah.galleryvault");
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Any exception is printed and swallowed, so callers cannot tell whether the export was
     * recorded or scanned.
     */
    public static void saveVideoToGalleryVault(Context activity, String outPutFilePath) {
        try {
            VideoEditorApplication.getInstance().addExportedVideo(outPutFilePath, false, 0);
            MyStudioActivity.restartPending = true;
            new MediaScanner(activity, new File(outPutFilePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearPendingBundle(Context context) {
        VideoEditorApplication.getInstance().thirdPartParams = null;
        AppManager.getInstance().finishAllActivities(context);
    }

    /**
     * thirdPartParams must be set first, because the bundle is dereferenced without a null check.
     * The incoming bundle is echoed back under the data extra, and the intent is restricted to a
     * package only when the request named one.
     */
    public static void returnToThirdPartApp(Activity activity, String outPutFilePath, int result_code, String result_msg) {
        Bundle bundle = VideoEditorApplication.getInstance().thirdPartParams;
        String action = bundle.getString("com.pribelio.starmagic.param.back_result_action");
        Logger.logInfo("ThirdPartParam", "returnThirdPartApp outPutFilePath:" + outPutFilePath);
        Logger.logInfo("ThirdPartParam", "returnThirdPartApp thirdpart_action:" + action + " thirdpart_package:" + bundle.getString("com.pribelio.starmagic.param.package_name"));
        Intent intent = new Intent();
        if (action == null) {
            action = "com.pribelio.starmagic.param.action.THIRD_PART_EDIT_RESULT";
        }
        intent.setAction(action);
        intent.putExtra("com.pribelio.starmagic.param.reback_result_code", result_code);
        intent.putExtra("com.pribelio.starmagic.param.reback_result_msg", result_msg);
        intent.putExtra("com.pribelio.starmagic.param.reback_output_file_path", outPutFilePath);
        intent.putExtra("com.pribelio.starmagic.param.data", bundle);
        String packageName = bundle.getString("com.pribelio.starmagic.param.package_name");
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        String tempDirPath = bundle.getString("com.pribelio.starmagic.param.temp_dir_path");
        // Deletion is skipped for paths inside this app's data directory and, through
        // isInsideAppDataDir, for paths that cannot be resolved.
        if (tempDirPath != null && !isInsideAppDataDir(activity, tempDirPath)) {
            FileUtil.deleteDirectory(tempDirPath);
        }
        saveVideoToGalleryVault(activity, outPutFilePath);
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Canonical paths resolve '..' and links before the comparison, and the separator suffix keeps
     * a sibling such as '<dataDir>2' from counting as inside. An IOException returns true, so the
     * caller keeps the directory.
     */
    private static boolean isInsideAppDataDir(Context context, String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public static boolean isNoPendingRequest() {
        return VideoEditorApplication.getInstance().thirdPartParams == null;
    }

    /**
     * True when at least one activity matches an intent that carries only this action.
     */
    public static boolean hasActivityForAction(Context activity, String str) {
        return activity.getPackageManager().queryIntentActivities(new Intent(str), 65536).size() > 0;
    }
}
