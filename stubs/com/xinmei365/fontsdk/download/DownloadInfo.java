package com.xinmei365.fontsdk.download;

/**
 * Replacement for the Xinmei font SDK (not served): the progress of one font download.
 */
public class DownloadInfo {
    public final String fontId;
    public final long done;
    public final long total;

    public DownloadInfo(String fontId, long done, long total) {
        this.fontId = fontId;
        this.done = done;
        this.total = total;
    }

    public int getPercent() {
        return total <= 0 ? 0 : (int) (done * 100 / total);
    }
}
