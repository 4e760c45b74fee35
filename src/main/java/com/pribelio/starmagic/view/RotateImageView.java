package com.pribelio.starmagic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pribelio.starmagic.util.ScreenOrientation;

/**
 * A camera button icon that turns with the device, like RotateViewGroup.
 */
public class RotateImageView extends ImageView {
    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void rotateTo(ScreenOrientation orientation, boolean animate) {
        // This uses the same angles and 300 ms animation as RotateViewGroup, so icons and panels
        // turn alike.
        RotateViewGroup.turn(this, orientation, animate);
    }
}
