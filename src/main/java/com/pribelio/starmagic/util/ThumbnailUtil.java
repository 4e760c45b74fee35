/*
 * Produces video and image thumbnails backed by a disk cache whose file names come from
 * StoragePaths.getCacheImagePath plus the requested size. On a cache miss the bitmap is made from
 * the source, returned at once, and written to the cache on a new thread; on a hit the cached file
 * is decoded with a sample size from calculateInSampleSize. Every background cache write in both
 * thumbnail methods synchronizes on the shared lock field, so only one save runs at a time.
 * getExifRotation supplies the angle that image thumbnails are turned by before caching and
 * returning.
 */
package com.pribelio.starmagic.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.IOException;

import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;

public class ThumbnailUtil {
    /**
     * Used only as the monitor for background cache writes.
     */
    private static Boolean lock = Boolean.valueOf(false);

    public static Bitmap getVideoFrame(String videoPath, long timeUs)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bit = null;

        try {
            // Any failure to open the source or grab the frame is printed and leaves null, and the
            // retriever is released in every case. With one argument, getFrameAtTime returns a
            // sync frame near timeUs, not necessarily the exact frame.
            retriever.setDataSource(videoPath);
            bit = retriever.getFrameAtTime(timeUs);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {
                ex.printStackTrace();
            }

        }

        return bit;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // outHeight and outWidth are read here, so options must first go through a bounds-only
        // decode, as both callers do.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Only a source larger than the request in either dimension is sampled down. Each ratio is
        // rounded and the smaller one used: a 1000x500 source for 200x200 gives height 3 and width
        // 5, hence 3. The final check keeps the value at least 1; a 300x60 source for 200x200
        // rounds its height ratio 0.3 to 0, which becomes 1.
        if ((height > reqHeight) || (width > reqWidth))
        {
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize < 1 ? 1 : inSampleSize;
    }

    public static Bitmap getVideoThumbnail(String videoPath, int outputWidth, int outputHeight)
    {
        // Frame index 0 asks for the platform's default video thumbnail rather than a timed frame.
        return createVideoThumbnail(videoPath, 0, outputWidth, outputHeight);
    }

