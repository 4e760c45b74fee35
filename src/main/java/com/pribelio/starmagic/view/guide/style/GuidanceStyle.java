package com.pribelio.starmagic.view.guide.style;

import android.graphics.Color;

/**
 * How a guide bubble looks.
 */
public class GuidanceStyle {
    public int backgroundColor = 0xEE2196F3;
    public int textColor = Color.WHITE;
    public float textSizeSp = 15;
}
