package com.pribelio.starmagic.download;

import android.content.Context;

/**
 * The music materials the user has already listened to in the store (table material_music_history).
 */
public class LocalMaterialStore extends MaterialDownloadStore {

    public LocalMaterialStore(Context context) {
        // Same lookups as the theme history, but on the music table.
        super(context, "material_music_history");
    }
}
