package com.pribelio.starmagic.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aCopiedFileArrivesWholeAndItsProgressEndsAtItsSize() throws Exception {
        // The size is not a whole number of kilobytes, so the copy must not stop at a block
        // boundary.
        byte[] data = new byte[300 * 1024 + 17];
        // A fixed seed makes any failure repeat with the same bytes.
        new Random(5).nextBytes(data);
        File src = tmp.newFile("clip.mp4");
        Files.write(src.toPath(), data);
        // Only the latest message survives here: progress in slot 0, total in slot 1.
        final long[] last = new long[2];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                last[0] = msg.getData().getLong("progress");
                last[1] = msg.getData().getLong("total");
            }
        };
        // The "out" folder does not exist yet, so copyFile has to create it.
        String dst = tmp.getRoot() + "/out/export.mp4";

        assertTrue(FileUtil.copyFile(src.getPath(), dst, handler));
        // Progress messages go through the main looper; idling it delivers them before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(data, Files.readAllBytes(new File(dst).toPath()));
        assertEquals(data.length, last[0]);
        assertEquals(data.length, last[1]);
        // A missing source gives false from the overload without a handler.
        assertFalse(FileUtil.copyFile(tmp.getRoot() + "/missing.mp4", dst));
    }

    @Test
    public void aMaterialArchiveUnpacksIntoItsFolderAndNothingOutsideIt() throws Exception {
        File zip = tmp.newFile("12.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("config.json"));
            out.write("{\"id\":12}".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("frames/1.png"));
            out.write(new byte[]{1, 2, 3});
            // This entry would resolve to theme/escaped.txt, outside the target folder.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(new byte[]{9});
        }
        String dir = tmp.getRoot() + "/theme/12material";

        ZipUtil.unzip(zip.getPath(), dir, true);

        assertEquals("{\"id\":12}", new String(Files.readAllBytes(new File(dir, "config.json").toPath()), "UTF-8"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "frames/1.png").toPath()));
        // dir/../escaped.txt resolves to theme/escaped.txt, so that file must not exist.
        assertFalse(new File(tmp.getRoot(), "theme/escaped.txt").exists());
    }
}
