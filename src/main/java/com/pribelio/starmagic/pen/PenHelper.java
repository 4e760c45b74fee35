package com.pribelio.starmagic.pen;

/**
 * The previous and the current point of a stroke, for the shape that draws it.
 */
public class PenHelper {
    public float prevX;
    public float prevY;
    public float curX;
    public float curY;
}
