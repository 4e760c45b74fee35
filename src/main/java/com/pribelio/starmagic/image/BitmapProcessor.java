package com.pribelio.starmagic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.util.ThumbnailUtil;

/**
 * Image and video facts (size, rotation, duration) and small bitmap operations.
 */
public class BitmapProcessor {

    /** {width, height, EXIF rotation} of an image file. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated. An unreadable file gives -1 for
        // width and height.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Width and height are as stored, before the rotation is applied.
        return new int[]{options.outWidth, options.outHeight, ThumbnailUtil.getExifRotation(path)};
    }

    /** {width, height, rotation, duration ms} of a video file. */
    public static int[] getVideoInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path throws here; the retriever is still released in the finally block.
            retriever.setDataSource(path);
            // A missing key reads as 0, and a value that is not a number throws
            // NumberFormatException.
            return new int[]{
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)),
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))};
        } finally {
            // Release failures are only logged, so they neither replace the result nor hide an
            // exception thrown above.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The duration of a video in ms, 0 when it cannot be read. */
    public static int getVideoDuration(String path) {
        // RuntimeException covers both unreadable files and metadata that does not parse.
        try {
            return getVideoInfo(path)[3];
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int parse(String value) {
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /** Shrinks a bitmap by {@code factor} (at least 1), recycling the source if asked. */
    public static Bitmap scaleBitmap(Bitmap src, int factor, boolean recycle) {
        // A factor below 1 counts as 1, and each side stays at least 1 px; e.g. 100x3 at factor 4
        // gives 25x1.
        factor = Math.max(1, factor);
        Bitmap out = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / factor),
                Math.max(1, src.getHeight() / factor), true);
        // At an unchanged size createScaledBitmap may return the source itself, and that must not
        // be recycled.
        if (recycle && out != src) {
            src.recycle();
        }
        return out;
    }

    /**
     * Changes saturation, contrast and brightness (1 keeps each) and turns the hue by {@code hue}
     * degrees; recycles the source if asked.
     */
    public static Bitmap adjustBitmap(Bitmap src, float saturation, float contrast, float brightness,
                                      int hue, boolean recycle) {
        // The order is saturation, then hue, then contrast and brightness; the alpha channel is
        // untouched.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        // A nonzero hue turns by the same angle about each of the three colour axes in turn; hue 0
        // skips the loop.
        for (int axis = 0; hue != 0 && axis < 3; axis++) {
            ColorMatrix rotate = new ColorMatrix();
            rotate.setRotate(axis, hue);
            matrix.postConcat(rotate);
        }
        // Scale folds contrast and brightness together, and shift keeps mid grey in place under
        // contrast alone. E.g. contrast 1.5 and brightness 1 give 128 * 1.5 - 64 = 128.
        float scale = contrast * brightness;
        float shift = (1 - contrast) * 128;
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
        // The result is always a new ARGB_8888 bitmap, even when every value keeps the image.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        // The output is never the source here, so recycling cannot free the result.
        if (recycle) {
            src.recycle();
        }
        return out;
    }

    /** The image loader's uri of a file path. */
    public static String toUri(String path) {
        return path.contains("://") ? path : "file://" + path;
    }

    /** Shows an image file (path or uri) in a view through the image loader. */
    public static void display(String pathOrUri, ImageView view) {
        VideoEditorApplication.getInstance().displayImage(toUri(pathOrUri), view, null);
    }
}
