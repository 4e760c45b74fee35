package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a part of a music track: two thumbs over a bar, their values reported as percentages
 * (0 to 100) of the track, and a play mark between them whose place (0 to 1 of the part) is the
 * progress. The listener hears which thumb moved (0 the start, 1 the end, -1 none) and the touch
 * action.
 */
public class MusicRangeSeekBar<T extends Number> extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    private float progress;
    private int pressedThumb = -1;
    private OnRangeSeekBarChangeListener<T> listener;

    public MusicRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Thumb radius of 10 dp in pixels, so a density of 2 gives 20 px. The bar is inset by this
        // radius on each side, so thumbs at 0 and 1 stay inside the view.
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setNormalizedMinValue(double value) {
        // Clamped to 0..normalizedMax, so the start thumb never passes the end thumb.
        normalizedMin = Math.max(0, Math.min(value, normalizedMax));
        invalidate();
    }

    public void setNormalizedMaxValue(double value) {
        // Clamped to normalizedMin..1, so the end thumb never passes the start thumb.
        normalizedMax = Math.min(1, Math.max(value, normalizedMin));
        invalidate();
    }

    /**
     * Stored as given. The mark is drawn at this fraction of the span between the thumbs.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    private float toX(double normalized) {
        // Maps 0..1 onto the inset bar. With width 240 and radius 20, 0 gives 20, 0.5 gives 120
        // and 1 gives 220.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        double width = getWidth() - 2 * thumbRadius;
        // Inverse of toX, clamped to 0..1. A view no wider than two thumbs gives 0 instead of
        // dividing by zero or a negative width.
        return width <= 0 ? 0 : Math.max(0, Math.min(1, (x - thumbRadius) / width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawRect(toX(0), y - 2, toX(1), y + 2, paint);
        paint.setColor(0xFFFF5722);
        canvas.drawRect(toX(normalizedMin), y - 3, toX(normalizedMax), y + 3, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(normalizedMax), y, thumbRadius, paint);
        // With min 0.2, max 0.6 and progress 0.5, the mark sits at 0.4 of the bar.
        float mark = toX(normalizedMin + progress * (normalizedMax - normalizedMin));
        canvas.drawRect(mark - 1, y - thumbRadius, mark + 1, y + thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            float toMin = Math.abs(x - toX(normalizedMin));
            float toMax = Math.abs(x - toX(normalizedMax));
            // A press more than two radii from both thumbs grabs neither. Later moves change
            // nothing, but the listener still hears them with thumb -1.
            if (Math.min(toMin, toMax) > 2 * thumbRadius) {
                pressedThumb = -1;
            } else {
                // The nearer thumb wins. On a tie, such as overlapping thumbs, the start thumb is
                // taken past the middle and the end thumb otherwise, so thumbs stacked at either
                // end can still be pulled apart.
                pressedThumb = toMin < toMax || (toMin == toMax && normalizedMin > 0.5) ? 0 : 1;
            }
        } else if (pressedThumb == 0) {
            setNormalizedMinValue(toNormalized(x));
        } else if (pressedThumb == 1) {
            setNormalizedMaxValue(toNormalized(x));
        }
        if (listener != null) {
            // Every event is reported, including down and up, with both values as percentages.
            listener.onRangeSeekBarValuesChanged(this, pressedThumb, percent(normalizedMin), percent(normalizedMax), action);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cleared only after the listener call, so the up event still names the released
            // thumb.
            pressedThumb = -1;
        }
        // Consuming every event keeps the moves and the up of the gesture coming here.
        return true;
    }

    @SuppressWarnings("unchecked")
    private T percent(double normalized) {
        // Always boxes a Float whatever T is; 0.25 becomes 25.0f.
        return (T) Float.valueOf((float) (normalized * 100));
    }

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(MusicRangeSeekBar<T> bar, int thumb, T minValue, T maxValue, int action);
    }
}
