package com.pribelio.starmagic.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the downloaded material archives.
 */
public class ZipUtil {
    /** Unpacks {@code zipPath} into the folder {@code dstDir}; existing files are kept unless overwrite. */
    public static void unzip(String zipPath, String dstDir, boolean overwrite) throws IOException {
        File dir = new File(dstDir);
        dir.mkdirs();
        // The trailing separator stops a sibling such as "/a/bc" from matching the root "/a/b".
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Entries that resolve outside dstDir, such as "../x", are skipped.
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // With overwrite false an existing file keeps its content; getNextEntry skips the
                // unread entry data.
                if (out.exists() && !overwrite) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, not of the archive.
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
