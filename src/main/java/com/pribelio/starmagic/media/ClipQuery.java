package com.pribelio.starmagic.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pribelio.starmagic.tool.EditItem;
import com.pribelio.starmagic.tool.ImageDetailInfo;

import org.xvideo.videoeditor.database.VideoEditData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The clip picker's albums: the device's images and videos from the media store, one EditItem per
 * folder, newest first. A file's title is its date (yyyy-MM-dd), and a video's modifiedTime holds
 * its length in ms, as the picker's grid shows them.
 */
public class ClipQuery {
    /** Images and videos. */
    public static final int ALL = 0;
    /**
     * VIDEO gives videos only and IMAGE gives images only; any other value, such as ALL, gives
     * both.
     */
    public static final int VIDEO = 1;
    public static final int IMAGE = 2;

    public static List<EditItem> query(Context context, int filterType) {
        List<ImageDetailInfo> files = new ArrayList<ImageDetailInfo>();
        if (filterType != IMAGE) {
            read(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoEditData.VIDEO_TYPE, files);
        }
        if (filterType != VIDEO) {
            read(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, VideoEditData.IMAGE_TYPE, files);
        }
        // Titles are yyyy-MM-dd, so reverse string order puts the newest day first. The sort is
        // stable, so within one day videos stay ahead of images.
        Collections.sort(files, new Comparator<ImageDetailInfo>() {
            @Override
            public int compare(ImageDetailInfo a, ImageDetailInfo b) {
                return b.title.compareTo(a.title);
            }
        });
        // Insertion order keeps the folders in the order of their newest file.
        LinkedHashMap<String, EditItem> folders = new LinkedHashMap<String, EditItem>();
        for (ImageDetailInfo info : files) {
            String dir = new File(info.path).getParent();
            EditItem item = folders.get(dir);
            if (item == null) {
                item = new EditItem();
                item.title = new File(dir).getName();
                // A folder's path is that of its newest file.
                item.path = info.path;
                item.files = new ArrayList<ImageDetailInfo>();
                folders.put(dir, item);
            }
            item.files.add(info);
        }
        return new ArrayList<EditItem>(folders.values());
    }

    private static void read(Context context, Uri uri, int mediaType, List<ImageDetailInfo> out) {
        boolean video = mediaType == VideoEditData.VIDEO_TYPE;
        // The reads below go by column index, so the order here matters; DURATION is at index 6
        // for videos only.
        String[] columns = video
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DISPLAY_NAME};
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The cursor is closed when the block ends, and a null cursor yields no files.
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ImageDetailInfo info = new ImageDetailInfo();
                info.path = cursor.getString(0);
                // Entries whose file is gone from disk are skipped.
                if (info.path == null || !new File(info.path).exists()) {
                    continue;
                }
                info.mediaType = mediaType;
                // DATE_MODIFIED is in seconds, hence the * 1000. The day is in the device's time
                // zone.
                info.title = day.format(new Date(cursor.getLong(1) * 1000));
                info.size = cursor.getLong(2);
                info.width = cursor.getInt(3);
                info.height = cursor.getInt(4);
                info.displayName = cursor.getString(5);
                // Images have no duration column and get 0.
                info.duration = video ? cursor.getLong(6) : 0;
                // modifiedTime carries the duration, so it is 0 for images.
                info.modifiedTime = info.duration;
                out.add(info);
            }
        }
    }
}
