package com.pribelio.starmagic.gifdecoder;

import android.graphics.Bitmap;

/**
 * One decoded GIF frame: the full picture at that point and how long it shows, in ms.
 */
public class GifFrame {
    public Bitmap bitmap;
    public int delay;

    /**
     * The frame keeps the given bitmap itself, not a copy.
     */
    public GifFrame(Bitmap bitmap, int delay) {
        this.bitmap = bitmap;
        this.delay = delay;
    }
}
