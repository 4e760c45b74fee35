package com.pribelio.starmagic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;

/**
 * The themes the user has already looked at in the store (table material_theme_history), so they
 * lose their "new" badge; text styles and music keep theirs the same way in their own tables.
 */
public class MaterialDownloadStore {

    /**
     * Set once per instance by the constructor; every query goes to this table.
     */
    private final String table;

    public MaterialDownloadStore(Context context) {
        this(context, "material_theme_history");
    }

    protected MaterialDownloadStore(Context context, String table) {
        this.table = table;
    }

    /** The record of a material seen before (id, name, type, version), or null. */
    public synchronized DownloadTask find(int materialId) {
        SQLiteDatabase db = DbConnections.getReadableDatabase();
        try (Cursor cursor = db.query(table, new String[]{"material_id", "material_name", "material_type", "material_vercode"},
                "material_id=?", new String[]{String.valueOf(materialId)}, null, null, null)) {
            // No row means the material was never seen.
            if (!cursor.moveToFirst()) {
                return null;
            }
            DownloadTask record = new DownloadTask();
            // Stored as an int but handed out as a String id.
            record.materialID = String.valueOf(cursor.getInt(0));
            record.materialName = cursor.getString(1);
            record.materialType = cursor.getInt(2);
            record.materialVerCode = cursor.getInt(3);
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            // Errors also give null, so callers can't tell a failed query from a material that was
            // never seen.
            return null;
        } finally {
            // The try-with-resources closes the cursor first, then finally gives back the handle,
            // on every path.
            db.close();
        }
    }

    /** Records the material (id = status, type = duration, version = type) as seen. */
    public synchronized void updateMaterial(MusicMaterial material) {
        SQLiteDatabase db = DbConnections.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("material_id", material.getStatus());
            values.put("material_name", material.getName());
            values.put("material_type", material.getDuration());
            values.put("material_vercode", material.getType());
            // Wall-clock time in ms at which the material was marked as seen.
            values.put("save_time", System.currentTimeMillis());
            db.replace(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }
}
