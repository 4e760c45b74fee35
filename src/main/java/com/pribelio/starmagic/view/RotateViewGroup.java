package com.pribelio.starmagic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pribelio.starmagic.util.ScreenOrientation;

/**
 * A layout whose content turns with the device while the screen stays in portrait, so that it
 * reads upright. In a list row (recycle on) a turn is applied at once unless asked to animate.
 */
public class RotateViewGroup extends FrameLayout {
    private boolean recycle = true;

    public RotateViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These are the view rotations that keep the content upright for each device orientation; the
     * default is 0.
     */
    static int degreesOf(ScreenOrientation orientation) {
        switch (orientation) {
            case LANDSCAPE:
                return 90;
            case PORTRAIT_REVERSE:
                return 180;
            case LANDSCAPE_REVERSE:
                return -90;
            default:
                return 0;
        }
    }

    static void turn(android.view.View view, ScreenOrientation orientation, boolean animate) {
        float degrees = degreesOf(orientation);
        // Cancelling first stops a running turn from overriding the new angle.
        view.animate().cancel();
        if (animate) {
            view.animate().rotation(degrees).setDuration(300).start();
        } else {
            view.setRotation(degrees);
        }
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    public void rotateTo(ScreenOrientation orientation) {
        // In a list row (recycle on) the turn is applied at once; otherwise it animates.
        turn(this, orientation, !recycle);
    }

    public void rotateTo(ScreenOrientation orientation, boolean animate) {
        turn(this, orientation, animate);
    }

    /** For list rows: starts from the previous degrees and animates only while refreshing. */
    public void applyOrientation(ScreenOrientation orientation, int previousDegrees, boolean refreshing) {
        if (refreshing) {
            // The animation starts from the row's earlier angle, not from whatever a reused view
            // still shows.
            setRotation(previousDegrees);
        }
        turn(this, orientation, refreshing);
    }
}
