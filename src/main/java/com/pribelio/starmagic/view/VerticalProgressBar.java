package com.pribelio.starmagic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar that fills from the bottom up.
 */
public class VerticalProgressBar extends View {
    private final Paint paint = new Paint();
    private int max = 100;
    private int progress;

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0x55000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // A max of 0 or less draws no fill, and the fill never exceeds the full height. Max 100,
        // progress 25, height 200: the fill starts at y = 150.
        float done = max <= 0 ? 0 : Math.min(1f, progress / (float) max);
        paint.setColor(0xCCFF5722);
        canvas.drawRect(0, getHeight() * (1 - done), getWidth(), getHeight(), paint);
    }
}
