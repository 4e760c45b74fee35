package org.xvideo.videoeditor.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker (image, GIF, doodle or watermark) on the video. startTime/endTime are seconds,
 * gVideoStartTime/gVideoEndTime the same range in milliseconds; positions are in preview pixels.
 */
public class FxStickerEntity implements Serializable {
    /**
     * Kept fixed so stickers in saved drafts stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    public int sort;
    public String path;
    public int resId;
    public String resName;

    public float startTime;
    public float endTime;
    public int gVideoStartTime;
    public int gVideoEndTime;

    public float stickerPosX;
    public float stickerPosY;
    public float stickerWidth;
    public float stickerHeight;
    public float stickerInitWidth;
    public float stickerInitHeight;
    public float stickerRotation;
    public float stickerInitRotation;
    public float rotate_init;
    public float change_x;
    public float change_y;
    public int stickerModifyViewWidth;
    public int stickerModifyViewHeight;
    public float configStickerPosX;
    public float configStickerPosY;
    public int configStickerWidth;
    public int configStickerHeight;
    /**
     * Starts as the 3x3 identity matrix in row order, so a new sticker has no transform.
     */
    public float[] matrix_value = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    /**
     * Four values; addSticker stores a copy of the array it is given.
     */
    public int[] border = new int[4];

    /**
     * Empty until positions are added; each entry holds one position for a span of time.
     */
    public List<FxMoveDragEntity> moveDragList = new ArrayList<FxMoveDragEntity>();
}
