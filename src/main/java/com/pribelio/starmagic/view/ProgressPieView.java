package com.pribelio.starmagic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress pie: a ring with the done part (0 to 100) filled clockwise from the top, and
 * the number in the middle unless an image is shown there instead.
 */
public class ProgressPieView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    /**
     * The number is hidden until setShowImage(false).
     */
    private boolean showImage = true;

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Values are clamped to 0..100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** With the image off, the percentage is written in the middle. */
    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pie is a square of the smaller side, placed at the top left.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        // The oval is inset by one stroke width, so the ring stays inside the square.
        oval.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x66FFFFFF);
        canvas.drawOval(oval, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCCFF5722);
        // -90 starts at the top; 25 sweeps 90 degrees. useCenter fills a wedge, not just an arc.
        canvas.drawArc(oval, -90, progress * 360 / 100f, true, paint);
        if (!showImage) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size / 4);
            // The baseline is lowered by size/12 to bring the digits near the middle.
            canvas.drawText(progress + "%", size / 2, size / 2 + size / 12, paint);
        }
    }
}
