package com.pribelio.starmagic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots; the dot of the current page is filled.
 */
public class CustomIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int position;

    public CustomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCurrentPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pages nothing is drawn. A position outside 0..count-1 leaves every dot hollow.
        if (count <= 0) {
            return;
        }
        float radius = getHeight() / 2f;
        float gap = radius * 2;
        // Dots are one height wide with one dot's width between them, and the row is centred.
        // Width 200, height 10, count 3: the row is 50, so the first centre is 80, then 100 and
        // 120.
        float start = (getWidth() - (count * 2 * radius + (count - 1) * gap)) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == position ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            // radius - 1 keeps the outline inside the view's height instead of on its edge.
            canvas.drawCircle(start + i * (2 * radius + gap), radius, radius - 1, paint);
        }
    }
}
