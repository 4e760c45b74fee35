package org.xvideo.videoeditor.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.draft.DraftBoxEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The drafts of My Studio. Each draft is a file in the app's "drafts" folder holding the
 * DraftBoxEntity with its project; a SQLite table lists them (name, time, picture, length)
 * newest first. The editor works on one current draft, which saveDraft creates when there is none.
 */
public class DraftManager {
    /** Set when the last draft read had clips whose files are gone; they were left out. */
    public static boolean isClipDel;

    /**
     * Written into each new draft as its versionCode.
     */
    private static final int VERSION_CODE = 1;
    private static final String TABLE = "draft";

    private final File dir;
    private final SQLiteOpenHelper helper;
    private DraftBoxEntity currentDraft;

    public DraftManager(Context context) {
        dir = new File(context.getFilesDir(), "drafts");
        // The 1 here is the schema version; raising it calls onUpgrade, which as written alters
        // nothing.
        helper = new SQLiteOpenHelper(context, "drafts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // filePath is the key, so storing a draft again replaces its row (see
                // updateDraft).
                db.execSQL("CREATE TABLE " + TABLE + " (filePath TEXT PRIMARY KEY, drafName TEXT, ordinalName TEXT,"
                        + " ordinal INTEGER, isShowName INTEGER, showTime INTEGER, showPicPath TEXT,"
                        + " drafDuration INTEGER, versionCode INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized DraftBoxEntity getCurrentDraft() {
        return currentDraft;
    }

    public synchronized void setCurrentDraft(DraftBoxEntity draft) {
        currentDraft = draft;
    }

    public synchronized void resetCurrentDraft() {
        currentDraft = null;
    }

    public void saveDraft(MediaDatabase project) {
        saveDraft(project, false);
    }

    /**
     * Writes the project into the current draft, or into a new one named "AutoDraft<n>" that
     * becomes current. A project without clips is not kept. With release the current draft is
     * let go afterwards (the editor is being left).
     */
    public synchronized void saveDraft(MediaDatabase project, boolean release) {
        // A project with no clips is neither written nor listed, and the current draft stays as it
        // was.
        if (project == null || project.getClipArray().isEmpty()) {
            return;
        }
        if (currentDraft == null) {
            dir.mkdirs();
            DraftBoxEntity draft = new DraftBoxEntity();
            long now = System.currentTimeMillis();
            // The file is named after the current time in ms, counting up until the name is free.
            // For example, when "1000.draft" exists, "1001.draft" is tried next.
            File file = new File(dir, now + ".draft");
            while (file.exists()) {
                file = new File(dir, ++now + ".draft");
            }
            draft.filePath = file.getAbsolutePath();
            // The name starts from the count plus one and steps past names in use. For example,
            // with AutoDraft1 and AutoDraft3 listed, 3 is taken, so the new draft is AutoDraft4.
            int n = getDraftCount() + 1;
            while (findDraftByName("AutoDraft" + n) != null) {
                n++;
            }
            draft.drafName = "AutoDraft" + n;
            draft.versionCode = VERSION_CODE;
            currentDraft = draft;
        }
        DraftBoxEntity draft = currentDraft;
        // showTime orders the list, so every save moves the draft to the top.
        draft.showTime = System.currentTimeMillis();
        draft.drafDuration = project.getTotalDuration();
        for (MediaClip clip : project.getClipArray()) {
            // The picture is the first clip that is not appended; if every clip is appended,
            // showPicPath keeps its previous value.
            if (!clip.isAppendClip) {
                draft.showPicPath = clip.path;
                break;
            }
        }
        // The project is serialized with the draft, so every object it reaches must be
        // Serializable.
        draft.previewProjectDatabase = project;
        // A failed write returns before the row update and before release, so the draft stays
        // current.
        try {
            writeFile(draft);
        } catch (IOException e) {
            return;
        }
        updateDraft(draft);
        if (release) {
            currentDraft = null;
        }
    }

    private static void writeFile(DraftBoxEntity draft) throws IOException {
        File file = new File(draft.filePath);
        // Writing to a ".tmp" file first and renaming it means an interrupted write leaves the
        // previous draft file whole.
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
        try {
            out.writeObject(draft);
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false, not by throwing, so the result is checked
        // here.
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }

    /** Stores the listed fields of a draft (not its project). */
    public synchronized boolean updateDraft(DraftBoxEntity draft) {
        ContentValues values = new ContentValues();
        values.put("filePath", draft.filePath);
        values.put("drafName", draft.drafName);
        values.put("ordinalName", draft.ordinalName);
        values.put("ordinal", draft.ordinal);
        values.put("isShowName", draft.isShowName);
        values.put("showTime", draft.showTime);
        values.put("showPicPath", draft.showPicPath);
        values.put("drafDuration", draft.drafDuration);
        values.put("versionCode", draft.versionCode);
        // Inserts a new row or replaces the one with the same filePath; false only when the insert
        // fails.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** count drafts from position offset, newest first, without their projects. */
    public synchronized List<DraftBoxEntity> queryDrafts(int offset, int count) {
        // SQLite reads "offset,count" as LIMIT offset, count. For example, 20,10 gives the 21st to
        // 30th newest drafts.
        return query(null, null, offset + "," + count);
    }

    public synchronized int getDraftCount() {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The draft listed under a name, or null. */
    public synchronized DraftBoxEntity findDraftByName(String name) {
        // Names are not unique in the table; when several match, the newest is returned.
        List<DraftBoxEntity> found = query("drafName = ?", new String[] { name }, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    private List<DraftBoxEntity> query(String selection, String[] args, String limit) {
        List<DraftBoxEntity> drafts = new ArrayList<DraftBoxEntity>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null,
                "showTime DESC", limit);
        try {
            // Only the listed columns come from the row; the project lives in the draft file and
            // is read through readDraft and getDraft.
            while (cursor.moveToNext()) {
                DraftBoxEntity draft = new DraftBoxEntity();
                draft.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                draft.drafName = cursor.getString(cursor.getColumnIndexOrThrow("drafName"));
                draft.ordinalName = cursor.getString(cursor.getColumnIndexOrThrow("ordinalName"));
                draft.ordinal = cursor.getInt(cursor.getColumnIndexOrThrow("ordinal"));
                draft.isShowName = cursor.getInt(cursor.getColumnIndexOrThrow("isShowName"));
                draft.showTime = cursor.getLong(cursor.getColumnIndexOrThrow("showTime"));
                draft.showPicPath = cursor.getString(cursor.getColumnIndexOrThrow("showPicPath"));
                draft.drafDuration = cursor.getInt(cursor.getColumnIndexOrThrow("drafDuration"));
                draft.versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("versionCode"));
                drafts.add(draft);
            }
        } finally {
            cursor.close();
        }
        return drafts;
    }

    /** The bytes of a draft file, or null when it cannot be read. */
    public byte[] readDraft(String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(filePath);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // A read into a non-empty buffer returns at least one byte or -1, so the loop ends
                // only at end of file.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The draft in the bytes of a draft file, with its project, or null. Clips whose files are
     * gone are left out, and isClipDel tells whether any were.
     */
    public DraftBoxEntity getDraft(byte[] data) {
        if (data == null) {
            return null;
        }
        DraftBoxEntity draft;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                draft = (DraftBoxEntity) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
        // isClipDel is static, shared by every instance, and reset only once the bytes hold a
        // draft.
        isClipDel = false;
        MediaDatabase project = draft.previewProjectDatabase;
        if (project != null) {
            ArrayList<MediaClip> clips = project.getClipArray();
            // Walking backwards means a removal does not shift clips not yet checked.
            for (int i = clips.size() - 1; i >= 0; i--) {
                MediaClip clip = clips.get(i);
                // Appended clips are kept even when their file is gone.
                if (!clip.isAppendClip && (clip.path == null || !new File(clip.path).exists())) {
                    clips.remove(i);
                    isClipDel = true;
                }
            }
            // After removals, index is renumbered so each clip's index matches its position.
            project.updateIndex();
        }
        return draft;
    }

    /** Removes a draft from the list and its file. */
    public synchronized boolean deleteDraft(DraftBoxEntity draft) {
        // Letting go of the current draft first means a later saveDraft makes a new file instead
        // of rewriting the deleted path.
        if (currentDraft != null && currentDraft.filePath.equals(draft.filePath)) {
            currentDraft = null;
        }
        // The result of the file delete is not checked; the return value tells only whether a row
        // was removed.
        new File(draft.filePath).delete();
        return helper.getWritableDatabase().delete(TABLE, "filePath = ?", new String[] { draft.filePath }) > 0;
    }

    public synchronized void deleteDrafts(List<DraftBoxEntity> drafts) {
        for (DraftBoxEntity draft : drafts) {
            deleteDraft(draft);
        }
    }

    /** Deletes the current draft, when there is one. */
    public synchronized void clearDraft() {
        if (currentDraft != null) {
            deleteDraft(currentDraft);
        }
    }
}
