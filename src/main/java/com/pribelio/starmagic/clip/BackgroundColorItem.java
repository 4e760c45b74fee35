package com.pribelio.starmagic.clip;

/**
 * One colour of the editor's background list: its colour resource (also its grid image), its RGB
 * for the renderer's clear colour, the background mode it stands for (FxConfig.backgroundMode, 4 and
 * up) and whether it is the one selected.
 */
public class BackgroundColorItem {
    public int imageResId;
    public int colorRes;
    /**
     * red, green and blue together make the renderer's clear colour; nothing here clamps them.
     */
    public int red;
    public int green;
    public int blue;
    public int colorMode;
    public boolean selected;
}
