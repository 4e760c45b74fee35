package org.xvideo.videoeditor.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A text on the video. startTime/endTime are seconds, gVideoStartTime/gVideoEndTime the same
 * range in milliseconds. effectMode 1 is a subtitle effect drawn from subtitleU3dPath.
 */
public class TextEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int TextId;
    public String id;
    public int sort;
    public String title;
    public int color;
    public float size;
    public float freeTextSize;
    public String font_type;
    public int effectMode;

    public float startTime;
    public float endTime;
    /**
     * These match startTime/endTime in milliseconds, so startTime 1.5 goes with gVideoStartTime
     * 1500.
     */
    public int gVideoStartTime;
    public int gVideoEndTime;

    public float offset_x;
    public float offset_y;
    public float config_offset_x;
    public float config_offset_y;
    public float config_size;
    public float rotate_init;
    public float rotate_rest;
    /**
     * Scales start at 1, meaning the text is drawn unscaled.
     */
    public float scale_sx = 1f;
    public float scale_sy = 1f;
    public float cellWidth;
    public float cellHeight;
    /**
     * The identity matrix, so a new text starts unscaled, unrotated and unmoved.
     */
    public float[] matrix_value = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    public int[] border = new int[4];
    public int hightLines;
    public int text_width;
    public int text_height;
    public int textModifyViewWidth;
    public int textModifyViewHeight;

    public float subtitleDuration;
    public float subtitleEditorTime;
    public float subtitleWidth;
    public float subtitleHeight;
    public float subtitleTextWidth;
    public float subtitleTextHeight;
    public float subtitleScale = 1f;
    public float subtitleInitScale = 1f;
    public int subtitleInitGravity;
    public int subtitleInitIsGravity;
    public int subtitleTextAlign;
    public int subtitleIsFadeShow;
    public int subtitleU3dId;
    public String subtitleU3dPath;
    public String subtitleTextPath;

    /**
     * Starts empty rather than null, so the drag points can be added without a check.
     */
    public List<FxMoveDragEntity> moveDragList = new ArrayList<FxMoveDragEntity>();

    public void setBorder(int[] border) {
        // Copied, so later changes to the caller's array do not reach this text. A null array
        // throws NullPointerException.
        this.border = border.clone();
    }
}
