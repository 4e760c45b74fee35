package com.pribelio.starmagic;

import android.app.Application;

/**
 * The application object; the screens reach it through {@link #getInstance()}.
 */
public class VideoEditorApplication extends Application {
    private static VideoEditorApplication instance;

    public static VideoEditorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
