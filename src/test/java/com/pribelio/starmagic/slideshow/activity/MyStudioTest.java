package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.sticker.ShotsFragment;
import com.pribelio.starmagic.sticker.VideoDraftFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.xvideo.videoeditor.a.DraftManager;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** My Studio, opened from the home screen: its videos and drafts, a rename and a delete. */
@RunWith(RobolectricTestRunner.class)
public class MyStudioTest {
    /**
     * Holds the photos of each test and is removed after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Up to 200 passes of 50 ms looper time plus 20 ms sleep; fails if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static ListView list(MyStudioActivity studio, Class<? extends Fragment> page) throws Exception {
        // Both pages, videos and drafts, must be attached before either list is looked up.
        waitFor(() -> studio.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment f : studio.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                // Both pages use the same list id, so only the fragment class tells them apart.
                return (ListView) f.getView().findViewById(R.id.draftbox_listview);
            }
        }
        throw new AssertionError();
    }

    @Test
    public void aSavedDraftAndAnExportedVideoAreListedTheDraftRenamedAndTheVideoDeleted() throws Exception {
        File photo = folder.newFile("a.png");
        // A real 64×48 PNG, so the draft's clip is a readable image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        MediaDatabase project = new MediaDatabase("", "");
        project.addClip(photo.getPath(), "image/video", true);
        DraftManager drafts = VideoEditorApplication.getInstance().getDraftManager();
        drafts.saveDraft(project);
        drafts.resetCurrentDraft();
        File video = new File(StoragePaths.getRootPath(), "Trip.mp4");
        Files.write(video.toPath(), new byte[1024]);
        // This video gets a record; the second test's video has none and must be found by the
        // scan.
        VideoEditorApplication.getInstance().addExportedVideo(video.getPath(), false, 0);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_my_studio).performClick();
        // The studio is built from the intent the home button started, not a hand-made one.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MyStudioActivity.class.getName(), open.getComponent().getClassName());
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class, open).setup().get();

        // The videos come first, the drafts on the second page.
        final ListView videos = list(studio, VideoDraftFragment.class);
        // The adapter is null until the list loads, so it is checked before the count.
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1);
        final ListView draftList = list(studio, ShotsFragment.class);
        waitFor(() -> draftList.getAdapter() != null && draftList.getAdapter().getCount() == 1);

        // Delete the video: a long press selects it, the bar's delete asks, OK deletes.
        View videoRow = videos.getAdapter().getView(0, null, videos);
        // The listener is called directly with a row from the adapter, standing in for a long
        // press.
        videos.getOnItemLongClickListener().onItemLongClick(videos, videoRow, 0, 0);
        assertEquals(View.VISIBLE, studio.findViewById(R.id.ll_mystudio_edit_bar).getVisibility());
        assertEquals(studio.getString(R.string.mystudio_selected, 1),
                ((TextView) studio.findViewById(R.id.tv_mystudio_selected)).getText().toString());
        studio.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        // Runs what the delete posted before the file, list and bar are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertEquals(0, videos.getAdapter().getCount());
        assertEquals(0, VideoEditorApplication.getInstance().getRenameDao().getCount());
        assertEquals(View.GONE, studio.findViewById(R.id.ll_mystudio_edit_bar).getVisibility());

        // Rename the draft from its row's menu.
        ((ViewPager) studio.findViewById(R.id.mystudio_viewpager)).setCurrentItem(1);
        View draftRow = draftList.getAdapter().getView(0, null, draftList);
        draftRow.findViewById(R.id.rl_more_menu).performClick();
        // The private popupMenu field is read through reflection. The item is then fired directly,
        // without the popup being shown.
        Field menuField = ShotsFragment.class.getDeclaredField("popupMenu");
        menuField.setAccessible(true);
        ShotsFragment shots = null;
        for (Fragment f : studio.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShotsFragment) {
                shots = (ShotsFragment) f;
            }
        }
        ((PopupMenu) menuField.get(shots)).getMenu().performIdentifierAction(3, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edit)).setText("Holiday");
        rename.findViewById(R.id.bt_dialog_ok).performClick();
        // The rename lands asynchronously; wait until the draft manager finds the new name.
        waitFor(() -> drafts.findDraftByName("Holiday") != null);
        // A row rebuilt from the adapter must show the new title.
        assertEquals("Holiday", ((TextView) draftList.getAdapter().getView(0, null, draftList)
                .findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aVideoInTheOutputFolderWithoutARecordIsFoundByTheScanAndListed() throws Exception {
        File video = new File(StoragePaths.getRootPath(), "Found.mp4");
        Files.write(video.toPath(), new byte[1024]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The frame sits at 2000000 µs, 2 s, the middle of the 4 s video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 2000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_my_studio).performClick();
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView videos = list(studio, VideoDraftFragment.class);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1);
        // 4000 ms of metadata duration shows as "00:04".
        assertEquals("00:04", ((TextView) videos.getAdapter().getView(0, null, videos)
                .findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void cancelOnTheBarEndsTheDraftSelectionAndKeepsTheDraft() throws Exception {
        MediaDatabase project = new MediaDatabase("", "");
        File photo = folder.newFile("b.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        project.addClip(photo.getPath(), "image/video", true);
        VideoEditorApplication.getInstance().getDraftManager().saveDraft(project);
        VideoEditorApplication.getInstance().getDraftManager().resetCurrentDraft();

        // Request code 1 opens the studio on the drafts page, position 1.
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class,
                new Intent().putExtra("REQUEST_CODE", 1)).setup().get();
        assertEquals(1, ((ViewPager) studio.findViewById(R.id.mystudio_viewpager)).getCurrentItem());
        final ListView draftList = list(studio, ShotsFragment.class);
        waitFor(() -> draftList.getAdapter() != null && draftList.getAdapter().getCount() == 1);
        draftList.getOnItemLongClickListener().onItemLongClick(draftList,
                draftList.getAdapter().getView(0, null, draftList), 0, 0);
        assertEquals(View.VISIBLE, studio.findViewById(R.id.ll_mystudio_edit_bar).getVisibility());

        // Back while a selection is active ends the selection instead of finishing the activity.
        studio.onBackPressed();
        assertEquals(View.GONE, studio.findViewById(R.id.ll_mystudio_edit_bar).getVisibility());
        assertFalse(studio.isFinishing());
        assertEquals(1, VideoEditorApplication.getInstance().getDraftManager().getDraftCount());
    }
}
