package com.pribelio.starmagic.util;

/**
 * A camera preview or capture size.
 */
public class PreviewSize {
    private int width;
    private int height;

    public PreviewSize(int width, int height) {
        setSize(width, height);
    }

    /**
     * Stored as given; zero or negative sizes are not checked.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
