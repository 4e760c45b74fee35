package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.MusicInfo;
import com.pribelio.starmagic.download.LocalFileManager;
import com.pribelio.starmagic.filter.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The music chooser, opened as the editor opens it (request 12, the project as an extra). */
@RunWith(RobolectricTestRunner.class)
public class MusicChooserTest {

    /**
     * Polls up to 200 times. Each pass advances the main looper 50 ms and sleeps 20 ms so
     * background work can post back. That gives about 10 s of looper time. The final assert fails
     * the test if the condition is never met.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** An MP3 of 30 s, as the player, the metadata reader and the track reader see it. */
    private static File track(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[2048]);
        // The player, the metadata reader and the extractor each keep their own table, so the same
        // 30000 ms track is registered in all three. The 2048 zero bytes only make the file exist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[16]);
        return file;
    }

    private static ActivityController<MusicActivityNew> chooser(MediaDatabase project) {
        // Request and result code are both 12; the first test expects 12 back as the result code.
        Intent open = new Intent().putExtra("REQUEST_CODE", 12).putExtra("RESULT_CODE", 12)
                .putExtra("serializableImgData", project);
        return Robolectric.buildActivity(MusicActivityNew.class, open).setup();
    }

    /** The page of a tab (0 music, 1 local, 2 history). */
    private static View page(MusicActivityNew chooser, int tab) throws Exception {
        // This is the tag a FragmentPagerAdapter gives a page: pager id plus position. Pages
        // attach after setup, so the lookup waits.
        final String tag = "android:switcher:" + R.id.music_viewpager + ":" + tab;
        waitFor(() -> chooser.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment page = chooser.getSupportFragmentManager().findFragmentByTag(tag);
        return page.getView();
    }

    /** The trim window of MusicSettingDialog, added over the chooser. */
    private static View trimWindow(Activity chooser) {
        // The trim window is added straight to the window manager, not shown as a dialog. It is
        // found by the range seek bar it holds.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(chooser.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.music_rangeseekbar) != null) {
                return view;
            }
        }
        throw new AssertionError("no trim window");
    }

    /** Trims the shown track to 5 s .. 20 s with the duration input and saves it. */
    private static void trimAndSave(Activity chooser) {
        View window = trimWindow(chooser);
        // The duration input takes seconds. "5" and "20" come back as 5000 and 20000 ms.
        window.findViewById(R.id.bt_duration_selection).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_edit)).setText("5");
        ((EditText) input.findViewById(R.id.dialog_edit_end)).setText("20");
        input.findViewById(R.id.bt_dialog_ok).performClick();
        // The first OK closes the input dialog; this one, in the trim window, saves and ends the
        // chooser.
        window.findViewById(R.id.bt_dialog_ok).performClick();
    }

    @Test
    public void aTrackTrimmedInTheChooserGoesBackWithItsRangeAndTheProject() throws Exception {
        // Only tracks in the preload folder show on the music tab.
        File sunny = track(new File(StoragePaths.getPreloadMusicDir()), "Sunny.mp3");
        MediaDatabase project = new MediaDatabase("", "");
        MusicActivityNew chooser = chooser(project).get();

        final ListView list = (ListView) page(chooser, 0).findViewById(R.id.choosevideo_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The music tab shows the name without its extension, unlike a picked file.
        assertEquals("Sunny", ((TextView) trimWindow(chooser).findViewById(R.id.tv_musicsetting_name)).getText().toString());
        trimAndSave(chooser);

        assertTrue(chooser.isFinishing());
        assertEquals(12, shadowOf(chooser).getResultCode());
        Intent back = shadowOf(chooser).getResultIntent();
        SoundEntity sound = (SoundEntity) back.getSerializableExtra("item");
        assertEquals(sunny.getPath(), sound.path);
        assertEquals(5000, sound.start_time);
        assertEquals(20000, sound.end_time);
        // Trimming changes start and end only; the duration stays the whole 30000 ms track.
        assertEquals(30000, sound.duration);
        assertFalse(back.getBooleanExtra("isVideosMuteFlag", false));
        assertTrue(back.getSerializableExtra("serializableImgData") instanceof MediaDatabase);
    }

    @Test
    public void aTrackPickedInAnotherAppOpensInTheTrimWindowWhenTheChooserIsBack() throws Exception {
        // Kept in the temp folder, so the music tab does not list it and it is reached only
        // through the picker.
        File song = track(new File(StoragePaths.getTempDir()), "Song.mp3");
        ActivityController<MusicActivityNew> controller = chooser(new MediaDatabase("", ""));
        MusicActivityNew chooser = controller.get();
        page(chooser, 0).findViewById(R.id.select_music_button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
        shadowOf(chooser).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // The trim window is looked for only after the chooser has paused and resumed.
        controller.pause().resume();
        // A picked file keeps its extension in the name.
        assertEquals("Song.mp3", ((TextView) trimWindow(chooser).findViewById(R.id.tv_musicsetting_name)).getText().toString());

        trimAndSave(chooser);
        assertEquals(song.getPath(), ((SoundEntity) shadowOf(chooser).getResultIntent().getSerializableExtra("item")).path);
    }

    @Test
    public void theHistoryTabListsTheTracksUsedBeforeWithoutTheBanner() throws Exception {
        MusicInfo used = new MusicInfo();
        used.path = "/music/used.mp3";
        used.name = "Used";
        used.last_time = 1;
        // Saved before the chooser is built, so the history page reads it on load.
        new LocalFileManager(RuntimeEnvironment.getApplication()).saveMusicInfo(used);
        MusicActivityNew chooser = chooser(new MediaDatabase("", "")).get();
        ((ViewPager) chooser.findViewById(R.id.music_viewpager)).setCurrentItem(2);

        View history = page(chooser, 2);
        final ListView list = (ListView) history.findViewById(R.id.choosevideo_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, history.findViewById(R.id.ll_music_top_banner).getVisibility());
        // The used track shows only on the history tab; the music tab stays empty.
        assertEquals(0, ((ListView) page(chooser, 0).findViewById(R.id.choosevideo_listview)).getAdapter().getCount());
    }

    @Test
    public void mutingTheClipsSoundOrClearingTheMusicGoesBackWithTheProject() throws Exception {
        MediaDatabase project = new MediaDatabase("", "");
        // One track in the project, so clearing must leave an empty sound list.
        project.addSoundEntity(SoundEntity.createSoundEntity("old", "/music/old.mp3", 0, 0, 10000, 10000, false, 50));
        MusicActivityNew mute = chooser(project).get();
        page(mute, 0).findViewById(R.id.mute_video_button).performClick();
        Intent muted = shadowOf(mute).getResultIntent();
        assertTrue(muted.getBooleanExtra("isVideosMuteFlag", false));
        assertTrue(muted.getBooleanExtra("isVideosMute", false));
        assertTrue(((MediaDatabase) muted.getSerializableExtra("serializableImgData")).isVideosMute);
        assertTrue(mute.isFinishing());

        // A fresh chooser on the same project object, since the first one has finished.
        MusicActivityNew clear = chooser(project).get();
        page(clear, 0).findViewById(R.id.ll_cancel_music).performClick();
        Intent cleared = shadowOf(clear).getResultIntent();
        // Clearing sends back no item.
        assertNull(cleared.getSerializableExtra("item"));
        assertEquals(0, ((MediaDatabase) cleared.getSerializableExtra("serializableImgData")).getSoundList().size());
        assertTrue(clear.isFinishing());
    }
}
