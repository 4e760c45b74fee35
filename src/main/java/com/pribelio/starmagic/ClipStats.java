package com.pribelio.starmagic;

import android.content.Context;

import com.pribelio.starmagic.tool.Logger;

import hl.productor.view.VideoPlayer;

/**
 * The export's state: its mode (0 quick, 2 copy of a speed-changed or reversed clip, 3 in the
 * editor, 4 full render on the export screen), the output file, an abort request, the player
 * exporting, and how long decoding each video clip took.
 */
public class ClipStats {
    /**
     * 0 means a quick export. init() sets it back to 0.
     */
    static int exportMode = 0;
    public static String exportPath = null;
    public static boolean abortRequested = false;
    /** The player that prepared the export. */
    public static VideoPlayer currentEntry = null;
    /** Video clips loaded for output so far. */
    public static int clipCount = 0;
    /**
     * Set only by begin(). end() measures from it, so every end() must follow a begin().
     */
    static long clipStartMs = 0;
    static long decodeMs = 0;

    public static int getExportMode() {
        return exportMode;
    }

    public static void setExportMode(int mode) {
        exportMode = mode;
    }

    /** A new editing session: no export chosen or running. */
    public static void init() {
        exportMode = 0;
        exportPath = null;
        abortRequested = false;
        currentEntry = null;
        clipCount = 0;
        // decodeMs sums the begin/end pairs since this reset; clipStartMs does not need a reset
        // because begin() sets it.
        decodeMs = 0;
    }

    /** A video clip starts decoding. */
    public static void begin() {
        clipStartMs = System.currentTimeMillis();
    }

    /** The clip begun last is done. */
    public static void end() {
        decodeMs += System.currentTimeMillis() - clipStartMs;
        // Logs the running totals, not just this clip's time.
        Logger.logInfo("ClipStats", "video clips:" + clipCount + " decoding:" + decodeMs + " ms");
    }

    /**
     * Exports the project the current player prepared (prepareExport) as name in the output
     * folder, at quality; outDir and tmpDir are the folders the caller chose, which are the ones the
     * player uses. Runs on the calling thread.
     */
    public static void exportVideo(Context context, String outDir, String tmpDir, int quality, String name) {
        // currentEntry is read once, so a reset by init() during the call cannot swap the player
        // halfway.
        VideoPlayer player = currentEntry;
        if (player == null) {
            // With no prepared player, nothing is exported and the caller is not told.
            return;
        }
        player.setExportName(name);
        // The output size is the player view's size in pixels at the moment of the call.
        player.beginOutput(quality, player.getView().getWidth(), player.getView().getHeight());
    }
}
