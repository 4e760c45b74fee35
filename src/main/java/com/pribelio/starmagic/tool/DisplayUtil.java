/*
 * Converts dp values to pixels using the current resources' display metrics.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtil {
    private static final String TAG = DisplayUtil.class.getSimpleName().toString();
    /**
     * toString reports this value; no code in this class changes it from 0.0.
     */
    private static float densityDpi = 0.0f;
    private static float scaledDensity = 0.0f;

    public String toString() {
        return " dmDensityDpi:" + densityDpi;
    }

    /**
     * The result is truncated, so 1.5 dp at density 1.5 gives 2 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
