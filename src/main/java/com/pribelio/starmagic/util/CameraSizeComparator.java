package com.pribelio.starmagic.util;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes by area: ascending for a positive order, descending (largest first) for a
 * negative one.
 */
public class CameraSizeComparator implements Comparator<Camera.Size> {
    private final int order;

    /**
     * Any negative order sorts largest area first; zero sorts ascending, the same as a positive
     * order.
     */
    public CameraSizeComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(Camera.Size a, Camera.Size b) {
        // The sign flips the ascending result. For example, 1920x1080 (2073600) before 1280x720
        // (921600) for a negative order.
        return Integer.compare(a.width * a.height, b.width * b.height) * (order < 0 ? -1 : 1);
    }
}
