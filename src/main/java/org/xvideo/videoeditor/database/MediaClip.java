package org.xvideo.videoeditor.database;

import android.graphics.BitmapFactory;

import com.pribelio.starmagic.clip.FxFilterEntity;

import java.io.Serializable;

/**
 * One photo or video of the project. duration is the time it shows in the video and
 * startTime..endTime the part of a video that is used (milliseconds). video_w_real/video_h_real
 * are the stored frame size; the rotation turns it into the size shown.
 */
public class MediaClip implements Serializable {
    /**
     * Kept fixed so clips in saved drafts stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String path;
    public String cacheImagePath;
    /**
     * A new clip counts as a photo until readVideo marks it as a video.
     */
    public int mediaType = VideoEditData.IMAGE_TYPE;
    public int clipType;
    public int index;
    public int duration;
    public int durationTmp;
    public int startTime;
    public int endTime;

    public int video_w_real;
    public int video_h_real;
    public String video_rotate;
    public boolean rotate_changed;
    public int lastRotation;

    public int ffVideoRate;
    public boolean isVideoReverse;
    public boolean isAppendClip;
    public boolean isCameraClip;
    public SoundEntity videoSound;
    public int addMadiaClip;

    /**
     * Every clip starts with its own filter and transition objects, so these are not null on a new
     * clip.
     */
    public FxFilterEntity fxFilterEntity = new FxFilterEntity();
    public FxTransEntityNew fxTransEntityNew = new FxTransEntityNew();

    public int topleftXLoc;
    public int topleftYLoc;
    public int adjustWidth;
    public int adjustHeight;

    /**
     * Package-private: MediaDatabase sets it when reading the file, and others read it through
     * getVideoRotation.
     */
    int rotation;
    private int filterMode;

    public MediaClip(String path, String cacheImagePath) {
        this.path = path;
        this.cacheImagePath = cacheImagePath;
    }

    public int getVideoRotation() {
        return rotation;
    }

    /**
     * At 90 or 270 degrees, width and height swap. For example, a 1920x1080 video rotated 90 shows
     * 1080 wide and 1920 high.
     */
    public int getWidthReal() {
        return rotation % 180 == 0 ? video_w_real : video_h_real;
    }

    public int getHeightReal() {
        return rotation % 180 == 0 ? video_h_real : video_w_real;
    }

    public int getCachePictrueRealWidth() {
        return readCacheSize()[0];
    }

    public int getCachePictrueRealHeight() {
        return readCacheSize()[1];
    }

    /**
     * Reads only the image bounds. A null path or an undecodable file gives 0 rather than a
     * negative size.
     */
    private int[] readCacheSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (cacheImagePath != null) {
            BitmapFactory.decodeFile(cacheImagePath, options);
        }
        return new int[] { Math.max(options.outWidth, 0), Math.max(options.outHeight, 0) };
    }

    public int getTrimStartTime() {
        return startTime;
    }

    public int getTrimEndTime() {
        return endTime;
    }

    public void setFxFilter(FxFilterEntity filter) {
        fxFilterEntity = filter;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }
}
