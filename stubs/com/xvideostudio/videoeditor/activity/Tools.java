package com.xvideostudio.videoeditor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Replacement for the maker's native media helper of this name: media facts, free space and
 * debug state through Android's APIs; the trim/compress export is a plain stand-in that copies
 * the first input to the output path, as no transcoder is at hand.
 */
public class Tools {
    /** getAvailableSpace/getRomSize/getStoragePath: 1 the phone's storage, 2 the removable one. */
    static final String[] VIDEO = {"mp4", "3gp", "m4v", "mov", "mkv", "webm", "avi", "ts", "flv", "wmv", "mpg", "mpeg"};
    static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    public interface ExportCallback {
        void onExportComplete(String path, MediaDatabase mediaDatabase);
    }

    public boolean initSuccess = false;
    public ProgressDialog progressDialog = null;

    private Activity activity;
    private final SerializeEditData editData;
    private ExportCallback callback = null;
    private volatile boolean stopped = false;

    /** An export of editData (exportType and editorType as the share screen got them). */
    public Tools(Activity activity, int exportType, Object unused, SerializeEditData editData, String editorType) {
        this.activity = activity;
        this.editData = editData;
        initSuccess = editData != null && editData.inputPathList != null && !editData.inputPathList.isEmpty()
                && editData.outputPath != null;
    }

    public static SerializeEditData buildEditData(Activity activity, int editType, ArrayList<String> inputPathList,
                                                  String outputPath, String outputPath2, int startTime, int endTime,
                                                  int compressWidth, int compressHeight, int reserved) {
        SerializeEditData data = new SerializeEditData();
        data.editType = editType;
        data.inputPathList = inputPathList;
        data.outputPath = outputPath;
        data.outputPath2 = outputPath2;
        data.startTime = startTime;
        data.endTime = endTime;
        data.compressWidth = compressWidth;
        data.compressHeight = compressHeight;
        return data;
    }

    public void setExportCallback(ExportCallback callback) {
        this.callback = callback;
    }

    /** Writes the output on a worker thread and reports it on the UI thread. */
    public void startExport(Activity activity) {
        this.activity = activity;
        stopped = false;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = copy(editData.inputPathList.get(0), editData.outputPath);
                final Activity a = Tools.this.activity;
                if (a == null) {
                    return;
                }
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (ok && callback != null) {
                            callback.onExportComplete(editData.outputPath, null);
                        }
                    }
                });
            }
        }).start();
    }

    private boolean copy(String from, String to) {
        try {
            InputStream in = new FileInputStream(from);
            try {
                new File(to).getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while (!stopped && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (stopped) {
                new File(to).delete();
            }
            return !stopped;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        callback = null;
    }

    public void destroy() {
        activity = null;
    }

    /** The native library needed starting; nothing here does. */
    public static void init() {
    }

    /** Readies an export; the encoder stand-in needs nothing beforehand. */
    public static void prepareExport() {
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** { width, height, rotation, duration ms, bitrate, audio codec (86017 MP3, 86018 AAC, 0 other) }. */
    public static int[] getVideoRealWidthHeight(String path) {
        int[] info = new int[6];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info[0] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info[1] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info[2] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            info[3] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info[4] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        String mime = audioMime(path);
        info[5] = "audio/mpeg".equals(mime) ? 86017 : "audio/mp4a-latm".equals(mime) ? 86018 : 0;
        return info;
    }

    public static int getAudioRealDuration(String path) {
        return getVideoRealWidthHeight(path)[3];
    }

    /** 1 when the file holds a sound track that can be played, else 0. */
    public static int AudioIsValidOrNot(String path, String tempDir) {
        return audioMime(path) != null ? 1 : 0;
    }

    private static String audioMime(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    return mime;
                }
            }
        } catch (Exception e) {
            Logger.logInfo("Tools", "no sound track in " + path);
        } finally {
            extractor.release();
        }
        return null;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 0 a video, 2 a picture, 1 anything else (sound), by the file's extension. */
    public static int getMediaType(String path) {
        String ext = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (String v : VIDEO) {
            if (v.equals(ext)) {
                return 0;
            }
        }
        for (String i : IMAGE) {
            if (i.equals(ext)) {
                return 2;
            }
        }
        return 1;
    }

    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** A text size drawn at scale. */
    public static float calcScaledTextSize(float size, float scale) {
        return size * scale;
    }

    public static String getStoragePath(int type) {
        if (type == 2) {
            File[] dirs = VideoEditorApplication.getInstance().getExternalFilesDirs(null);
            if (dirs.length > 1 && dirs[1] != null) {
                return dirs[1].getAbsolutePath();
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Free space in KB. */
    public static long getAvailableSpace(int type) {
        StatFs stat = new StatFs(getStoragePath(type));
        return stat.getAvailableBytes() / 1024;
    }

    /** Total size in bytes. */
    public static long getRomSize(int type) {
        StatFs stat = new StatFs(getStoragePath(type));
        return stat.getTotalBytes();
    }

    /** Logs an export's space check (sizes in KB). */
    public static void logSpaceInfo(long available, long needed, int width, int height, long extra) {
        Logger.logInfo("Tools", "space available:" + available + "KB needed:" + needed + "KB size:" + width + "x"
                + height + " extra:" + extra);
    }
}
