package com.pribelio.starmagic.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the shape a pen has traced.
 */
public interface ShapeRenderer {
    void draw(Canvas canvas, Paint paint);
}
