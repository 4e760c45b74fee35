package com.pribelio.starmagic.data;

/**
 * Holds the callback through which background loads (database queries, server requests) hand
 * back their result.
 */
public class AudioRepository {

    public interface DataCallback {
        /**
         * result is an Object, so each caller casts it to the type its own load produces.
         */
        void onSuccess(Object result);

        void onFailed(String message);
    }
}
