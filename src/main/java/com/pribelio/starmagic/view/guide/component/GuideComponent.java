package com.pribelio.starmagic.view.guide.component;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribelio.starmagic.view.guide.style.GuidanceStyle;

/**
 * One step of a guide: a bubble with a tip, shown next to the view it is about. Tapping it runs the
 * step's click listener.
 */
public class GuideComponent extends TextView {
    private final View anchor;
    public final int order;

    public GuideComponent(Context context, View anchor, int textResId, View.OnClickListener listener,
                          GuidanceStyle style, int order) {
        super(context);
        this.anchor = anchor;
        this.order = order;
        setText(textResId);
        setTextColor(style.textColor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSp);
        setBackgroundColor(style.backgroundColor);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setOnClickListener(listener);
    }

    /** Below the anchor when it sits in the upper half of the screen, above it otherwise. */
    public FrameLayout.LayoutParams placement() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (anchor == null) {
            params.gravity = Gravity.CENTER;
            return params;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        params.leftMargin = location[0];
        if (location[1] < screenHeight / 2) {
            params.topMargin = location[1] + anchor.getHeight();
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = screenHeight - location[1];
        }
        return params;
    }

    public interface OnShowListener {
        void onShown();
    }

    public interface OnDismissListener {
        void onDismissed();
    }
}
