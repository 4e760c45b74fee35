package com.pribelio.starmagic.util.superlistviewandgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * A SuperListview whose list is a grid under the pull-to-refresh header; android:numColumns on
 * this view sets its columns.
 */
public class SuperHeaderGridview extends SuperListview {
    public SuperHeaderGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AbsListView createList(Context context, AttributeSet attrs) {
        // Called from the SuperListview constructor, before this class's fields are set, so it
        // uses only its arguments.
        GridView grid = new GridView(context);
        if (attrs != null) {
            // Reads android:numColumns from this view's own XML attributes; when the attribute is
            // absent, one column.
            grid.setNumColumns(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "numColumns", 1));
        }
        return grid;
    }
}
