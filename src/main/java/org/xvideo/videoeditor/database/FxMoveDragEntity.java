package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * A position a dragged text or sticker holds from startTime to endTime (seconds).
 */
public class FxMoveDragEntity implements Serializable {
    /**
     * Kept fixed so drafts written earlier stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public float startTime;
    public float endTime;
    public float posX;
    public float posY;

    public FxMoveDragEntity(float startTime, float endTime, float posX, float posY) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.posX = posX;
        this.posY = posY;
    }
}
