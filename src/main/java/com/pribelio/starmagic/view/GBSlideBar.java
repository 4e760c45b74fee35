package com.pribelio.starmagic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of a few stops spread over the width (the speeds 1/4x to 4x), each with an icon and a
 * label from the adapter. Touching picks the nearest stop, whose icon is drawn selected.
 */
public class GBSlideBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SlideBarAdapter adapter;
    private OnGbSlideBarListener listener;
    private int position;

    public GBSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels are turned into real pixels, so labels follow the user's font size.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAdapter(SlideBarAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    public void setOnGbSlideBarListener(OnGbSlideBarListener listener) {
        this.listener = listener;
    }

    /**
     * Requires an adapter. A single stop sits in the middle. Otherwise the stops spread evenly
     * between the paddings: width 300, padding 20 each, 5 stops gives 20, 85, 150, 215, 280.
     */
    private float stopX(int index) {
        int count = adapter.getCount();
        return count < 2 ? getWidth() / 2f : getPaddingLeft() + (getWidth() - getPaddingLeft()
                - getPaddingRight()) * index / (float) (count - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        // The track is 4 px tall, centred vertically, and runs from the first stop to the last.
        canvas.drawRect(stopX(0), y - 2, stopX(adapter.getCount() - 1), y + 2, paint);
        for (int i = 0; i < adapter.getCount(); i++) {
            StateListDrawable drawable = adapter.getDrawable(i);
            int half = adapter.getSize(i) / 2;
            int x = Math.round(stopX(i));
            // The empty state array clears a selected state left from an earlier draw.
            drawable.setState(i == position ? new int[]{android.R.attr.state_selected} : new int[0]);
            // The icon is centred on its stop, with getSize as its full side.
            drawable.setBounds(x - half, (int) y - half, x + half, (int) y + half);
            drawable.draw(canvas);
            paint.setColor(i == position ? Color.WHITE : Color.LTGRAY);
            // The label's baseline is one text size below the icon's bottom edge.
            canvas.drawText(adapter.getLabel(i), x, y + half + paint.getTextSize(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        int nearest = 0;
        for (int i = 1; i < adapter.getCount(); i++) {
            // The strict comparison keeps the lower index on a tie.
            if (Math.abs(event.getX() - stopX(i)) < Math.abs(event.getX() - stopX(nearest))) {
                nearest = i;
            }
        }
        if (nearest != position) {
            position = nearest;
            invalidate();
        }
        // The listener hears only on release, with the final stop, even when the stop did not
        // change.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onPositionSelected(position);
        }
        // Returning true, also for the down event, keeps the rest of the gesture coming here.
        return true;
    }

    public interface SlideBarAdapter {
        int getCount();

        String getLabel(int position);

        StateListDrawable getDrawable(int position);

        int getSize(int position);
    }

    public interface OnGbSlideBarListener {
        void onPositionSelected(int position);
    }
}
