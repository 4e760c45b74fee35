package org.xvideo.videoeditor.database;

import android.os.Environment;

import java.io.File;

/**
 * Where the painting screen keeps the pictures it makes for its drafts.
 */
public class PaintDraftHandler {

    /** The folder, with a closing separator; it is created when missing. */
    public static String getPaintDraftConstructDirPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "PaintDraft");
        // Nothing is done when the folder already exists, so every call returns the same path.
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
