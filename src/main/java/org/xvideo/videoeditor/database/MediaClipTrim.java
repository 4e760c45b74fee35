package org.xvideo.videoeditor.database;

import android.graphics.Bitmap;

/**
 * One piece of a video cut in the trim screen, with its thumbnail. Times are in milliseconds.
 */
public class MediaClipTrim {
    /**
     * Not Serializable, so it cannot be put into a project or draft.
     */
    public Bitmap bitmap;
    public int startTime;
    public int endTime;
    public int duration;
}
