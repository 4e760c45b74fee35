package com.pribelio.starmagic.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.ThumbnailUtil;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails of local images and videos into list rows in the background, through
 * ThumbnailUtil's disk cache and a memory cache of its own. The tag names the row kind and so the
 * thumbnail size.
 */
public class ImageLoader {
    private static final String[] VIDEO = {"mp4", "3gp", "mov", "m4v", "mkv", "webm", "avi", "ts"};
    /**
     * All loaders share these two threads, so thumbnails decode off the main thread and at most
     * two decode at once.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The limit is in bytes, through sizeOf. A 240x240 ARGB_8888 bitmap counts 230400 bytes, so
     * about 36 of them fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public ImageLoader(Context context) {
    }

    public void displayImage(String path, ImageView view, String tag) {
        displayImage(path, 0, view, tag);
    }

    /** Shows the thumbnail of an image, or of a video at {@code timeMs}. */
    public void displayImage(final String path, final int timeMs, final ImageView view, String tag) {
        if (path == null || view == null) {
            return;
        }
        // Tags ending in "big" get 480 px thumbnails; a null tag and all other tags get 240.
        final int size = tag != null && tag.endsWith("big") ? 480 : 240;
        // Path, time and size all form the key, so one file cached at two times or two sizes takes
        // two entries.
        final String key = path + "#" + timeMs + "#" + size;
        // The view remembers its latest key, so a recycled row ignores results of an earlier
        // request.
        view.setTag(R.id.image_loader_key, key);
        Bitmap cached = cache.get(key);
        // A cached bitmap that was recycled elsewhere is not shown; it is loaded again.
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = isVideo(path)
                        ? ThumbnailUtil.createVideoThumbnail(path, timeMs, size, size)
                        : ThumbnailUtil.createImageThumbnail(path, size, size, true);
                // Failed loads are not cached and leave the view as it was.
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the result of the request the view still waits for is shown.
                        if (key.equals(view.getTag(R.id.image_loader_key))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        cache.evictAll();
    }

    private static boolean isVideo(String path) {
        String ext = FileUtil.getExtension(path).toLowerCase(Locale.US);
        for (String e : VIDEO) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
