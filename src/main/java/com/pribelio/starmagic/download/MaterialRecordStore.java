package com.pribelio.starmagic.download;

import android.content.Context;

/**
 * The text styles the user has already looked at in the store (table material_text_style_history).
 */
public class MaterialRecordStore extends MaterialDownloadStore {

    public MaterialRecordStore(Context context) {
        // Same lookups as the theme history, but on the text style table.
        super(context, "material_text_style_history");
    }
}
