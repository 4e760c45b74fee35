/*
 * Plain holder for a clip's flip, rotation, scale, size and alpha.
 */
package com.pribelio.starmagic.clip;

public class ClipParams {
    public boolean flipped;
    public int rotation;
    public float scaleX;
    public float scaleY;
    public int width;
    public int height;
    public float alpha;
}
