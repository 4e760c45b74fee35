/*
 * Mutable holder of position, size and angle as public ints.
 */
package com.pribelio.starmagic.bean;

public class DimensionInfo {
    public int left;
    public int top;
    public int width;
    public int height;
    public int angle;
}
