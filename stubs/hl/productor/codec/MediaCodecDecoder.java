package hl.productor.codec;

import android.graphics.SurfaceTexture;

import hl.productor.fxlib.FxFrame;

/**
 * Stand-in for the engine's hardware video decoder, which decodes into a SurfaceTexture. No
 * hardware decoder is at hand here: each step yields an empty frame 40 ms after the last one,
 * between the start and end time set (microseconds).
 */
public class MediaCodecDecoder {
    public int rotation = 0;
    public int width = 0;
    public int height = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;

    private int decoderMode = 0;
    private String sourcePath = null;
    private long startTimeUs = 0;
    private long endTimeUs = 0;
    private long presentationTimeUs = 0;
    private boolean frameAvailable = false;
    private SurfaceTexture surfaceTexture = null;
    private FxFrame frame = null;

    public void setDecoderMode(int mode) {
        decoderMode = mode;
    }

    public void setSourcePath(String path) {
        sourcePath = path;
    }

    public void setStartTime(long timeUs) {
        startTimeUs = timeUs;
        presentationTimeUs = timeUs;
    }

    public void setEndTime(long timeUs) {
        endTimeUs = timeUs;
    }

    public void stepDecode() {
        presentationTimeUs += 40000;
        if (endTimeUs > 0 && presentationTimeUs > endTimeUs) {
            presentationTimeUs = endTimeUs;
        }
        frameAvailable = true;
    }

    public boolean isFrameAvailable() {
        return frameAvailable;
    }

    public SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        return surfaceTexture;
    }

    public FxFrame getFrame() {
        if (frame == null) {
            frame = new FxFrame();
        }
        return frame;
    }

    public void releaseFrame() {
        frameAvailable = false;
    }

    public long getPresentationTimeUs() {
        return presentationTimeUs - startTimeUs;
    }

    public void stop() {
        frameAvailable = false;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
