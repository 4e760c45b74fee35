package com.pribelio.starmagic.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stands for the image-crop library (uCrop) that the app carries repackaged under its own name,
 * which is not served under this package: a small working replacement. of(source, destination)
 * builds the request and start(activity) opens UCropActivity for REQUEST_CROP. That screen crops
 * the picture to the requested aspect ratio (the whole picture when none is set), writes it to
 * the destination in the options' format and quality, and answers RESULT_OK with the output Uri
 * (getOutput) or RESULT_ERROR with the cause (getError).
 */
public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.pribelio.starmagic.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.pribelio.starmagic.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.pribelio.starmagic.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.pribelio.starmagic.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.pribelio.starmagic.ucrop.AspectRatioY";
    static final String EXTRA_COMPRESSION_FORMAT = "com.pribelio.starmagic.ucrop.CompressionFormatName";
    static final String EXTRA_COMPRESSION_QUALITY = "com.pribelio.starmagic.ucrop.CompressionQuality";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /** Width to height of the crop, e.g. 1, 1 for a square. */
    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras),
                REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            bundle.putString(EXTRA_COMPRESSION_FORMAT, format.name());
        }

        /** 0 to 100, for the lossy formats. */
        public void setCompressionQuality(int quality) {
            bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }
    }
}
