package com.pribelio.starmagic.download;

import android.content.Context;

/**
 * The versions of the FX categories the user has seen (table fx_category).
 */
public class CategoryListener extends MusicCategoryStore {

    public CategoryListener(Context context) {
        // Same queries as for music categories, but on the fx_category table.
        super(context, "fx_category");
    }
}
