package com.pribelio.starmagic.util2;

/**
 * Colours of the painting screens.
 */
public class ColorPalette {
    /** The default pen and canvas colour. */
    public static final int teal = 0xFF009688;
}
