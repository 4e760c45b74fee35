package com.pribelio.starmagic.p;

import com.pribelio.starmagic.gifdecoder.GifFrame;

import java.util.ArrayList;

/**
 * A GIF sticker's frames as GifLoader decodes them. The sticker effect reads {@code width} as the
 * loop length in ms and {@code height} as the number of frames decoded; {@code frameDelay} and
 * {@code duration} hold the sticker's own start and end time.
 */
public class GifFrameData {
    public ArrayList<GifFrame> frames;
    public int width;
    public int height;
    public float frameDelay;
    public float duration;
}
