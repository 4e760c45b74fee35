package com.pribelio.starmagic.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.pribelio.starmagic.draw.PathPen;
import com.pribelio.starmagic.draw.ShapeRenderer;

/**
 * Draws the pen's freehand path as it is.
 */
public class PathShape implements ShapeRenderer {
    private final PathPen pen;

    public PathShape(PathPen pen) {
        this.pen = pen;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(pen.getPath(), paint);
    }
}
