package com.pribelio.starmagic;

import android.content.Context;

import com.pribelio.starmagic.clip.BackgroundColorItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The project backgrounds: modes 1 white, 2 black, 3 blurred clip, then one mode per colour of the
 * list (4 and up).
 */
public class BackgroundColors {
    /** Log names of the modes, indexed by mode - 1. */
    public static final String[] eventNames = {"BACKGROUND_WHITE", "BACKGROUND_BLACK", "BACKGROUND_BLUR",
            "BACKGROUND_RED", "BACKGROUND_ORANGE", "BACKGROUND_YELLOW", "BACKGROUND_GREEN",
            "BACKGROUND_BLUE", "BACKGROUND_PURPLE", "BACKGROUND_PINK", "BACKGROUND_GRAY"};

    /**
     * COLORS[i] is mode i + 4, and its log name is eventNames[i + 3]. For example gray, i = 7, is
     * mode 11 and eventNames[10], "BACKGROUND_GRAY".
     */
    private static final int[] COLORS = {R.color.bg_color_red, R.color.bg_color_orange, R.color.bg_color_yellow,
            R.color.bg_color_green, R.color.bg_color_blue, R.color.bg_color_purple, R.color.bg_color_pink,
            R.color.bg_color_gray};

    public static List<BackgroundColorItem> createItems(Context context) {
        List<BackgroundColorItem> items = new ArrayList<BackgroundColorItem>();
        for (int i = 0; i < COLORS.length; i++) {
            BackgroundColorItem item = new BackgroundColorItem();
            // The resolved colour is an ARGB int.
            int color = context.getResources().getColor(COLORS[i]);
            // The colour resource id serves as both the item's picture and its colour.
            item.imageResId = COLORS[i];
            item.colorRes = COLORS[i];
            // Splits the RGB channels and drops alpha. For example 0xFFFF8000 gives red 255, green
            // 128, blue 0.
            item.red = (color >> 16) & 0xFF;
            item.green = (color >> 8) & 0xFF;
            item.blue = color & 0xFF;
            item.colorMode = i + 4;
            items.add(item);
        }
        return items;
    }
}
