package com.pribelio.starmagic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribelio.starmagic.model.ResourceItem;

/**
 * The versions of the music categories the user has seen (table music_category), so a category
 * whose version on the server is newer can be marked; the FX and sound categories keep theirs the
 * same way in their own tables.
 */
public class MusicCategoryStore {

    private final String table;

    public MusicCategoryStore(Context context) {
        this(context, "music_category");
    }

    protected MusicCategoryStore(Context context, String table) {
        this.table = table;
    }

    /** The version last seen of a category, 0 when it was never seen. */
    public synchronized int queryVersion(int categoryId) {
        SQLiteDatabase db = DbConnections.getReadableDatabase();
        try (Cursor cursor = db.query(table, new String[]{"category_vercode"}, "category_id=?",
                new String[]{String.valueOf(categoryId)}, null, null, null)) {
            // Only the first row is read. A missing category and an error both give 0, so any
            // server version above 0 counts as newer.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            db.close();
        }
    }

    /** Records the category's current version (its width) as seen. */
    public synchronized void saveVersion(ResourceItem category) {
        SQLiteDatabase db = DbConnections.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("category_id", category.getItemId());
            // The category_name column is filled from getThumbnail.
            values.put("category_name", category.getThumbnail());
            values.put("category_vercode", category.getWidth());
            // Wall-clock time in ms of the save; a repeat save of the same category replaces its
            // row when category_id is the key.
            values.put("save_time", System.currentTimeMillis());
            db.replace(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }
}
