package org.xvideo.videoeditor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.draft.DraftBoxEntity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DraftManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DraftManager drafts;
    private MediaDatabase project;

    @Before
    public void setUp() throws IOException {
        drafts = new DraftManager(RuntimeEnvironment.getApplication());
        project = new MediaDatabase(folder.getRoot().getPath(), "temp");
        // Two photos at the default 2000 ms each give the 4000 ms draft length checked below.
        project.addClip(image("a.png"), "image/video", true);
        project.addClip(image("b.png"), "image/video", true);
    }

    private String image(String name) throws IOException {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    @Test
    public void aSavedDraftLoadsBackWithTheSameClips() {
        drafts.saveDraft(project);

        List<DraftBoxEntity> listed = drafts.queryDrafts(0, 10);
        assertEquals(1, listed.size());
        assertEquals(4000, listed.get(0).drafDuration);
        // Listing does not load the project; only readDraft followed by getDraft does.
        assertNull(listed.get(0).getMediaDatabase());

        DraftBoxEntity loaded = drafts.getDraft(drafts.readDraft(listed.get(0).filePath));
        MediaDatabase copy = loaded.getMediaDatabase();
        assertEquals(2, copy.getClipArray().size());
        assertEquals(project.getClip(0).path, copy.getClip(0).path);
        assertEquals(project.getClip(1).path, copy.getClip(1).path);
        // isClipDel is static and stays false when every clip file still exists.
        assertFalse(DraftManager.isClipDel);
    }

    @Test
    public void savingAgainUpdatesTheCurrentDraftUntilItIsReset() {
        drafts.saveDraft(project);
        String name = drafts.getCurrentDraft().drafName;
        project.getClipArray().remove(1);
        // Saving with true overwrites the current draft and then clears it, so the count stays 1.
        drafts.saveDraft(project, true);
        assertEquals(1, drafts.getDraftCount());
        assertNull(drafts.getCurrentDraft());
        // With one clip left, the stored length drops to 2000 ms.
        assertEquals(2000, drafts.findDraftByName(name).drafDuration);

        // With no current draft, a save adds a second draft.
        drafts.saveDraft(project);
        assertEquals(2, drafts.getDraftCount());
        // A project without clips is not stored, so the count stays at 2.
        drafts.saveDraft(new MediaDatabase("", ""));
        assertEquals(2, drafts.getDraftCount());
    }

    @Test
    public void clipsWhoseFilesAreGoneAreLeftOutOfALoadedDraft() {
        drafts.saveDraft(project);
        new File(project.getClip(0).path).delete();

        DraftBoxEntity loaded = drafts.getDraft(drafts.readDraft(drafts.getCurrentDraft().filePath));
        assertEquals(1, loaded.getMediaDatabase().getClipArray().size());
        // The load drops the clip whose file is gone and sets the static isClipDel flag.
        assertTrue(DraftManager.isClipDel);
        // A path with no draft file gives a null draft.
        assertNull(drafts.getDraft(drafts.readDraft("/no/such.draft")));
    }

    @Test
    public void deletingADraftRemovesItsRowAndFile() {
        drafts.saveDraft(project);
        DraftBoxEntity draft = drafts.getCurrentDraft();
        // clearDraft removes the current draft's row and file and unsets it.
        drafts.clearDraft();
        assertEquals(0, drafts.getDraftCount());
        assertFalse(new File(draft.filePath).exists());
        assertNull(drafts.getCurrentDraft());
    }
}
