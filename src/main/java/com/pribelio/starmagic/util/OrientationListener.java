package com.pribelio.starmagic.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the device's rotation in degrees (0-359) while enabled.
 */
public class OrientationListener extends OrientationEventListener {
    public interface OrientationCallback {
        void onOrientationChanged(int degrees);
    }

    private final OrientationCallback callback;

    public OrientationListener(Context context, OrientationCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // ORIENTATION_UNKNOWN (-1, device lying flat) is dropped, so the callback only sees 0-359.
        if (degrees != ORIENTATION_UNKNOWN && callback != null) {
            callback.onOrientationChanged(degrees);
        }
    }
}
