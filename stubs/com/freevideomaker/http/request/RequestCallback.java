package com.freevideomaker.http.request;

/**
 * Stands for the maker's request library (com.freevideomaker): the answer to a request, with the
 * path it was sent to, 1 for success (0 for failure) and the reply text.
 */
public interface RequestCallback {

    void onThemesResult(String path, int actionId, String msg);
}
