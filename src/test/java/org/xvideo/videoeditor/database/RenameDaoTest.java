package org.xvideo.videoeditor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenameDaoTest {

    /**
     * Builds a record with just the file path, name and show time set.
     */
    private static RenameRecord record(String path, String name, long time) {
        RenameRecord record = new RenameRecord();
        record.filePath = path;
        record.newName = name;
        record.showTime = time;
        return record;
    }

    @Test
    public void aRenameIsRecordedAndFoundAgain() {
        RenameRecord renamed = record("/out/v1.mp4", "Holiday", 100);
        renamed.ordinal = 2;
        new RenameDao(RuntimeEnvironment.getApplication()).insert(renamed);

        // A fresh dao finds the row, so the record lives in the database rather than in the dao
        // object.
        RenameRecord found = new RenameDao(RuntimeEnvironment.getApplication()).findByName("Holiday");
        assertEquals("/out/v1.mp4", found.filePath);
        assertEquals(2, found.ordinal);
        assertNull(new RenameDao(RuntimeEnvironment.getApplication()).findByName("Other"));
    }

    @Test
    public void pagesAreNewestFirstAndOneRowPerFile() {
        RenameDao dao = new RenameDao(RuntimeEnvironment.getApplication());
        dao.insert(record("/out/a.mp4", "a", 1));
        dao.insert(record("/out/b.mp4", "b", 3));
        dao.insert(record("/out/c.mp4", "c", 2));
        // The second insert for a.mp4 must not add a row: the count of 3 below shows one row per
        // file.
        dao.insert(record("/out/a.mp4", "a2", 4));

        assertEquals(3, dao.getCount());
        // This page must hold b then c, in order of show time, newest first.
        List<RenameRecord> page = dao.getPage(1, 2);
        assertEquals("/out/b.mp4", page.get(0).filePath);
        assertEquals("/out/c.mp4", page.get(1).filePath);

        dao.delete(page.get(0));
        // These records carry only a path, so deletion matches on file path; the path with no row
        // is passed over without error, leaving only c.
        dao.deleteAll(Arrays.asList(record("/out/a.mp4", null, 0), record("/out/none.mp4", null, 0)));
        assertEquals(1, dao.getCount());
    }
}
