package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc for work of unknown length; it turns once a second while it is shown.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFF5722);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        // Inset by one stroke width so the round-capped stroke stays in view. The wheel fills the
        // square of the smaller side at the top-left.
        oval.set(stroke, stroke, size - stroke, size - stroke);
        // One turn per 1000 ms of uptime: 250 ms into a second gives 90 degrees.
        float start = SystemClock.uptimeMillis() % 1000 * 360 / 1000f;
        canvas.drawArc(oval, start, 270, false, paint);
        if (isShown()) {
            // The next frame is requested only while shown, so a hidden wheel stops redrawing
            // itself.
            postInvalidateOnAnimation();
        }
    }
}
