package com.xinmei365.fontsdk.download;

/**
 * Replacement for the Xinmei font SDK (not served): hears the steps of a font download, on the
 * main thread.
 */
public interface DownloadListener {
    void prepared(DownloadInfo info);

    void waited(DownloadInfo info);

    void processing(DownloadInfo info);

    void paused(DownloadInfo info);

    void canceled(DownloadInfo info);

    void successed(DownloadInfo info);

    void failed(DownloadInfo info, int code);
}
