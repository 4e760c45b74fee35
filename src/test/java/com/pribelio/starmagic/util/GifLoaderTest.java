package com.pribelio.starmagic.util;

import static org.junit.Assert.assertEquals;

import com.pribelio.starmagic.gifdecoder.GifFrame;
import com.pribelio.starmagic.p.GifFrameData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a GIF of 6x4 frames, one colour and delay (1/100 s) each. */
    private File gif(int[] colors, int[] delays) throws Exception {
        File file = tmp.newFile("sticker.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < colors.length; i++) {
                BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 6; x++) {
                        image.setRGB(x, y, colors[i]);
                    }
                }
                // Per-frame metadata starts from the writer's defaults for this image type.
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                // In GIF image metadata the frame delay sits on the GraphicControlExtension node.
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // delayTime counts hundredths of a second, so 10 means 100 ms.
                control.setAttribute("delayTime", String.valueOf(delays[i]));
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    @Test
    public void aGifStickerDecodesIntoItsFramesWithTheirDelays() throws Exception {
        File file = gif(new int[]{0xFF0000, 0x0000FF}, new int[]{10, 20});
        GifFrameData data = new GifFrameData();
        // The list starts empty, so indexes 0 and 1 below match the frame order in the file.
        data.frames = new ArrayList<GifFrame>();

        new GifLoader(RuntimeEnvironment.getApplication(), data).loadFromPath(file.getPath());
        // Polls for at most 200 x 10 ms = 2 s, until both frames are in.
        for (int i = 0; i < 200 && data.frameCount < 2; i++) {
            Thread.sleep(10);
        }

        assertEquals(2, data.frameCount);
        // 10 + 20 hundredths of a second = 100 + 200 = 300 ms for one loop.
        assertEquals(300, data.loopDurationMs);
        assertEquals(100, data.frames.get(0).delay);
        assertEquals(6, data.frames.get(1).bitmap.getWidth());
        // (3, 2) lies inside the 6x4 frame; the decoded pixel is ARGB with full alpha.
        assertEquals(0xFFFF0000, data.frames.get(0).bitmap.getPixel(3, 2));
        assertEquals(0xFF0000FF, data.frames.get(1).bitmap.getPixel(3, 2));
    }
}
