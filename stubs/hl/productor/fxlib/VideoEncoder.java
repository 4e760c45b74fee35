package hl.productor.fxlib;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the engine's native video encoder: the frames read back from the renderer are
 * encoded to H.264 in an MP4 file by JCodec (pure Java). Frames arrive top row first, in the
 * renderer's pixel format (FxFrame.pixelFormat: 1 = RGB565, 2 = RGBA8888).
 */
public class VideoEncoder {
    private static SequenceEncoder encoder = null;
    private static Picture picture = null;
    private static volatile boolean aborted = false;

    /** Opens path for a width x height video at fps frames per second. */
    public static synchronized void StartEncode(String path, int width, int height, int fps) throws IOException {
        aborted = false;
        encoder = SequenceEncoder.createSequenceEncoder(new File(path), fps);
        picture = Picture.create(width & ~1, height & ~1, ColorSpace.RGB);
    }

    /** Encodes one frame; false once the export was aborted. */
    public static synchronized boolean EncodeFrame(ByteBuffer pixels, int pixelFormat) throws IOException {
        if (aborted || encoder == null) {
            return false;
        }
        toRgb(pixels, pixelFormat, picture);
        encoder.encodeNativeFrame(picture);
        return true;
    }

    /** Writes the file's index and closes it. */
    public static synchronized void StopEncode() throws IOException {
        if (encoder != null) {
            encoder.finish();
            encoder = null;
        }
    }

    /** Makes the running export stop at its next frame. */
    public static void AbortEncode() {
        aborted = true;
    }

    /** Frees the frame buffer kept between frames. */
    public static synchronized void ReleaseEncodingBuffer() {
        picture = null;
    }

    /** Fills out (packed RGB, JCodec's signed bytes) from the renderer's pixels. */
    private static void toRgb(ByteBuffer pixels, int pixelFormat, Picture out) {
        int w = out.getWidth();
        int h = out.getHeight();
        int stride = (pixelFormat == 2) ? 4 : 2;
        ByteBuffer b = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        byte[] rgb = out.getPlaneData(0);
        for (int i = 0; i < w * h; i++) {
            int at = i * stride;
            int r = 0, g = 0, bl = 0;
            if (at + stride <= b.limit()) {
                if (stride == 4) {
                    r = b.get(at) & 0xff;
                    g = b.get(at + 1) & 0xff;
                    bl = b.get(at + 2) & 0xff;
                } else {
                    int p = b.getShort(at) & 0xffff;
                    r = ((p >> 11) & 0x1f) * 255 / 31;
                    g = ((p >> 5) & 0x3f) * 255 / 63;
                    bl = (p & 0x1f) * 255 / 31;
                }
            }
            rgb[i * 3] = (byte) (r - 128);
            rgb[i * 3 + 1] = (byte) (g - 128);
            rgb[i * 3 + 2] = (byte) (bl - 128);
        }
    }
}
