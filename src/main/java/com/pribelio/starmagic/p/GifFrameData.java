package com.pribelio.starmagic.p;

import com.pribelio.starmagic.gifdecoder.GifFrame;

import java.util.ArrayList;

/**
 * A GIF sticker's frames as GifLoader decodes them, with the loop length in ms, the number of
 * frames decoded, and the sticker's own start and end time.
 */
public class GifFrameData {
    public ArrayList<GifFrame> frames;
    public int loopDurationMs;
    /**
     * Set apart from frames; nothing here keeps it equal to frames.size().
     */
    public int frameCount;
    public float startTime;
    public float endTime;
}
