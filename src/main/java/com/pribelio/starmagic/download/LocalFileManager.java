package com.pribelio.starmagic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pribelio.starmagic.clip.MusicInfo;

import java.util.ArrayList;

/**
 * The music the user has added to projects (table music_history, one row per file path), newest
 * first, for the music chooser's history tab.
 */
public class LocalFileManager {

    public LocalFileManager(Context context) {
    }

    /**
     * replace on the unique path means a path added again overwrites its row, and the new
     * last_time moves it to the front of the history.
     */
    public synchronized void saveMusicInfo(MusicInfo music) {
        // Each method takes its own reference and gives it back in finally, even after an
        // exception.
        SQLiteDatabase db = DbConnections.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("path", music.path);
            values.put("name", music.name);
            values.put("music_name", music.musicName);
            values.put("artist", music.artist);
            values.put("duration", music.duration);
            values.put("time", music.time);
            values.put("song_id", music.songId);
            values.put("album_id", music.albumId);
            values.put("last_time", music.last_time);
            db.replace("music_history", null, values);
        } catch (Exception e) {
            // Failures are only printed, and the caller isn't told the row wasn't saved.
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /** Up to count entries from the offset, most recently used first. */
    public synchronized ArrayList<MusicInfo> queryHistory(int offset, int count) {
        ArrayList<MusicInfo> list = new ArrayList<>();
        SQLiteDatabase db = DbConnections.getReadableDatabase();
        try (Cursor cursor = db.query("music_history",
                new String[]{"path", "name", "music_name", "artist", "duration", "time", "song_id", "album_id", "last_time"},
                null, null, null, null, "last_time desc", offset + "," + count)) {
            while (cursor.moveToNext()) {
                MusicInfo music = new MusicInfo();
                music.path = cursor.getString(0);
                music.name = cursor.getString(1);
                music.musicName = cursor.getString(2);
                music.artist = cursor.getString(3);
                music.duration = cursor.getInt(4);
                music.time = cursor.getString(5);
                music.songId = cursor.getLong(6);
                music.albumId = cursor.getLong(7);
                music.last_time = cursor.getLong(8);
                list.add(music);
            }
        } catch (Exception e) {
            // On an error, the rows read so far are still returned; the list is never null.
            e.printStackTrace();
        } finally {
            db.close();
        }
        return list;
    }

    public synchronized void deleteByPath(String path) {
        SQLiteDatabase db = DbConnections.getWritableDatabase();
        try {
            // A path with no row deletes nothing and raises no error.
            db.delete("music_history", "path=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }
}