    /**
     * 从视频指定时间点（毫秒）来获取视频的缩略图
     * @param frameIndex 时间点，0 表示使用默认缩略图
     */
    public static Bitmap createVideoThumbnail(final String filePath, final int frameIndex, final int outputWidth, final int outputHeight)
    {
        Logger.logInfo(null, "Optimize imgcache createVideoThumbnail filePath:" + filePath);
        final String selectCacheImgPath = StoragePaths.getCacheImagePath(filePath);
        Logger.logInfo(null, "Optimize imgcache createVideoThumbnail selectCacheImgPath:" + selectCacheImgPath);
        // The cache name appends width, height and frame index to the cache path's base name and
        // adds .jpg after the original extension, so each size and time point gets its own file.
        final String thumbnailImgPath = FileUtil.getPathWithoutExtension(selectCacheImgPath) + "_" + outputWidth + "_" + outputHeight + "_" + frameIndex + "."+FileUtil.getExtension(selectCacheImgPath)+".jpg";
        Logger.logInfo(null, "Optimize imgcache createVideoThumbnail thumbnailImgPath:" + thumbnailImgPath);
        Bitmap bitmap = null;

        if (!FileUtil.exists(thumbnailImgPath))
        {
            // frameIndex is in milliseconds; times 1000 gives microseconds, e.g. 5000 ms to
            // 5000000 us. The product is computed as a long so large values do not overflow.
            if (frameIndex > 0) {
                bitmap = getVideoFrame(filePath, frameIndex * 1000L);
            }
            else {
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            if (bitmap != null) {
                // The width is outputWidth and the height follows the frame's aspect ratio in
                // integer math, so outputHeight is not used here; a 1920x1080 frame at width 320
                // becomes 320x180. OPTIONS_RECYCLE_INPUT lets the platform recycle the unscaled
                // bitmap.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        outputWidth, outputWidth * bitmap.getHeight() / bitmap.getWidth(),
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                final Bitmap cacheBitmap = bitmap;

                // The same bitmap is returned and saved by this thread at quality 95 with no
                // rotation; if the caller recycles it before the thread gets the lock, the save is
                // skipped.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()  {
                        try {
                            synchronized (lock) {
                                if ((cacheBitmap != null) && (!cacheBitmap.isRecycled())) {
                                    if(FileUtil.getExtension(thumbnailImgPath).equalsIgnoreCase("png")){
                                        FileUtil.savePngBitmap(cacheBitmap, thumbnailImgPath, 95, 0);
                                    }else {
                                        FileUtil.saveBitmap(cacheBitmap, thumbnailImgPath, 95, 0);
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        else {
            Logger.logInfo(null, "Optimize imgcache createVideoThumbnail thumbnailImgPath:" + thumbnailImgPath);
            // On a hit, a bounds-only decode fills outWidth and outHeight for the sample size,
            // then a second decode reads the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbnailImgPath, options);
            options.inSampleSize = calculateInSampleSize(options, outputWidth, outputHeight);
            Logger.logInfo(null, "Optimize imgcache createVideoThumbnail inSampleSize:" + options.inSampleSize + " outputWidth:" + outputWidth + " outputHeight:" + outputHeight + " options.outWidth:" + options.outWidth + " options.outHeight:" + options.outHeight);
            options.inJustDecodeBounds = false;
            long time = TimeUtil.currentMillis();
            bitmap = BitmapFactory.decodeFile(thumbnailImgPath, options);
            // A corrupt or incomplete cache file decodes to null, which is returned as is.
            if (bitmap != null) {
                Logger.logInfo(null, "Optimize imgcache createVideoThumbnail  timeGap:" + (TimeUtil.currentMillis() - time) + " width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
            }
        }

        return bitmap;
    }

    /**
     *
     * @param filePath  图片路径
     * @param outputWidth   要得到缩略图的宽
     * @param outputHeight   要得到缩略图的高
     * @param onlyRect   是否按图片 EXIF 方向旋转缩略图
     */
    public static Bitmap createImageThumbnail(final String filePath, final int outputWidth, final int outputHeight, boolean onlyRect)
    {
        Bitmap bitmap = null;

        // A missing source returns null even when a cached thumbnail for it still exists.
        if ((!FileUtil.exists(filePath))){
            return null;
        }
        Logger.logInfo(null, "Optimize imgcache createImageThumbnail filePath:" + filePath);

        boolean cacheFileValid = false;

        final String selectCacheImgPath = StoragePaths.getCacheImagePath(filePath);

        Logger.logInfo(null, "Optimize imgcache createImageThumbnail selectCacheImgPath:" + selectCacheImgPath);

        // The image cache name appends only width and height to the base name and keeps the cache
        // path's extension.
        final String thumbnailImgPath = FileUtil.getPathWithoutExtension(selectCacheImgPath) + "_" + outputWidth + "_" + outputHeight
                + "."+FileUtil.getExtension(selectCacheImgPath);

        Logger.logInfo(null, "Optimize imgcache createImageThumbnail thumbnailImgPath:" + thumbnailImgPath);
        String decodeFilePath = null;
        // A zero-length cache file is treated as missing and the source is decoded again. The cache
        // holds the rotated picture, so an unrotated request always decodes the source.
        if (onlyRect && (FileUtil.exists(thumbnailImgPath)) && (FileUtil.getFileSize(thumbnailImgPath) > 0L)) {
            decodeFilePath = thumbnailImgPath;
            cacheFileValid = true;

        }else {
            decodeFilePath = filePath;
            cacheFileValid = false;
        }
        Logger.logInfo(null, "Optimize imgcache createImageThumbnail decodeFilePath:" + decodeFilePath);

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only the source is sampled down from its bounds; the cache was saved from an already
        // sampled bitmap, so it is decoded at full size.
        if (!cacheFileValid)
        {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(decodeFilePath, options);
            options.inSampleSize = calculateInSampleSize(options, outputWidth, outputHeight);
            Logger.logInfo(null, "Optimize imgcache inSampleSize:" + options.inSampleSize + " outputWidth:" + outputWidth + " outputHeight:" + outputHeight + " options.outWidth:" + options.outWidth + " options.outHeight:" + options.outHeight);
        }else{
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        long time = TimeUtil.currentMillis();
        bitmap = BitmapFactory.decodeFile(decodeFilePath, options);

        if (bitmap == null)
        {
            return null;
        }

        Logger.logInfo(null, "Optimize imgcache createImageThumbnail timeGap:" + (TimeUtil.currentMillis() - time) + " width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());

        if (!cacheFileValid)
        {
            // copy needs a config, and getConfig returns null for bitmaps in a config it cannot
            // report, so ARGB_8888 is used then.
            Bitmap.Config configBmp = bitmap.getConfig();

            if (configBmp == null) {
                configBmp = Bitmap.Config.ARGB_8888;
            }

            // The background save works on its own immutable copy, so the rotation below or the
            // caller may recycle the returned bitmap without affecting the save; the thread
            // recycles the copy after writing it.
            final Bitmap copy = bitmap.copy(configBmp, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            // The EXIF angle is passed to the save whether or not onlyRect is set,
                            // at quality 85, with PNG sources going through savePngBitmap.
                            int rotation = getExifRotation(filePath);
                            if(FileUtil.getExtension(filePath).equalsIgnoreCase("png")) {
                                FileUtil.savePngBitmap(copy, thumbnailImgPath, 85, rotation);
                            }else {
                                FileUtil.saveBitmap(copy, thumbnailImgPath, 85, rotation);
                            }
                            if ((copy != null) && (!copy.isRecycled())) {
                                copy.recycle();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // The cache file was saved already rotated, so only a freshly decoded source is rotated.
        if (onlyRect && !cacheFileValid)
        {
            int rotation = getExifRotation(filePath);
            // A multiple of 360 needs no turn; otherwise a filtered, rotated bitmap is created and
            // the unrotated one recycled, so 90 or 270 swaps width and height.
            if (rotation % 360 != 0) {
                Matrix m = new Matrix();
                m.postRotate(rotation);
                Bitmap nbm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = nbm;
            }
        }

        return bitmap;
    }

    // 读取图片的 EXIF 方向，返回需要旋转的角度
    public static int getExifRotation(String filePath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file ExifInterface cannot read gives 0.
        if (exif == null) {
            return 0;
        } else {
            int ori = exif.getAttributeInt("Orientation", -1);
            if (ori == -1) return 0;
            // Only the three rotate orientations map to degrees; normal, flipped and transposed
            // orientations all give 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    break;
            }
            return 0;
        }
    }
}
