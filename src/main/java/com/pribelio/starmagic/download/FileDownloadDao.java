/*
 * Stores download records for material packages in the SQLite table filedownlog and reads them
 * back as DownloadTask or MusicMaterial objects. Most methods get a connection from DbConnections,
 * run inside a transaction, mark it successful before ending it, and close the cursor and
 * connection in finally. A row is identified either by material_id or by its material_giphy
 * string; save writes a whole row, updateProgress rewrites only the progress columns of an
 * existing row, and the readers rebuild tasks from the same column order. Several readers also
 * clear the application-wide material id list, and getAllDownloadMap refills it. The
 * completed-item queries select only rows whose downstate is 3.
 */
package com.pribelio.starmagic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.tool.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * All public methods except getNextMaterialSort and getNextMaterialId are synchronized on this
 * instance, so two calls on the same DAO never interleave their transactions.
 */
public class FileDownloadDao extends BaseDownloadDao {
    public FileDownloadDao(Context context) {
        super(context);
    }

    /**
     * Rebuilds a DownloadTask from every row and keys it by material id, or by giphy id for
     * material type 12; returns null rather than an empty map when anything throws, so callers can
     * tell failure from an empty table.
     */
    public synchronized Hashtable<String, DownloadTask> getAllDownloadMap() {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        Hashtable<String, DownloadTask> result = new Hashtable<>();
        // The shared id list is emptied before the query so it ends up holding only ids seen in
        // this read; if the read fails part way, the list stays cleared or partly refilled while
        // the method returns null.
        VideoEditorApplication.getInstance().getMaterialIdList().clear();
        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();
            cursor = dbReader
                    .query("filedownlog", new String[]{
                            "downpath", "savepath", "icon", "savename",
                            "material_name", "material_id", "music_id",
                            "material_type", "material_vercode", "material_price",
                            "material_paper", "material_detail", "material_pub_time",
                            "material_is_new", "material_pic", "material_sort",
                            "filesize", "downlength", "downstate", "downstateheader",
                            "is_first_url", "log_id", "material_giphy"}, null, null, null, null, null, null);
            // The loop runs by count after moveToFirst, so an empty table skips the body and
            // returns an empty map.
            int cursorCount = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < cursorCount; i++) {
                DownloadTask dtemp = new DownloadTask();
                // 材料包下载地址
                dtemp.zipUrl = cursor.getString(0);
                dtemp.sFilePath = cursor.getString(1);
                dtemp.materialIcon = cursor.getString(2);
                dtemp.sFileName = cursor.getString(3);
                dtemp.materialName = cursor.getString(4);
                // material_id is stored as an integer and converted here, so 42 becomes "42", the
                // same string form used for map keys and for the id list.
                dtemp.materialID = "" + cursor.getInt(5);
                dtemp.musicID = cursor.getInt(6);
                dtemp.materialType = cursor.getInt(7);
                dtemp.materialVerCode = cursor.getInt(8);
                // Price is read as a double, while getDownloadedMaterialsByType reads the same
                // column as a float.
                dtemp.materialPrice = cursor.getDouble(9);
                dtemp.materialPaper = cursor.getString(10);
                dtemp.materialDetail = cursor.getString(11);
                dtemp.materialPubTime = cursor.getString(12);
                dtemp.materialIsNew = cursor.getInt(13);
                dtemp.materialPic = cursor.getString(14);
                dtemp.materialSort = cursor.getInt(15);
                // 文件总大小
                dtemp.fileSize = cursor.getInt(16);
                // 已下载文件长度
                dtemp.downloadLength = cursor.getInt(17);
                // 下载状态
                dtemp.state = cursor.getInt(18);

                dtemp.downloadstateHeader = cursor.getInt(19);
                dtemp.isFirstUrl = cursor.getInt(20);
                dtemp.logId = cursor.getString(21);
                // A failure reading the giphy column does not abort the whole read; the task falls
                // back to an empty giphy id.
                try {
                    dtemp.materialGiphyId = cursor.getString(22);
                } catch (Exception e) {
                    dtemp.materialGiphyId = "";
                    e.printStackTrace();
                }
                // Hashtable rejects null keys, so a null giphy id on a type 12 row would throw at
                // the put below and make the whole call return null; the empty string avoids that.
                if (dtemp.materialGiphyId == null) {
                    dtemp.materialGiphyId = "";
                }
                // States 0 and -1 are reported as 1 only in the returned task; the stored row
                // keeps its value. For example, a row with downstate -1 comes back with state 1.
                if (dtemp.state == 0 || dtemp.state == -1) {
                    dtemp.state = 1;
                }
                // Rows sharing a key overwrite each other, the later cursor row winning; for
                // instance two type 12 rows with empty giphy ids collapse into the single key "".
                result.put(dtemp.materialType != 12 ? dtemp.materialID : dtemp.materialGiphyId, dtemp);

                // The id list entry is chosen by materialCategory, which is not read from the row
                // here, so the value used is whatever a new DownloadTask holds; the contains check
                // keeps the list free of duplicates.
                if (!VideoEditorApplication.getInstance().getMaterialIdList().contains(dtemp.materialCategory == 0 ? dtemp.materialID : dtemp.materialGiphyId)) {
                    VideoEditorApplication.getInstance().getMaterialIdList().add(dtemp.materialCategory == 0 ? dtemp.materialID : dtemp.materialGiphyId);
                }
                cursor.moveToNext();

            }
            // Marking the transaction successful before ending it commits it; nothing is written
            // here, so this only closes the read transaction.
            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // A null return is the failure signal; the finally block still closes cursor and
            // connection before it reaches the caller.
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            if (dbReader != null) {
                dbReader.close();
            }
        }
        return result;
    }

    /**
     * Returns only rows with a non-empty giphy id and downstate 3, keyed by that giphy id, or null
     * if anything throws.
     */
    public synchronized Hashtable<String, DownloadTask> getCompletedGiphyMap() {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        Hashtable<String, DownloadTask> result = new Hashtable<>();
        // The shared id list is cleared here but never refilled by this method, so it is empty
        // after the call.
        VideoEditorApplication.getInstance().getMaterialIdList().clear();
        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();
            cursor = dbReader
                    .query("filedownlog", new String[]{
                            "downpath", "savepath", "icon", "savename",
                            "material_name", "material_id", "music_id",
                            "material_type", "material_vercode", "material_price",
                            "material_paper", "material_detail", "material_pub_time",
                            "material_is_new", "material_pic", "material_sort",
                            "filesize", "downlength", "downstate", "downstateheader",
                            "is_first_url", "log_id", "material_giphy"}, null, null, null, null, null, null);
            int cursorCount = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < cursorCount; i++) {
                // The giphy id is read first so the remaining columns are read only for rows that
                // pass both filters.
                String materialGiphyId = "";
                try {
                    materialGiphyId = cursor.getString(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (materialGiphyId == null) {
                    materialGiphyId = "";
                }
                if (!TextUtils.isEmpty(materialGiphyId)) {
                    int downstate = cursor.getInt(18);
                    if (downstate == 3) {
                        DownloadTask dtemp = new DownloadTask();
                        // 材料包下载地址
                        dtemp.zipUrl = cursor.getString(0);
                        dtemp.sFilePath = cursor.getString(1);
                        dtemp.materialIcon = cursor.getString(2);
                        dtemp.sFileName = cursor.getString(3);
                        dtemp.materialName = cursor.getString(4);
                        dtemp.materialID = "" + cursor.getInt(5);
                        dtemp.musicID = cursor.getInt(6);
                        dtemp.materialType = cursor.getInt(7);
                        dtemp.materialVerCode = cursor.getInt(8);
                        dtemp.materialPrice = cursor.getDouble(9);
                        dtemp.materialPaper = cursor.getString(10);
                        dtemp.materialDetail = cursor.getString(11);
                        dtemp.materialPubTime = cursor.getString(12);
                        dtemp.materialIsNew = cursor.getInt(13);
                        dtemp.materialPic = cursor.getString(14);
                        dtemp.materialSort = cursor.getInt(15);
                        // 文件总大小
                        dtemp.fileSize = cursor.getInt(16);
                        // 已下载文件长度
                        dtemp.downloadLength = cursor.getInt(17);
                        // 下载状态
                        dtemp.state = cursor.getInt(18);
                        dtemp.downloadstateHeader = cursor.getInt(19);
                        dtemp.isFirstUrl = cursor.getInt(20);
                        dtemp.logId = cursor.getString(21);
                        dtemp.materialGiphyId = materialGiphyId;
                        if (dtemp.state == 0 || dtemp.state == -1) {
                            dtemp.state = 1;
                        }
                        // Duplicate giphy ids overwrite earlier entries, so the last matching row
                        // in cursor order wins.
                        result.put(dtemp.materialGiphyId, dtemp);
                    }
                }
                cursor.moveToNext();
            }
            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            if (dbReader != null) {
                dbReader.close();
            }
        }
        return result;
    }

    /**
     * Writes every column of the task as one row, assigning a fresh material id first when
     * materialCategory is non-zero; any failure is printed and swallowed, so callers get no signal
     * that nothing was stored.
     */
    public synchronized void save(DownloadTask dt) {
        SQLiteDatabase dbWriter = null;
        try {
            dbWriter = DbConnections.getWritableDatabase();
            dbWriter.beginTransaction();
            // The new id is the current maximum for the type plus one, read on the same open
            // connection so getNextMaterialId leaves it open. For type 12 with no usable rows the
            // maximum is 1200000 and the new id is 1200001; with a maximum of 1200005 it becomes
            // 1200006. dt is changed in place, so the caller sees the assigned id.
            if(dt.materialCategory != 0) {
                int nextMaterialId = getNextMaterialId(dbWriter,dt.materialType) + 1;
                dt.materialID = "" + nextMaterialId;
            }
            ContentValues values = new ContentValues();
            values.put("downpath", dt.zipUrl);
            values.put("savepath", dt.sFilePath);
            values.put("icon", dt.materialIcon);
            values.put("savename", dt.sFileName);
            values.put("material_name", dt.materialName);
            // A non-numeric materialID makes parseInt throw, which skips the write entirely and
            // ends in the catch below.
            values.put("material_id", Integer.parseInt(dt.materialID));
            values.put("music_id", dt.musicID);
            values.put("material_type", dt.materialType);
            values.put("material_vercode", dt.materialVerCode);
            values.put("material_price", dt.materialPrice);
            values.put("material_paper", dt.materialPaper);
            values.put("material_detail", dt.materialDetail);
            values.put("material_pub_time", dt.materialPubTime);
            values.put("material_is_new", dt.materialIsNew);
            values.put("material_pic", dt.materialPic);
            values.put("material_sort", dt.materialSort);
            // item_list is written here but read back only by getDownloadedItemsByType, where it
            // becomes the description.
            values.put("item_list", dt.itemList);
            //文件大小
            values.put("filesize", dt.fileSize);
            //已下载的长度
            values.put("downlength", dt.downloadLength);
            values.put("downstate", dt.state);
            values.put("downstateheader", dt.downloadstateHeader);
            values.put("is_first_url", dt.isFirstUrl);
            values.put("log_id", dt.logId);
            // A null giphy id is stored as the empty string, and dt is changed in place;
            // updateProgress and deleteByGiphyId match on this column, so both need the same empty
            // string to find such a row.
            if (dt.materialGiphyId == null) {
                dt.materialGiphyId = "";
            }
            values.put("material_giphy", dt.materialGiphyId);
            // replace inserts the row, removing an existing row only where the table's unique
            // constraints conflict; the second argument is the null-column hack for an empty value
            // set, not a key.
            dbWriter.replace("filedownlog", "material_id", values);
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbWriter != null) {
                dbWriter.close();
            }
        }
    }

    /**
     * Updates only length, size, state, first-url flag, log id, sort and header state of a row
     * that must already exist; if no row matches, nothing is written and no row is inserted.
     */
    public synchronized void updateProgress(DownloadTask dt) {
        SQLiteDatabase dbWriter = null;
        try {
            dbWriter = DbConnections.getWritableDatabase();
            dbWriter.beginTransaction();
            // Normalizing here keeps the bound value equal to the empty string that save stores
            // for a missing giphy id.
            if (dt.materialGiphyId == null) {
                dt.materialGiphyId = "";
            }
            // materialCategory selects the key column: with category 0 and id "42" the statement
            // ends in "where material_id=?" bound to "42"; otherwise it matches material_giphy
            // against the task's giphy id.
            dbWriter
                    .execSQL(
                            "update filedownlog set downlength=?, filesize=?, downstate=?,is_first_url=?,log_id=?, material_sort=? ,downstateheader=? where "
                                    + (dt.materialCategory == 0 ? "material_id" : "material_giphy") + "=?",
                            new Object[]{dt.downloadLength, dt.fileSize,
                                    dt.state, dt.isFirstUrl, dt.logId, dt.materialSort,
                                    dt.downloadstateHeader,dt.materialCategory == 0 ? dt.materialID : dt.materialGiphyId});
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbWriter != null) {
                dbWriter.close();
            }
        }
    }

    /**
     * Loads the first row with this material id using a shorter column list, so price, paper,
     * detail, publish time, pic, sort and giphy id are not filled from the row; unlike the map
     * readers, states 0 and -1 are returned unchanged. Returns null when no row matches or on
     * error.
     */
    public synchronized DownloadTask getByMaterialId(int materialId) {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();
            cursor = dbReader.query(
                    "filedownlog",
                    new String[]{
                            "downpath", "savepath", "icon", "savename",
                            "material_name", "material_id", "music_id",
                            "material_type", "material_vercode",
                            "filesize", "downlength", "downstate",
                            "downstateheader", "is_first_url", "log_id"},
                    "material_id = ?",
                    new String[]{String.valueOf(materialId)}, null, null,
                    null, null);
            Logger.logError("FileDownLoadDB", "cursor.getCount()"
                    + cursor.getCount());
            // 若查不到数据则直接返回null
            if (cursor.getCount() == 0) {
                // The early return still closes the read transaction first; the finally block
                // closes the cursor and connection.
                dbReader.setTransactionSuccessful();
                dbReader.endTransaction();
                return null;
            }

            DownloadTask dtemp = new DownloadTask();
            // If several rows share the id, only the first one the cursor returns is used.
            cursor.moveToFirst();

            // 材料包下载地址
            dtemp.zipUrl = cursor.getString(0);
            dtemp.sFilePath = cursor.getString(1);
            dtemp.materialIcon = cursor.getString(2);
            dtemp.sFileName = cursor.getString(3);
            dtemp.materialName = cursor.getString(4);
            dtemp.materialID = "" + cursor.getInt(5);
            dtemp.musicID = cursor.getInt(6);
            dtemp.materialType = cursor.getInt(7);
            dtemp.materialVerCode = cursor.getInt(8);

            dtemp.fileSize = cursor.getInt(9);
            dtemp.downloadLength = cursor.getInt(10);
            dtemp.state = cursor.getInt(11);
            dtemp.downloadstateHeader = cursor.getInt(12);
            dtemp.isFirstUrl = cursor.getInt(13);
            dtemp.logId = cursor.getString(14);

            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
            return dtemp;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }

            if (dbReader != null) {
                dbReader.close();
            }
        }
        // Reached only after an exception, so errors and missing rows both look like null to the
        // caller.
        return null;
    }

    /**
     * Same lookup as getByMaterialId but matched on material_giphy, additionally filling the giphy
     * id and turning a null or unreadable value into the empty string.
     */
    public synchronized DownloadTask getByGiphyId(String materialGiphyId) {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();
            cursor = dbReader.query(
                    "filedownlog",
                    new String[]{
                            "downpath", "savepath", "icon", "savename",
                            "material_name", "material_id", "music_id",
                            "material_type", "material_vercode",
                            "filesize", "downlength", "downstate",
                            "downstateheader", "is_first_url", "log_id", "material_giphy"},
                    "material_giphy = ?", new String[]{materialGiphyId}, null, null,
                    null, null);
            Logger.logError("FileDownLoadDB", "cursor.getCount()"
                    + cursor.getCount());
            // 若查不到数据则直接返回null
            if (cursor.getCount() == 0) {
                cursor.close();
                dbReader.setTransactionSuccessful();
                dbReader.endTransaction();
                return null;
            }

            DownloadTask dtemp = new DownloadTask();
            cursor.moveToFirst();

            // 材料包下载地址
            dtemp.zipUrl = cursor.getString(0);
            dtemp.sFilePath = cursor.getString(1);
            dtemp.materialIcon = cursor.getString(2);
            dtemp.sFileName = cursor.getString(3);
            dtemp.materialName = cursor.getString(4);
            dtemp.materialID = "" + cursor.getInt(5);
            dtemp.musicID = cursor.getInt(6);
            dtemp.materialType = cursor.getInt(7);
            dtemp.materialVerCode = cursor.getInt(8);

            dtemp.fileSize = cursor.getInt(9);
            dtemp.downloadLength = cursor.getInt(10);
            dtemp.state = cursor.getInt(11);
            dtemp.downloadstateHeader = cursor.getInt(12);
            dtemp.isFirstUrl = cursor.getInt(13);
            dtemp.logId = cursor.getString(14);
            try {
                dtemp.materialGiphyId = cursor.getString(15);
            } catch (Exception e) {
                dtemp.materialGiphyId = "";
                e.printStackTrace();
            }
            if (dtemp.materialGiphyId == null) {
                dtemp.materialGiphyId = "";
            }
            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
            return dtemp;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }

            if (dbReader != null) {
                dbReader.close();
            }
        }
        return null;
    }

    /**
     * Deletes every row with this material id; any exception is discarded without logging, so a
     * failed delete is silent.
     */
    public synchronized void deleteByMaterialId(int materialId) {
        SQLiteDatabase dbWriter = null;
        try {
            dbWriter = DbConnections.getWritableDatabase();
            dbWriter.beginTransaction();
            dbWriter.execSQL("delete from filedownlog where material_id=?",
                    new Object[]{materialId});
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
        } catch (Exception ignore) {

        } finally {
            if (dbWriter != null) {
                dbWriter.close();
            }
        }
    }

    /**
     * Deletes every row whose giphy id equals the argument, with the same silent handling of
     * errors as deleteByMaterialId.
     */
    public synchronized void deleteByGiphyId(String giphyId) {
        SQLiteDatabase dbWriter = null;
        try {
            dbWriter = DbConnections.getWritableDatabase();
            dbWriter.beginTransaction();
            dbWriter.execSQL("delete from filedownlog where material_giphy=?",
                    new Object[]{giphyId});
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
        } catch (Exception ignore) {

        } finally {
            if (dbWriter != null) {
                dbWriter.close();
            }
        }
    }

    /**
     * Lists rows of one material type with downstate 3, highest material_sort first, packed into
     * MusicMaterial setters that do not match the columns: sort goes to play count, material id to
     * status, icon to genre, type to duration, version code to type, publish time to url, is-new
     * to count, paper to artist, detail to album and pic to file name. Callers must read the
     * fields under this mapping.
     */
    public synchronized List<MusicMaterial> getDownloadedMaterialsByType(int materialType) {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        List<MusicMaterial> list = new ArrayList<MusicMaterial>();
        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();

            cursor = dbReader
                    .query("filedownlog", new String[]{
                            "material_sort", "material_id", "music_id",
                            "icon", "material_name", "material_type",
                            "material_vercode", "material_price",
                            "material_pub_time", "material_is_new",
                            "material_paper", "material_detail",
                            "material_pic", "savepath"},
                            "material_type=? and downstate=? ",
                            new String[]{materialType + "", "3"},
                            null, null, "material_sort desc", null);
            int cursorCount = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < cursorCount; i++) {
                MusicMaterial musicMaterial = new MusicMaterial();
                musicMaterial.setPlayCount(cursor.getInt(0));
                // getStatus later returns this material id, which the thumbnail path below is
                // built from.
                musicMaterial.setStatus(cursor.getInt(1));
                musicMaterial.setMusicId(cursor.getInt(2));
                musicMaterial.setGenre(cursor.getString(3));
                musicMaterial.setName(cursor.getString(4));
                musicMaterial.setDuration(cursor.getInt(5));
                musicMaterial.setType(cursor.getInt(6));
                musicMaterial.setPrice(cursor.getFloat(7));
                musicMaterial.setUrl(cursor.getString(8));
                musicMaterial.setCount(cursor.getInt(9));
                musicMaterial.setArtist(cursor.getString(10));
                musicMaterial.setAlbum(cursor.getString(11));
                musicMaterial.setFileName(cursor.getString(12));
                String path;
                // Only types 4 and 7 get an audio path: savepath "/sdcard/x" and material id 42
                // give "/sdcard/x/42material/audio.mp3"; other types get an empty thumbnail.
                if (materialType == 4 || materialType == 7) {
                    path = cursor.getString(13);
                    path += File.separator + musicMaterial.getStatus() + "material" + File.separator + "audio.mp3";
                    musicMaterial.setThumbnail(path);
                } else {
                    musicMaterial.setThumbnail("");
                }
                list.add(musicMaterial);
                cursor.moveToNext();
            }
            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other readers, an error here is also passed to
            // DbConnections.handleDatabaseError before null is returned.
            DbConnections.handleDatabaseError(dbReader);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            if (dbReader != null) {
                dbReader.close();
            }
        }
        return list;
    }

    /**
     * Lists rows of one type with downstate 3, highest material_sort first, looking columns up by
     * name; the thumbnail is the material folder, e.g. "/sdcard/x/42material/", and item_list
     * becomes the description. On error it returns an empty list rather than null.
     */
    public synchronized List<MusicMaterial> getDownloadedItemsByType(
            int materialType) {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        List<MusicMaterial> list = new ArrayList<MusicMaterial>();

        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();
            cursor = dbReader
                    .query("filedownlog",
                            new String[]{"material_id", "music_id",
                                    "material_name", "icon",
                                    "material_type",
                                    "savepath", "item_list"},
                            "material_type=? and downstate=?",
                            new String[]{materialType + "", "3"},
                            null, null, "material_sort desc", null);
            int cursorCount = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < cursorCount; i++) {
                MusicMaterial musicMaterial = new MusicMaterial();

                musicMaterial.setStatus(cursor.getInt(cursor
                        .getColumnIndex("material_id")));
                musicMaterial.setMusicId(cursor.getInt(cursor
                        .getColumnIndex("music_id")));
                musicMaterial.setName(cursor.getString(cursor
                        .getColumnIndex("material_name")));
                musicMaterial.setGenre(cursor.getString(cursor
                        .getColumnIndex("icon")));
                musicMaterial.setDuration(cursor.getInt(cursor
                        .getColumnIndex("material_type")));
                musicMaterial.setThumbnail(cursor.getString(cursor
                        .getColumnIndex("savepath"))
                        + File.separator
                        + musicMaterial.getStatus()
                        + "material" + File.separator);
                musicMaterial.setDescription(cursor.getString(cursor
                        .getColumnIndex("item_list")));
                list.add(musicMaterial);
                cursor.moveToNext();
            }
            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing drops items already added before the failure, so the caller never gets a
            // partial list.
            list.clear();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            if (dbReader != null) {
                dbReader.close();
            }
        }
        return list;
    }

    /**
     * Same filter as getCompletedGiphyMap, but returns a list in cursor order that keeps duplicate
     * giphy ids; it also clears the shared id list without refilling it.
     */
    public synchronized List<DownloadTask> getCompletedGiphyMaterials() {
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        List<DownloadTask> list = new ArrayList<DownloadTask>();
        VideoEditorApplication.getInstance().getMaterialIdList().clear();
        try {
            dbReader = DbConnections.getReadableDatabase();
            dbReader.beginTransaction();
            cursor = dbReader
                    .query("filedownlog", new String[]{
                            "downpath", "savepath", "icon", "savename",
                            "material_name", "material_id", "music_id",
                            "material_type", "material_vercode", "material_price",
                            "material_paper", "material_detail", "material_pub_time",
                            "material_is_new", "material_pic", "material_sort",
                            "filesize", "downlength", "downstate", "downstateheader",
                            "is_first_url", "log_id", "material_giphy"}, null, null, null, null, null, null);
            int cursorCount = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < cursorCount; i++) {
                String materialGiphyId = "";
                try {
                    materialGiphyId = cursor.getString(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (materialGiphyId == null) {
                    materialGiphyId = "";
                }
                if (!TextUtils.isEmpty(materialGiphyId)) {
                    int downstate = cursor.getInt(18);
                    if (downstate == 3) {
                        DownloadTask dtemp = new DownloadTask();
                        // 材料包下载地址
                        dtemp.zipUrl = cursor.getString(0);
                        dtemp.sFilePath = cursor.getString(1);
                        dtemp.materialIcon = cursor.getString(2);
                        dtemp.sFileName = cursor.getString(3);
                        dtemp.materialName = cursor.getString(4);
                        dtemp.materialID = "" + cursor.getInt(5);
                        dtemp.musicID = cursor.getInt(6);
                        dtemp.materialType = cursor.getInt(7);
                        dtemp.materialVerCode = cursor.getInt(8);
                        dtemp.materialPrice = cursor.getDouble(9);
                        dtemp.materialPaper = cursor.getString(10);
                        dtemp.materialDetail = cursor.getString(11);
                        dtemp.materialPubTime = cursor.getString(12);
                        dtemp.materialIsNew = cursor.getInt(13);
                        dtemp.materialPic = cursor.getString(14);
                        dtemp.materialSort = cursor.getInt(15);
                        // 文件总大小
                        dtemp.fileSize = cursor.getInt(16);
                        // 已下载文件长度
                        dtemp.downloadLength = cursor.getInt(17);
                        // 下载状态
                        dtemp.state = cursor.getInt(18);
                        dtemp.downloadstateHeader = cursor.getInt(19);
                        dtemp.isFirstUrl = cursor.getInt(20);
                        dtemp.logId = cursor.getString(21);
                        dtemp.materialGiphyId = materialGiphyId;
                        if (dtemp.state == 0 || dtemp.state == -1) {
                            dtemp.state = 1;
                        }
                        list.add(dtemp);
                    }
                }
                cursor.moveToNext();
            }
            dbReader.setTransactionSuccessful();
            dbReader.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            if (dbReader != null) {
                dbReader.close();
            }
        }
        return list;
    }

    /**
     * Returns one more than the highest material_sort among rows of the type with downstate 3,
     * e.g. 6 when the maximum is 5; it opens its own connection with no transaction and returns 0
     * if the query throws.
     */
    public int getNextMaterialSort(int materialType) {
        int sort = 0;
        Cursor cursor = null;
        SQLiteDatabase dbReader = null;
        try {
            dbReader = DbConnections.getReadableDatabase();
            cursor = dbReader
                    .rawQuery(
                            "select max(material_sort) from filedownlog where material_type=? and downstate=?",
                            new String[]{materialType + "", "3"});
            cursor.moveToFirst();
            sort = cursor.getInt(0);
            sort++;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
            if (dbReader != null) {
                dbReader.close();
            }
        }
        return sort;
    }

    /**
     * Returns the highest material_id of the given type, without adding one; save adds it. A null
     * db makes the method open and close its own connection, while a connection passed in, such as
     * save's open transaction, is left open.
     */
    public int getNextMaterialId(SQLiteDatabase db, int materialType) {
        // only close the database if it was opened here
        boolean isClose = false;
        int materialId = 0;
        try {
            if (db == null) {
                isClose = true;
                db = DbConnections.getReadableDatabase();
            }
            // Ids equal to 2147483647, the int maximum, are left out so that adding one in save
            // cannot overflow.
            Cursor cursor = db
                    .rawQuery(
                            "select max(material_id) from filedownlog where material_type=? and material_id <2147483647",
                            new String[]{materialType + ""});
            cursor.moveToFirst();
            materialId = cursor.getInt(0);
            cursor.close();
            // Closing a caller's connection here would end save's transaction before its replace
            // runs.
            if (db != null && isClose) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Type 12 ids start from a floor: a result of 0 becomes 1200000, so save assigns 1200001;
        // any non-zero maximum is returned unchanged. If the query throws, the result stays 0, or
        // 1200000 for type 12.
        if (materialType == 12) {
            if (materialId == 0) {
                materialId = 1200000;
            }
        }
        return materialId;
    }
}
