/*
 * Creates and migrates the app's SQLite database, which holds download records, draft projects,
 * saved videos, likes and several history and category tables, and stores the schema version as an
 * integer in a separate file at dataPath. openDatabase opens or creates the database file under
 * the storage root. createAllTables builds a fresh schema, and upgradeTables runs numbered steps
 * for each version above the stored one. Both close the handle they were given and then write the
 * version number, so the caller must reopen before further use. The add-column helpers catch their
 * own errors, so a migration keeps going past a column that already exists.
 */
package com.pribelio.starmagic.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.FileUtil;

public class UserDatabaseHelper {
    /**
     * Holds the stored schema version that createAllTables and upgradeTables write. It sits beside
     * the database file but has a different extension from the file openDatabase opens.
     */
    public static final String dataPath = StoragePaths.getRootPath() + "VideoShowUserDB.dat";
    private Context context;
    /**
     * Each openDatabase call overwrites this with the newest handle, and earlier handles are not
     * closed here.
     */
    private SQLiteDatabase database;

    /**
     * Each call opens a new handle on the file under the storage root, creating the file if it is
     * absent. On any exception it prints the trace and returns null, so callers must check for
     * null.
     */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase result = null;
        try {
            this.database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getRootPath() + "VideoShowUserDB.db", null);
            return this.database;
        } catch (Exception exc) {
            exc.printStackTrace();
            return result;
        }
    }

    /**
     * Behaves exactly like openDatabase and opens a fresh handle on each call.
     */
    public SQLiteDatabase getDatabase() {
        return openDatabase();
    }

    /**
     * Also just openDatabase; openOrCreateDatabase already opens the file read-write.
     */
    public SQLiteDatabase getWritableDatabase() {
        return openDatabase();
    }

    public UserDatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns true only if sqlite_master has a row named tableName whose sql text contains
     * columnName as a LIKE substring. This is a text match on the CREATE statement, not a lookup
     * of declared columns. Query errors are logged and give false, and every path that obtained a
     * cursor closes it before returning.
     */
    public boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean exists;
        Throwable error;
        Cursor cursor = null;
        boolean defaultResult = false;
        try {
            // the table's CREATE statement is searched for the column name
            Cursor queryCursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            if (queryCursor != null) {
                try {
                    // A first row means a match was found; when there is no row, control falls
                    // through to the false result below.
                    if (queryCursor.moveToFirst()) {
                        exists = true;
                        if (queryCursor != null) {
                            if (queryCursor.isClosed()) {
                                return exists;
                            }
                            queryCursor.close();
                            return exists;
                        }
                        cursor = queryCursor;
                    }
                } catch (Exception e) {
                    cursor = queryCursor;
                    e.printStackTrace();
                    String tag = "VideoShowDBOpenHelper";
                    Logger.logError(tag, "checkColumnExists..." + e.getMessage());
                    if (cursor == null) {
                        return false;
                    }
                    if (cursor.isClosed()) {
                        return false;
                    }
                    cursor.close();
                    return false;
                } catch (Throwable throwable) {
                    error = throwable;
                    cursor = queryCursor;
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        throw throwable;
                    }
                    throw throwable;
                }
            }
            // Reached when the query returned null or matched no row.
            exists = defaultResult;
            if (queryCursor != null) {
                if (queryCursor.isClosed()) {
                    return exists;
                }
                queryCursor.close();
                return exists;
            }
            cursor = queryCursor;
            return exists;
        } catch (Exception e) {
            e.printStackTrace();
            String tag = "VideoShowDBOpenHelper";
            Logger.logError(tag, "checkColumnExists..." + e.getMessage());
            if (cursor == null) {
                return false;
            }
            if (cursor.isClosed()) {
                return false;
            }
            cursor.close();
            return false;
        }
    }

    /**
     * Builds the full latest schema in one pass, and a null db does nothing and writes no version.
     * The CREATE statements already include the columns that upgrade steps add by ALTER, so
     * version 15 is recorded directly; that matches the last step in upgradeTables. The db is
     * closed here and cannot be used afterwards.
     */
    public void createAllTables(SQLiteDatabase db) {
        if (db != null) {
            createFiledownlogTable(db);
            createDrafboxPrjTable(db);
            // The statement text for these tables comes from SettingsUtil, keyed by table name.
            db.execSQL(SettingsUtil.getCreateTableSql("music_history"));
            db.execSQL(SettingsUtil.getCreateTableSql("music_category"));
            db.execSQL(SettingsUtil.getCreateTableSql("sound_category"));
            db.execSQL(SettingsUtil.getCreateTableSql("sounds_history"));
            db.execSQL(SettingsUtil.getCreateTableSql("material_music_history"));
            db.execSQL(SettingsUtil.getCreateTableSql("fx_category"));
            db.execSQL(SettingsUtil.getCreateTableSql("fx_history"));
            db.execSQL(SettingsUtil.getCreateTableSql("material_theme_history"));
            db.execSQL(SettingsUtil.getCreateTableSql("material_text_style_history"));
            createUserlikeTable(db);
            createMyvideoPrjTable(db);
            db.close();
            FileUtil.writeInt(dataPath, 15);
        }
    }

    /**
     * Runs each step whose threshold is above oldVersion, in ascending order. For example, a db at
     * version 12 gets the theme and text style tables (below 13), the ordinal columns (below 14)
     * and material_giphy (below 15). The steps test only oldVersion, so every later step runs
     * regardless of newVersion. If oldVersion is not below newVersion, nothing runs, the db stays
     * open and no version is written.
     */
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            return;
        }
        // each step applies the schema changes introduced after oldVersion
        if (oldVersion < newVersion) {
            // Version 0 or below is the only case that creates filedownlog here, and the below-1
            // step then runs as well.
            if (oldVersion <= 0) {
                // Each step catches its own failure, so one failed statement does not stop the
                // steps after it.
                try {
                    createFiledownlogTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 1) {
                try {
                    createDrafboxPrjTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 2) {
                try {
                    db.execSQL(SettingsUtil.getCreateTableSql("music_history"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 3) {
                // This helper and the other column helpers catch their own errors, so no try is
                // needed here.
                addLogIdColumn(db);
            }
            if (oldVersion < 4) {
                try {
                    db.execSQL(SettingsUtil.getCreateTableSql("music_category"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 5) {
                addMusicIdColumn(db);
            }
            if (oldVersion < 6) {
                try {
                    createUserlikeTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                try {
                    db.execSQL(SettingsUtil.getCreateTableSql("sound_category"));
                    db.execSQL(SettingsUtil.getCreateTableSql("sounds_history"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 8) {
                addDrafNameColumn(db);
            }
            if (oldVersion < 9) {
                try {
                    db.execSQL(SettingsUtil.getCreateTableSql("material_music_history"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 10) {
                try {
                    // addShowColumns catches internally, so createMyvideoPrjTable still runs if
                    // one of its ALTERs fails.
                    addShowColumns(db);
                    createMyvideoPrjTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 11) {
                try {
                    db.execSQL(SettingsUtil.getCreateTableSql("fx_category"));
                    db.execSQL(SettingsUtil.getCreateTableSql("fx_history"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 12) {
                addVideoColumns(db);
            }
            if (oldVersion < 13) {
                try {
                    db.execSQL(SettingsUtil.getCreateTableSql("material_theme_history"));
                    db.execSQL(SettingsUtil.getCreateTableSql("material_text_style_history"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 14) {
                addOrdinalColumns(db);
            }
            if (oldVersion < 15) {
                addMaterialGiphyColumn(db);
            }
            // newVersion is recorded even when some steps failed, because every failure above was
            // caught and printed.
            db.close();
            FileUtil.writeInt(dataPath, newVersion);
        }
    }

    /**
     * The ALTER throws if log_id already exists, as it does in a table made by
     * createFiledownlogTable, and that error is printed and ignored.
     */
    public void addLogIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table filedownlog add log_id varchar(50) default ''");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addMusicIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table filedownlog add music_id integer default '0'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * material_giphy is also in the filedownlog CREATE statement, so this ALTER only adds it to
     * tables created before that column existed.
     */
    public void addMaterialGiphyColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table filedownlog add material_giphy VARCHAR(256) default ''");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addDrafNameColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table drafbox_prj add draf_name VARCHAR(256) default ''");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ALTERs share one try, so if the first fails the second is skipped.
     */
    public void addShowColumns(SQLiteDatabase db) {
        try {
            db.execSQL("alter table drafbox_prj add show_duration INTEGER default '0'");
            db.execSQL("alter table drafbox_prj add is_show_name INTEGER default '0'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As in addShowColumns, a failure of the first ALTER skips the second.
     */
    public void addOrdinalColumns(SQLiteDatabase db) {
        try {
            db.execSQL("alter table drafbox_prj add ordinal INTEGER default '0'");
            db.execSQL("alter table drafbox_prj add ordinal_name VARCHAR(256) default ''");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IF NOT EXISTS makes this a no-op on an existing table, so an older table gets its later
     * columns only from the ALTER helpers.
     */
    public void createFiledownlogTable(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (material_id INTEGER PRIMARY KEY not null, music_id INTEGER,downpath VARCHAR(256), savepath VARCHAR(256), log_id VARCHAR(50), icon VARCHAR(256),savename VARCHAR(256), material_name VARCHAR(256), material_type INTEGER,material_vercode INTEGER,material_price DOUBLE,material_paper VARCHAR(256),material_detail VARCHAR(2000),material_pub_time VARCHAR(100),material_is_new INTEGER,material_pic VARCHAR(256),material_sort INTEGER,item_list VARCHAR(3000),is_first_url INTEGER,filesize INTEGER, downlength INTEGER, material_giphy VARCHAR(256) default '', downstate INTEGER,downstateheader INTEGER)");
        }
    }

    public void createDrafboxPrjTable(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS drafbox_prj (draf_id INTEGER primary key autoincrement, file_path VARCHAR(256), draf_name VARCHAR(256), editor_time BIGINT(30),show_pic_path VARCHAR(256), show_time BIGINT(30), show_duration INTEGER, is_show_name INTEGER, ordinal INTEGER,ordinal_name VARCHAR(256))");
            // The index on show_time also uses IF NOT EXISTS, so repeated calls change nothing.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_drafboxprj_showtime on drafbox_prj (show_time)");
        }
    }

    public void createMyvideoPrjTable(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS myvideo_prj (video_id INTEGER primary key autoincrement, file_path VARCHAR(256), file_size VARCHAR(256), video_name VARCHAR(256), show_time BIGINT(30),video_duration VARCHAR(256), is_show_name INTEGER, video_new_name VARCHAR(50), video_ordinal INTEGER) ");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_myvideo_prj_showtime on myvideo_prj (show_time)");
        }
    }

    /**
     * A failure adding video_new_name also skips video_ordinal, since both share one try.
     */
    public void addVideoColumns(SQLiteDatabase db) {
        try {
            db.execSQL("alter table myvideo_prj add video_new_name VARCHAR(20) default ''");
            db.execSQL("alter table myvideo_prj add video_ordinal INTEGER default '0'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createUserlikeTable(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS userlike (video_id INTEGER primary key not null, youtube_video_id VARCHAR(100),user_id INTEGER,like_time BIGINT(30))");
        }
    }

    /**
     * endTransaction throws when no transaction is active, so its error is ignored and close still
     * runs; any other failure is printed. The method holds this helper's monitor while it closes.
     */
    protected synchronized void closeQuietly(SQLiteDatabase mDb, Cursor mCur) {
        try {
            if (mDb != null) {
                try {
                    mDb.endTransaction();
                } catch (Exception e) {
                }
                mDb.close();
            }
            if (mCur != null) {
                mCur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
