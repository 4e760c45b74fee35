package com.pribelio.starmagic.download;

import android.content.Context;

/**
 * The versions of the sound effect categories the user has seen (table sound_category).
 */
public class MusicCategoryListener extends MusicCategoryStore {

    public MusicCategoryListener(Context context) {
        // Same queries as for music categories, but on the sound_category table.
        super(context, "sound_category");
    }
}
