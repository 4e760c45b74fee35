package com.pribelio.starmagic.draw;

import android.graphics.Canvas;

/**
 * Something that draws one stroke on the paint view: a pen or the eraser.
 */
public interface DrawingTool {
    void draw(Canvas canvas);

    void startStroke(float x, float y);

    void moveStroke(float x, float y);

    void lineStroke(float x, float y);

    boolean isDrawn();
}
