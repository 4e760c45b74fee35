package com.pribelio.starmagic.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in Roboto Bold, from assets/fonts/Roboto-Bold.ttf.
 */
public class RobotoBoldTextView extends TextView {
    private static Typeface typeface;

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font is read from the assets once and then shared by every instance through the
        // static field.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        }
        setTypeface(typeface);
    }
}
