package com.pribelio.starmagic.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Adds a new or changed file to the media store, so that galleries and players see it.
 */
public class MediaScanner {
    public MediaScanner(Context context, File file) {
        // The application context keeps a passed activity from being held during the scan. With no
        // MIME type given, the type comes from the file extension.
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null, null);
    }
}
