/*
 * Holds one grid entry's icon, display title and integer code.
 */
package com.pribelio.starmagic.tool;

import android.graphics.drawable.Drawable;

public class ListItem {
    public Drawable icon;
    public CharSequence title;
    public int code;
}
