package hl.productor.fxlib;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the engine's native software video decoder: decodes an MP4 (H.264) with JCodec
 * and writes each frame into the caller's buffer as RGB24 (format 1) or RGB565 (other formats),
 * halved in both directions when it does not fit the buffer. Times are in seconds.
 */
public class VideoProvider {
    private FrameGrab grab = null;
    private Picture rgb = null;
    private Transform toRgb = null;
    private int width = 0;
    private int height = 0;
    private int rotation = 0;
    private double fps = 25;
    private float startTime = 0;
    private float endTime = 0;

    public void loadFromFile(String path) {
        AbortEncoding();
        try {
            grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            width = meta.getVideoCodecMeta().getSize().getWidth();
            height = meta.getVideoCodecMeta().getSize().getHeight();
            if (meta.getTotalDuration() > 0 && meta.getTotalFrames() > 0) {
                fps = meta.getTotalFrames() / meta.getTotalDuration();
            }
            DemuxerTrackMeta.Orientation o = meta.getOrientation();
            rotation = o == DemuxerTrackMeta.Orientation.D_90 ? 90
                    : o == DemuxerTrackMeta.Orientation.D_180 ? 180
                    : o == DemuxerTrackMeta.Orientation.D_270 ? 270 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            grab = null;
        }
    }

    public void SetStartTime(float seconds) {
        startTime = seconds;
        if (grab != null) {
            try {
                grab.seekToSecondPrecise(seconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void SetEndTime(float seconds) {
        endTime = seconds;
    }

    /** Stops decoding the current file. */
    public void AbortEncoding() {
        grab = null;
        startTime = 0;
        endTime = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getVideoRotation() {
        return rotation;
    }

    public double getFPS() {
        return fps;
    }

    /**
     * Decodes the next frame into buffer: { 1, time in ms } for a frame, { 2, 1 } at the end of
     * the file or of the set range, { 0, -1 } when the file cannot be decoded.
     */
    public int[] nextFrame(ByteBuffer buffer, int format) {
        if (grab == null) {
            return new int[]{0, -1};
        }
        try {
            PictureWithMetadata frame = grab.getNativeFrameWithMetadata();
            if (frame == null || (endTime > 0 && frame.getTimestamp() > endTime)) {
                return new int[]{2, 1};
            }
            Picture pic = frame.getPicture();
            if (rgb == null || rgb.getWidth() != pic.getWidth() || rgb.getHeight() != pic.getHeight()) {
                rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
                toRgb = ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB);
            }
            toRgb.transform(pic, rgb);
            write(rgb, buffer, format == 1);
            int ms = (int) Math.round((frame.getTimestamp() - startTime) * 1000);
            return new int[]{1, Math.max(ms, 1)};
        } catch (Exception e) {
            e.printStackTrace();
            return new int[]{0, -1};
        }
    }

    private static void write(Picture rgb, ByteBuffer buffer, boolean rgb24) {
        int w = rgb.getWidth();
        int h = rgb.getHeight();
        int bytes = rgb24 ? 3 : 2;
        int step = (long) w * h * bytes > buffer.capacity() ? 2 : 1;
        byte[] data = rgb.getPlaneData(0);
        ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        out.clear();
        for (int y = 0; y + step <= h; y += step) {
            for (int x = 0; x + step <= w; x += step) {
                int i = (y * w + x) * 3;
                int r = data[i] + 128;
                int g = data[i + 1] + 128;
                int b = data[i + 2] + 128;
                if (rgb24) {
                    out.put((byte) r).put((byte) g).put((byte) b);
                } else {
                    out.putShort((short) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)));
                }
            }
        }
    }
}
