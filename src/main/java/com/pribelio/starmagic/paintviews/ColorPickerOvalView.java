package com.pribelio.starmagic.paintviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An oval filled with the chosen colour, with a grey outline so white and black still show.
 */
public class ColorPickerOvalView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.BLACK;

    public ColorPickerOvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One paint serves fill and outline, so style and colour are set again for each pass.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Inset by 1 px so the outline, drawn centred on the oval's edge, is not clipped at the
        // view's border.
        canvas.drawOval(1, 1, getWidth() - 1, getHeight() - 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawOval(1, 1, getWidth() - 1, getHeight() - 1, paint);
    }
}
