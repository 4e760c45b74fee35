package hl.productor.fxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The encoder needs nothing of the app, so a plain Application hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Encodes frames of one colour and returns the file. */
    private File encode(String name, int width, int height, int frames, int pixelFormat, int colour) throws Exception {
        File out = new File(folder.getRoot(), name);
        // Format 2 takes 4 bytes per pixel; any other format takes 2, as 0xF800 for the red clip
        // below.
        int bytes = pixelFormat == 2 ? 4 : 2;
        // Little-endian order makes putInt(0xFFFF0000) lay down the bytes 00 00 FF FF, read as r,
        // g, b, a.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < width * height; i++) {
            if (pixelFormat == 2) {
                pixels.putInt(colour);
            } else {
                pixels.putShort((short) colour);
            }
        }
        // At 25 frames per second, 50 frames give the 2.0 s duration checked below.
        VideoEncoder.StartEncode(out.getPath(), width, height, 25);
        for (int i = 0; i < frames; i++) {
            assertTrue(VideoEncoder.EncodeFrame(pixels, pixelFormat));
        }
        VideoEncoder.StopEncode();
        return out;
    }

    private static int[] centreRgb(File file) throws Exception {
        Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file)).getNativeFrame();
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        // Offset of the centre pixel in interleaved RGB at 3 bytes a pixel: for 96x64, (32 * 96 +
        // 48) * 3 = 9360.
        int i = ((frame.getHeight() / 2) * frame.getWidth() + frame.getWidth() / 2) * 3;
        byte[] data = rgb.getPlaneData(0);
        // jcodec stores samples as signed bytes shifted by -128; adding 128 restores 0 to 255.
        return new int[]{data[i] + 128, data[i + 1] + 128, data[i + 2] + 128};
    }

    @Test
    public void framesBecomeAnMp4OfTheExportSizeLengthAndColours() throws Exception {
        File red = encode("red.mp4", 96, 64, 50, 1, 0xF800);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(red));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        assertEquals(50, meta.getTotalFrames());
        assertEquals(2.0, meta.getTotalDuration(), 0.01);
        assertEquals(96, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(64, meta.getVideoCodecMeta().getSize().getHeight());
        int[] rgb = centreRgb(red);
        // Wide thresholds leave room for lossy compression shifting the colour.
        assertTrue(rgb[0] > 200 && rgb[1] < 50 && rgb[2] < 50);

        // RGBA8888 bytes in memory order r, g, b, a: a blue frame.
        int[] blue = centreRgb(encode("blue.mp4", 64, 48, 3, 2, 0xFFFF0000));
        assertTrue(blue[2] > 200 && blue[0] < 50 && blue[1] < 50);
    }

    @Test
    public void abortStopsEncodingAtTheNextFrame() throws Exception {
        File out = new File(folder.getRoot(), "aborted.mp4");
        // The pixel content does not matter here: 32 x 32 x 2 bytes is simply one frame at format
        // 1.
        ByteBuffer pixels = ByteBuffer.allocateDirect(32 * 32 * 2);
        VideoEncoder.StartEncode(out.getPath(), 32, 32, 25);
        assertTrue(VideoEncoder.EncodeFrame(pixels, 1));
        VideoEncoder.AbortEncode();
        // After the abort, frames are refused, yet StopEncode still writes a file that holds the
        // one earlier frame.
        assertFalse(VideoEncoder.EncodeFrame(pixels, 1));
        VideoEncoder.StopEncode();
        assertEquals(1, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(out)).getVideoTrack().getMeta()
                .getTotalFrames());
    }
}
