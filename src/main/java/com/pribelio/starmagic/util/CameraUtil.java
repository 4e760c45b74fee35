package com.pribelio.starmagic.util;

import android.hardware.Camera;

import com.pribelio.starmagic.tool.Logger;

import java.util.List;

/**
 * Camera helpers: opening and locking a camera, choosing sizes, logging its parameters.
 */
public class CameraUtil {
    private static final String TAG = "CameraUtil";

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /** The first back-facing camera, or camera 0. */
    public static int findBackCameraId() {
        // One info object is reused for every camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Also returned when the device reports no camera at all, so opening camera 0 can still
        // fail.
        return 0;
    }

    /** The camera, or null when it cannot be opened. */
    public static Camera openCamera(int cameraId) {
        try {
            // Camera.open throws a RuntimeException when the camera is in use or missing. The
            // caller gets null instead.
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.logError(TAG, "openCamera " + cameraId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Failures are logged only, so the caller cannot tell whether the lock took.
     */
    public static void lockCamera(Camera camera) {
        try {
            camera.lock();
        } catch (RuntimeException e) {
            Logger.logError(TAG, "lock: " + e.getMessage());
        }
    }

    public static void unlockCamera(Camera camera) {
        try {
            camera.unlock();
        } catch (RuntimeException e) {
            Logger.logError(TAG, "unlock: " + e.getMessage());
        }
    }

    /** The size nearest to width x height. */
    public static Camera.Size findClosestSize(List<Camera.Size> sizes, int width, int height) {
        // Returns null for an empty list. On a tie the earlier size wins.
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // City-block distance. For a 1280x720 target, 1280x768 scores 48 and 1920x1080 scores
            // 1000.
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * The preview size whose aspect is nearest to longSide:shortSide, and among those the one whose
     * short side is nearest to shortSide.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int shortSide, int longSide) {
        // The target is long over short, so a portrait or landscape request asks for the same
        // sizes.
        double target = (double) longSide / shortSide;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestSideDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Each size is also measured short side against long side, so its orientation does not
            // matter.
            int lo = Math.min(size.width, size.height);
            double ratioDiff = Math.abs((double) Math.max(size.width, size.height) / lo - target);
            int sideDiff = Math.abs(lo - shortSide);
            // Aspects within 0.01 of the best so far count as equal, and then the short side
            // decides. For a 1080:1920 request, 1920x1080 (side diff 0) beats 1280x720 (side diff
            // 360), though both are 16:9.
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && sideDiff < bestSideDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestSideDiff = sideDiff;
            }
        }
        // Returns null for an empty list.
        return best;
    }

    public static void logSizes(List<Camera.Size> sizes, String name) {
        // A null list logs the name alone.
        StringBuilder sb = new StringBuilder(name).append(":");
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                sb.append(' ').append(size.width).append('x').append(size.height);
            }
        }
        Logger.logInfo(TAG, sb.toString());
    }

    public static void logStrings(List<String> values, String name) {
        Logger.logInfo(TAG, name + ": " + values);
    }

    public static void logIntegers(List<Integer> values, String name) {
        Logger.logInfo(TAG, name + ": " + values);
    }
}
