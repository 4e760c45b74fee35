package com.pribelio.starmagic.tool;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one cell of a GridDialog.
 */
public class GridItemHolder {
    /**
     * The dialog that owns this cell; set once in the constructor.
     */
    final GridDialog host;
    public ImageView icon;
    public TextView name;

    public GridItemHolder(GridDialog host) {
        this.host = host;
    }
}
