package com.pribelio.starmagic.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.pribelio.starmagic.gifdecoder.GifFrame;
import com.pribelio.starmagic.p.GifFrameData;
import com.pribelio.starmagic.tool.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decodes a GIF on its own thread into a GifFrameData, frame by frame, so the first frame can be
 * shown while the rest decode. A file that yields no frame gets one transparent frame, so that
 * whoever waits for the first frame goes on.
 */
public class GifLoader {
    private final Context context;
    private final GifFrameData data;

    /**
     * Set on the decode thread only; every read goes through this stream.
     */
    private InputStream in;
    private int screenW, screenH;
    private int[] globalTable;
    private int delay, dispose, transIndex = -1;

    public GifLoader(Context context, GifFrameData data) {
        this.context = context;
        this.data = data;
    }

    public void loadFromResource(final int resId) {
        start(new Opener() {
            public InputStream open() {
                return context.getResources().openRawResource(resId);
            }
        });
    }

    public void loadFromPath(final String path) {
        start(new Opener() {
            public InputStream open() throws IOException {
                return new FileInputStream(path);
            }
        });
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    /**
     * Decoding runs on its own thread. Any exception is logged, and frames decoded before it stay
     * in data.
     */
    private void start(final Opener opener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream stream = new BufferedInputStream(opener.open())) {
                    in = stream;
                    decode();
                } catch (Exception e) {
                    Logger.logError("GifLoader", "decode: " + e);
                }
                // A 1x1 transparent frame with zero delay, so frameCount is never left at 0.
                if (data.frames.isEmpty()) {
                    addFrame(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0);
                }
            }
        }, "GifLoader").start();
    }

    private void addFrame(Bitmap bitmap, int delayMs) {
        data.frames.add(new GifFrame(bitmap, delayMs));
        data.loopDurationMs += delayMs;
        data.frameCount = data.frames.size();
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("truncated gif");
        }
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian: bytes 0x40 0x01 give 320.
        return read() | (read() << 8);
    }

    private int[] readTable(int size) throws IOException {
        // Always 256 entries, so any byte index stays in bounds even when the file's table is
        // smaller. Every colour is opaque.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
        }
        return table;
    }

    /** Reads the data sub-blocks that follow into one array. */
    private byte[] readBlocks() throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n;
        // A zero-length sub-block ends the data. A stream that ends first throws in read().
        while ((n = read()) > 0) {
            for (int i = 0; i < n; i++) {
                out.write(read());
            }
        }
        return out.toByteArray();
    }

    private void decode() throws IOException {
        byte[] sig = new byte[6];
        for (int i = 0; i < 6; i++) {
            sig[i] = (byte) read();
        }
        // Only "GIF" is checked, so both version suffixes pass.
        if (!new String(sig, "US-ASCII").startsWith("GIF")) {
            throw new IOException("not a gif");
        }
        screenW = readShort();
        screenH = readShort();
        int packed = read();
        // Background colour index and aspect ratio are skipped.
        read();
        read();
        if ((packed & 0x80) != 0) {
            // Size is 2 << n: n = 0 gives 2 entries, n = 7 gives 256.
            globalTable = readTable(2 << (packed & 7));
        }
        // One canvas is shared across frames, so each image draws over what the previous frames
        // left.
        int[] canvas = new int[screenW * screenH];
        while (true) {
            int code = read();
            if (code == 0x3B) {
                return;
            } else if (code == 0x21) {
                int label = read();
                byte[] block = readBlocks();
                // Graphic control extension: disposal, transparent index and delay apply to the
                // next image only. Delay is in 10 ms units, so 5 gives 50 ms.
                if (label == 0xF9 && block.length >= 4) {
                    dispose = (block[0] >> 2) & 7;
                    transIndex = (block[0] & 1) != 0 ? block[3] & 0xFF : -1;
                    delay = ((block[1] & 0xFF) | ((block[2] & 0xFF) << 8)) * 10;
                }
            } else if (code == 0x2C) {
                canvas = readImage(canvas);
            } else {
                // An unknown block ends decoding without error; frames so far are kept.
                return;
            }
        }
    }

    private int[] readImage(int[] canvas) throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = read();
        // A local table overrides the global one. With neither, the canvas is left as it was.
        int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
        boolean interlace = (packed & 0x40) != 0;
        int minCodeSize = read();
        byte[] pixels = lzw(readBlocks(), minCodeSize, iw * ih);
        // Disposal 3 restores the canvas as it was before this image, so a copy is taken before
        // drawing.
        int[] before = dispose == 3 ? canvas.clone() : null;
        // Interlaced rows come in passes: 0,8,16…, then 4,12…, then 2,6…, then 1,3,5…
        int[] passStart = {0, 4, 2, 1}, passStep = {8, 8, 4, 2};
        int pass = 0, row = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlace) {
                if (row >= ih) {
                    pass++;
                    row = passStart[pass];
                }
                line = row;
                row += passStep[pass];
            }
            int y = iy + line;
            // Rows and columns beyond the screen size are clipped.
            if (y >= screenH) {
                continue;
            }
            for (int x = 0; x < iw && ix + x < screenW; x++) {
                int index = pixels[i * iw + x] & 0xFF;
                if (index != transIndex && table != null) {
                    canvas[y * screenW + ix + x] = table[index];
                }
            }
        }
        // The frame is added before disposal, so it shows the image just drawn.
        addFrame(Bitmap.createBitmap(canvas, screenW, screenH, Bitmap.Config.ARGB_8888), delay);
        // Disposal 2 clears this image's rectangle to transparent for the next frame.
        if (dispose == 2) {
            for (int y = iy; y < Math.min(iy + ih, screenH); y++) {
                Arrays.fill(canvas, y * screenW + ix, y * screenW + Math.min(ix + iw, screenW), 0);
            }
        } else if (before != null) {
            canvas = before;
        }
        // Control values are reset so they apply to one image only.
        transIndex = -1;
        dispose = 0;
        delay = 0;
        return canvas;
    }

    /** The LZW decoder of GIF image data; returns {@code count} color indexes. */
    private static byte[] lzw(byte[] block, int minCodeSize, int count) {
        byte[] out = new byte[count];
        // With minCodeSize 8: clear is 256, end is 257, the first new code is 258, and codes start
        // at 9 bits.
        int clear = 1 << minCodeSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // A string is at most 4096 entries plus the extra first byte.
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1, mask = (1 << codeSize) - 1, next = clear + 2;
        int old = -1, first = 0, bits = 0, datum = 0, pos = 0, n = 0;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        while (n < count) {
            while (bits < codeSize) {
                if (pos >= block.length) {
                    // Data ended early: the remaining indexes stay 0.
                    return out;
                }
                datum |= (block[pos++] & 0xFF) << bits;
                bits += 8;
            }
            int code = datum & mask;
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                mask = (1 << codeSize) - 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                return out;
            }
            // The first code after a clear is output as is, with nothing added to the table.
            if (old == -1) {
                out[n++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code, top = 0;
            // A code not yet in the table stands for old's string plus its own first byte.
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // The table is capped at 4096 codes (12 bits). When full, nothing is added until the
            // next clear.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // The width grows when next reaches a power of two: mask 511 and next 512 give 10
                // bits and mask 1023.
                if ((next & mask) == 0 && next < 4096) {
                    codeSize++;
                    mask += next;
                }
            }
            old = in;
            // Output stops at count even mid-string.
            while (top > 0 && n < count) {
                out[n++] = stack[--top];
            }
        }
        return out;
    }
}
