package com.pribelio.starmagic.util;

import com.pribelio.starmagic.tool.Logger;

/**
 * Export statistics: the time an export takes and its progress, and the clips the engine loads for
 * an export. They go to the log only.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();
    private long startMillis;
    private int durationMs;
    private int mode;

    public static EventTracker getInstance() {
        return instance;
    }

    /** @param mode 1 full-screen export, 2 draft, 3 copy of a clip */
    public void onExportStart(int durationMs, int mode) {
        // Only one export is timed at a time. A new start replaces the previous start time, length
        // and mode.
        this.startMillis = TimeUtil.currentMillis();
        this.durationMs = durationMs;
        this.mode = mode;
        Logger.logInfo("EventTracker", "export start mode:" + mode + " duration:" + durationMs);
    }

    public void onExportProgress(String progress) {
        Logger.logDebug("EventTracker", "export progress:" + progress + " after " + elapsed() + "ms");
    }

    public void onExportEnd() {
        long elapsed = elapsed();
        Logger.logInfo("EventTracker", "export end mode:" + mode + " took " + elapsed + "ms"
                + (elapsed > 0 ? " speed:" + (durationMs * 1f / elapsed) + "x" : ""));
    }

    public void onExportStopped() {
        Logger.logInfo("EventTracker", "export stopped after " + elapsed() + "ms");
    }

    public void trackEvent(String path, String kind) {
        Logger.logInfo("EventTracker", kind + ":" + path);
    }

    private long elapsed() {
        return TimeUtil.currentMillis() - startMillis;
    }
}
