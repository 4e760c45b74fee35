package com.pribelio.starmagic.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in Roboto Medium, from assets/fonts/Roboto-Medium.ttf.
 */
public class RobotoMediumTextView extends TextView {
    private static Typeface typeface;

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (typeface == null) {
            // Loaded once for all instances; later views reuse the static typeface without reading
            // the asset again.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }
        setTypeface(typeface);
    }
}
