package org.xvideo.videoeditor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos of My Studio and their names, kept in SQLite, one row per file, newest first.
 */
public class RenameDao {
    private static final String TABLE = "studio_video";

    private final SQLiteOpenHelper helper;

    public RenameDao(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising the version leaves existing tables
        // unchanged.
        helper = new SQLiteOpenHelper(context, "studio_video.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // filePath is the primary key, so each file has at most one row.
                db.execSQL("CREATE TABLE " + TABLE + " (filePath TEXT PRIMARY KEY, videoName TEXT, newName TEXT,"
                        + " ordinal INTEGER, isShowName INTEGER, fileSize TEXT, videoDuration TEXT, showTime INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Stores a record, replacing the one of the same file. */
    public void insert(RenameRecord record) {
        ContentValues values = new ContentValues();
        values.put("filePath", record.filePath);
        values.put("videoName", record.videoName);
        values.put("newName", record.newName);
        values.put("ordinal", record.ordinal);
        values.put("isShowName", record.isShowName);
        values.put("fileSize", record.fileSize);
        values.put("videoDuration", record.videoDuration);
        values.put("showTime", record.showTime);
        // CONFLICT_REPLACE drops the old row of this filePath and writes this one whole. Fields
        // left null are stored as null.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(RenameRecord record) {
        helper.getWritableDatabase().delete(TABLE, "filePath = ?", new String[] { record.filePath });
    }

    public void deleteAll(List<RenameRecord> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction, so either all the deletes land or none do. An empty list commits
        // nothing.
        db.beginTransaction();
        try {
            for (RenameRecord record : records) {
                db.delete(TABLE, "filePath = ?", new String[] { record.filePath });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int getCount() {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // COUNT(*) gives one row even on an empty table. The fallback of 0 covers a cursor
            // with no rows.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** count records from position offset, newest first. */
    public List<RenameRecord> getPage(int offset, int count) {
        // SQLite reads the limit as "offset,count", so getPage(20, 10) returns the 21st to 30th
        // newest rows. Rows with equal showTime come in no set order.
        return query(null, null, "showTime DESC", offset + "," + count);
    }

    /** The record shown under a name, or null. */
    public RenameRecord findByName(String name) {
        // Several rows may share a newName. Only one of them comes back, in no set order.
        List<RenameRecord> found = query("newName = ?", new String[] { name }, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A null selection, order or limit leaves that clause out. The cursor is closed even when
     * getColumnIndexOrThrow throws.
     */
    private List<RenameRecord> query(String selection, String[] args, String orderBy, String limit) {
        List<RenameRecord> records = new ArrayList<RenameRecord>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                RenameRecord record = new RenameRecord();
                record.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                record.videoName = cursor.getString(cursor.getColumnIndexOrThrow("videoName"));
                record.newName = cursor.getString(cursor.getColumnIndexOrThrow("newName"));
                record.ordinal = cursor.getInt(cursor.getColumnIndexOrThrow("ordinal"));
                record.isShowName = cursor.getInt(cursor.getColumnIndexOrThrow("isShowName"));
                record.fileSize = cursor.getString(cursor.getColumnIndexOrThrow("fileSize"));
                record.videoDuration = cursor.getString(cursor.getColumnIndexOrThrow("videoDuration"));
                record.showTime = cursor.getLong(cursor.getColumnIndexOrThrow("showTime"));
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
