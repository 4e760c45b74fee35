package com.pribelio.starmagic.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.ToastHelperV2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * File helpers: copy, delete, names and extensions, sizes, paths of content Uris, bitmap files.
 */
public class FileUtil {
    private static final String[] EDITABLE = {"jpg", "jpeg", "png", "bmp", "gif", "webp",
            "mp4", "3gp", "mov", "m4v", "mkv", "webm"};

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static void createDirs(String path) {
        if (path != null) {
            new File(path).mkdirs();
        }
    }

    public static boolean deleteFile(String path) {
        // False for a null path, or a file that does not exist.
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }

    /** Deletes a folder with everything in it. */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Children are deleted depth-first and their results are ignored.
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        // False when anything inside could not be removed, since a non-empty folder is not
        // deleted. A plain file has no children and is deleted directly.
        return dir.delete();
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static boolean copyFile(String src, String dst) {
        return copyFile(src, dst, null);
    }

    /**
     * Copies a file; with a handler, message 0 reports the bytes copied ("progress") of "total" as
     * the copy goes.
     */
    public static boolean copyFile(String src, String dst, Handler handler) {
        File from = new File(src);
        if (!from.isFile()) {
            return false;
        }
        // Missing folders of the destination are created. An existing destination file is
        // overwritten.
        File parent = new File(dst).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long total = from.length();
        long done = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (handler != null) {
                    // A message is sent for every chunk of up to 64 KB, from the copying thread,
                    // with the running total.
                    Message msg = handler.obtainMessage(0);
                    Bundle data = new Bundle();
                    data.putLong("progress", done);
                    data.putLong("total", total);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
            // A failed copy returns false and may leave a partial destination file.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyRawResource(Context context, int resId, String dst) {
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes one big-endian int as the whole file (the database version file). */
    public static void writeInt(String path, int value) {
        // The file holds four bytes. For example, 3 is written as 00 00 00 03.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    /** A size in units of {@code unit} bytes, e.g. (1610612736, 1 GB) gives "1.50". */
    public static String formatSize(long size, long unit) {
        return new DecimalFormat("0.00").format((double) size / unit);
    }

    public static double sizeInGb(long bytes) {
        // 1073741824 is 2^30 bytes, one GB.
        return bytes / 1073741824.0;
    }

    public static double getFreeSpaceMb(String path) {
        StatFs stat = new StatFs(path);
        // 1048576 is 2^20 bytes, one MB.
        return stat.getAvailableBytes() / 1048576.0;
    }

    public static boolean isValidVideo(String path) {
        // Existence and a non-zero length only. The content is not checked.
        return path != null && new File(path).isFile() && new File(path).length() > 0;
    }

    /** The extension without the dot, "" when there is none. */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot in a folder name is not taken as the extension: "/a.b/c" gives "", and
        // "/x/clip.MP4" gives "MP4" with its case kept.
        return dot < 0 || dot < path.lastIndexOf(File.separatorChar) ? "" : path.substring(dot + 1);
    }

    public static String getPathWithoutExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf(File.separatorChar) ? path : path.substring(0, dot);
    }

    /** The file's name without its folder and extension. */
    public static String getFileNameWithoutExtension(String path) {
        // Only the last dot counts: "/x/a.b.mp4" gives "a.b".
        return getPathWithoutExtension(new File(path).getName());
    }

    /** A folder path with a separator at its end. */
    public static String normalizeDirPath(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    /** A name turned into a log key: no extension, letters and digits only. */
    public static String normalizeKey(String name) {
        // Every other character becomes "_": "my clip-1.mp4" gives "my_clip_1".
        return getPathWithoutExtension(name).replaceAll("[^A-Za-z0-9]", "_");
    }

    public static boolean hasSpecialChars(String name) {
        // Matches any of \ / : * ? " < > | anywhere in the name.
        return name.matches(".*[\\\\/:*?\"<>|].*");
    }

    /**
     * Whether a file cannot go into a project as it is (not an image or video the editor takes);
     * shows a tip when asked to.
     */
    public static boolean isBlockedPath(Context context, String path, boolean showTip) {
        boolean blocked = true;
        // Lowercased with a fixed locale, so "JPG" matches and the result does not depend on the
        // device language.
        String ext = getExtension(path).toLowerCase(Locale.US);
        for (String e : EDITABLE) {
            if (e.equals(ext)) {
                blocked = false;
            }
        }
        if (blocked && showTip) {
            ToastHelperV2.showResId(R.string.unsupport_format);
        }
        return blocked;
    }

    /** The file behind a file:// Uri or a media content Uri, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            // The path comes straight from the Uri, without checking that the file exists.
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The DATA column can be null, and then null is returned.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Copies the content behind a Uri that has no file into the temp folder; its path, or null. */
    public static String getContentPath(Context context, Uri uri) {
        // Only the last name part of the segment is kept, so the copy lands directly in the temp
        // folder.
        String name = uri.getLastPathSegment() == null ? "content" : new File(uri.getLastPathSegment()).getName();
        // The time prefix keeps two imports of the same name from overwriting each other.
        String dst = StoragePaths.getTempDir() + System.currentTimeMillis() + "_" + name;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dst)) {
            if (in == null) {
                // The empty destination file is already created by this point and is left in
                // place.
                return null;
            }
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return dst;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Saves a bitmap as JPEG, turned by {@code rotation} degrees. */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality, int rotation) {
        return save(bitmap, path, quality, rotation, Bitmap.CompressFormat.JPEG);
    }

    public static boolean savePngBitmap(Bitmap bitmap, String path, int quality, int rotation) {
        return save(bitmap, path, quality, rotation, Bitmap.CompressFormat.PNG);
    }

    private static boolean save(Bitmap bitmap, String path, int quality, int rotation, Bitmap.CompressFormat format) {
        Bitmap out = bitmap;
        // Multiples of 360, including 0 and -360, skip the rotated copy. Negative angles turn the
        // other way.
        if (rotation % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(path)) {
            // PNG is lossless, so quality has no effect on it.
            return out.compress(format, quality, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != bitmap) {
                // Only the rotated copy made here is recycled, after compress. The caller's bitmap
                // is never recycled.
                out.recycle();
            }
        }
    }

    /** Draws {@code overlay} stretched over a copy of {@code base}; recycles the base if asked. */
    public static Bitmap composeBitmap(Bitmap base, Bitmap overlay, boolean recycleBase) {
        // A mutable ARGB_8888 copy, because a Canvas can only draw into a mutable bitmap.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        if (overlay != null) {
            // The overlay is stretched to the base's full size without keeping its aspect.
            new Canvas(result).drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        }
        if (recycleBase) {
            // Safe only after the copy above. The caller must not use the base afterwards.
            base.recycle();
        }
        return result;
    }
}
