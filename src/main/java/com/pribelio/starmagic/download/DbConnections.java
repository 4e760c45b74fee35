package com.pribelio.starmagic.download;

import android.database.sqlite.SQLiteDatabase;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Hands out the one open handle on the user database (UserDatabaseHelper's file), opened on first
 * use: the tables are created when the database has none, or upgraded when the version file says
 * an older version. Each caller closes what it got; that only gives back its reference, so the
 * handle stays open for the other threads. It is opened again when the storage root has moved.
 */
public class DbConnections {

    private static final int VERSION = 15;
    private static SQLiteDatabase database;

    public static SQLiteDatabase getReadableDatabase() {
        // Reads get the same writable handle; there is no separate read-only handle.
        return getWritableDatabase();
    }

    public static synchronized SQLiteDatabase getWritableDatabase() {
        // Reopens when there is no handle, when it was closed, or when its file lies outside the
        // current storage root.
        if (database == null || !database.isOpen() || !database.getPath().startsWith(StoragePaths.getRootPath())) {
            UserDatabaseHelper helper = new UserDatabaseHelper(VideoEditorApplication.getInstance());
            SQLiteDatabase db = helper.openDatabase();
            // If filedownlog has no material_id column, the database counts as new and every table
            // is created.
            if (!helper.columnExists(db, "filedownlog", "material_id")) {
                helper.createAllTables(db);
            } else if (readVersion() < VERSION) {
                helper.upgradeTables(db, readVersion(), VERSION);
            }
            // Creating and upgrading close the handle they were given.
            database = db.isOpen() ? db : helper.openDatabase();
        }
        // Without this extra reference, the first caller's close would shut the shared handle for
        // every thread.
        database.acquireReference();
        return database;
    }

    /** Ends the transaction a failed query left open, so the handle can be given back. */
    public static void handleDatabaseError(SQLiteDatabase db) {
        if (db != null && db.isOpen() && db.inTransaction()) {
            db.endTransaction();
        }
    }

    private static int readVersion() {
        // Any read failure, a missing version file included, counts as version 0.
        try (DataInputStream in = new DataInputStream(new FileInputStream(UserDatabaseHelper.dataPath))) {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }
}
