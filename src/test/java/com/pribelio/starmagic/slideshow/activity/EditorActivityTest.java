package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
import org.xvideo.videoeditor.a.DraftManager;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;
import org.xvideo.videoeditor.draft.DraftBoxEntity;

import hl.productor.fxlib.HLRenderThread;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The editor as the clip picker opens it: preview, lists, settings and the draft. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The music players the sound services open. */
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * Binds this service's intent to the binder of a really created service, so the editor's
     * bindService connects.
     */
    private static void serve(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve(AudioClipService.class);
        serve(VoiceClipService.class);
        serve(FxSoundService.class);
        // Every MediaPlayer created from here on is recorded, so a test can read the first player
        // that was opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopRendering() {
        // Stops the render thread after each test, so it does not run on into the next one.
        HLRenderThread.stopRender();
    }

    /** Three upright photos picked, as EditorChooseActivityTab hands them to the editor. */
    private Intent picked() throws Exception {
        MediaDatabase project = new MediaDatabase(folder.newFolder().getPath(), folder.newFolder().getPath());
        for (String name : new String[]{"a.png", "b.jpg", "c.png"}) {
            File file = folder.newFile(name);
            // The images are upright, 480 by 640. Only the name ending in "jpg" is written as
            // JPEG.
            ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), name.endsWith("jpg") ? "jpg" : "png", file);
            // The test expects addClip to return 0 for every picture.
            assertEquals(0, project.addClip(file.getPath(), "image/video", true));
        }
        return new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("serializableImgData", project)
                .putExtra("load_type", "image/video")
                .putExtra("is_from_editor_choose", true)
                .putExtra("isone_clip", "false")
                .putExtra("apply_new_theme_id", 0);
    }

    /** The surfaces handed out, kept as the window keeps them. */
    static final List<Surface> surfaces = new ArrayList<Surface>();

    /** Opens the editor and gives it focus, as the window does. */
    private static ActivityController<EditorActivity> open(Intent intent) {
        return focus(Robolectric.buildActivity(EditorActivity.class, intent).setup());
    }

    /** The window gives the editor focus, and its preview (made afresh on a size change) a surface. */
    private static ActivityController<EditorActivity> focus(ActivityController<EditorActivity> controller) {
        controller.windowFocusChanged(true);
        SurfaceView preview = (SurfaceView) ((ViewGroup) controller.get().findViewById(R.id.rl_fx_openglview)).getChildAt(0);
        // A real Surface backed by a SurfaceTexture, so the preview has something to draw into.
        Surface surface = new Surface(new SurfaceTexture(0));
        surfaces.add(surface);
        // The proxy answers only getSurface and returns null for everything else. A call to any
        // method with a primitive return type would throw a NullPointerException.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : null);
        // These are the callbacks the preview registered on its fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Gives the render thread 300 ms to start on the new surface.
        run(300);
        return controller;
    }

    /** The editor comes back from the screen it asked, with that screen's result. */
    private static void back(ActivityController<EditorActivity> controller, ShadowActivity.IntentForResult asked, Activity screen) {
        assertTrue(screen.isFinishing());
        // The order follows Android's: restart, then the result, then resume with new focus and a
        // new surface.
        controller.restart();
        shadowOf(controller.get()).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        focus(controller.resume());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Waits at most 100 × 40 ms = 4 s, then fails if the condition still does not hold.
        for (int i = 0; i < 100 && !done.call(); i++) {
            run(40);
        }
        assertTrue(done.call());
    }

    /** Lets the render thread and the screen run for ms. */
    private static void run(long ms) {
        // Real sleep and main looper time advance together in 20 ms steps, so the render thread
        // and the screen keep pace. Partial steps round up: run(30) runs 40 ms.
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Drags the seek bar from its start to part of its width. */
    private static void drag(EditorActivity editor, float part) {
        View bar = editor.findViewById(R.id.editor_seekbar);
        // ACTION_DOWN lands at x = 0. MOVE and UP land at this fraction of the bar's width, at y =
        // 5.
        float x = bar.getWidth() * part;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : x, 5, 0));
        }
        run(300);
    }

    private static String text(EditorActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void theEditorPlaysPausesAndSeeksThePickedPhotosWithTheirMusic() throws Exception {
        Intent intent = picked();
        MediaDatabase project = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
        // Registers the track as 60 s long, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        project.addSoundEntity(SoundEntity.createSoundEntity("song", "/music/song.mp3", 0, 0, 60000, 60000, true, 50));
        intent.putExtra("serializableImgData", project);

        EditorActivity editor = open(intent).get();
        // The first player created is the music's.
        MediaPlayer music = players.get(0);
        // It opens on the first photo and plays: the total time is the three photos', the music plays along.
        assertEquals("00:06", text(editor, R.id.tx_bar_2));
        run(1500);
        assertNotEquals("00:00", text(editor, R.id.tx_bar_1));
        assertTrue(music.isPlaying());
        // These are the three services served in setUp.
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(View.GONE, editor.findViewById(R.id.bt_video_play).getVisibility());

        // A tap on the preview pauses picture and music.
        editor.findViewById(R.id.fm_editor).performClick();
        run(100);
        String paused = text(editor, R.id.tx_bar_1);
        // Recorded so the test can check that the music does not advance while paused.
        int pausedAt = music.getCurrentPosition();
        run(1000);
        assertEquals(paused, text(editor, R.id.tx_bar_1));
        assertFalse(music.isPlaying());
        assertEquals(pausedAt, music.getCurrentPosition());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bt_video_play).getVisibility());

        // Dragging the seek bar to near its end moves the time shown and the music with it.
        drag(editor, 5 / 6f);
        // 5/6 of the 6 s total is 5 s.
        assertEquals("00:05", text(editor, R.id.tx_bar_1));
        assertFalse(music.isPlaying());

        // Play (its button takes taps again after a short delay) goes on from there, to the end.
        run(600);
        editor.findViewById(R.id.bt_video_play).performClick();
        run(300);
        assertTrue(music.isPlaying());
        // 5000 ms plus about 300 ms of play, within 250 ms.
        assertEquals(5300, music.getCurrentPosition(), 250);
        // The last second plays out and the music stops by itself.
        waitFor(() -> !music.isPlaying());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bt_video_play).getVisibility());
    }

    @Test
    public void aTrimmedVideoAtTwiceItsSpeedKeepsItsOwnDurationInTheEditorsTimeAndSeek() throws Exception {
        Intent intent = picked();
        MediaDatabase project = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
        // a 6 s video trimmed to 1..5 s at 2x, as the clip editor gives it back: 2 s
        MediaClip video = new MediaClip(folder.newFile("d.mp4").getPath(), null);
        video.mediaType = VideoEditData.VIDEO_TYPE;
        video.video_w_real = 640;
        video.video_h_real = 360;
        video.startTime = 1000;
        video.endTime = 5000;
        video.ffVideoRate = 3;
        // (5000 − 1000) / 2 = 2000 ms at twice the speed.
        video.duration = 2000;
        project.getClipArray().add(video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // 3 photos × 2 s + 2 s of video = 8000 ms.
        assertEquals(8000, project.getTotalDuration());

        EditorActivity editor = open(intent.putExtra("serializableImgData", project)).get();
        assertEquals("00:08", text(editor, R.id.tx_bar_2));
        editor.findViewById(R.id.fm_editor).performClick();
        // 15/16 of 8 s is 7.5 s, which shows as "00:07". Counting the video at its 4 s trim would
        // make the total 10 s.
        drag(editor, 15 / 16f);
        assertEquals("00:07", text(editor, R.id.tx_bar_1));
    }

    /** The project as the editor saved it last. */
    private static MediaDatabase draft() {
        // Gives the editor time to write the draft, then reads back the current draft's file.
        run(300);
        DraftManager drafts = VideoEditorApplication.getInstance().getDraftManager();
        return drafts.getDraft(drafts.readDraft(drafts.getCurrentDraft().filePath)).getMediaDatabase();
    }

    @Test
    public void themeFilterMusicAndSettingsChangeTheProjectAndItsDraftReopensEqual() throws Exception {
        ActivityController<EditorActivity> controller = open(picked());
        EditorActivity editor = controller.get();

        // The built-in theme from the theme list.
        editor.findViewById(R.id.toolbox_theme).performClick();
        AdapterView<?> themes = (AdapterView<?>) editor.findViewById(R.id.ln_editor_theme);
        for (int i = 0; i < themes.getAdapter().getCount(); i++) {
            // Only the theme item whose order is 1 is clicked.
            if (((ClipItem) themes.getAdapter().getItem(i)).order == 1) {
                themes.performItemClick(themes.getAdapter().getView(i, null, themes), i, i);
            }
        }
        // Its 2.4 s a photo are laid out behind the loading dialog, which then closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // 3 photos × 2.4 s = 7.2 s, shown as "00:07".
        assertEquals("00:07", text(editor, R.id.tx_bar_2));
        MediaDatabase saved = draft();
        assertEquals(1, saved.getFxThemeU3DEntity().fxThemeId);

        // A filter for every clip from the tools list's filter screen.
        editor.findViewById(R.id.toolbox_edit).performClick();
        AdapterView<?> tools = (AdapterView<?>) editor.findViewById(R.id.ln_editor_advance);
        // Position 7 of the tools list is the filter tool. The test depends on that position.
        tools.performItemClick(tools.getAdapter().getView(7, null, tools), 7, 7);
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        // The editor is paused and stopped, as when the filter screen covers it, so back() can
        // restart it.
        controller.pause().stop();
        ActivityController<ConfigFilterActivity> filterController =
                Robolectric.buildActivity(ConfigFilterActivity.class, asked.intent).setup();
        filterController.windowFocusChanged(true);
        ConfigFilterActivity filters = filterController.get();
        run(300);
        ((AdapterView<?>) filters.findViewById(R.id.hlv_fx)).performItemClick(null, 5, 5);
        run(300);
        shadowOf(filters).clickMenuItem(R.id.action_next_tick);
        // The loop below expects every clip to carry the chosen filter after this dialog button.
        ShadowDialog.getLatestDialog().findViewById(R.id.opera_current_values).performClick();
        back(controller, asked, filters);
        saved = draft();
        for (MediaClip clip : saved.getClipArray()) {
            assertEquals(FxManager.getFxIdByIndex(5), clip.fxFilterEntity.filterId);
        }
        // The theme has to survive the filter change.
        assertEquals(1, saved.getFxThemeU3DEntity().fxThemeId);

        // A preset track from the music tab's chooser, laid over the whole project.
        File track = new File(StoragePaths.getPreloadMusicDir(), "Sunny.mp3");
        // 2048 zero bytes are enough for a file to exist. The player, the retriever and the
        // extractor are each given the same 30 s length.
        Files.write(track.toPath(), new byte[2048]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[16]);
        editor.findViewById(R.id.toolbox_preset_music).performClick();
        editor.findViewById(R.id.ln_click_add_music).performClick();
        asked = shadowOf(editor).getNextStartedActivityForResult();
        controller.pause().stop();
        MusicActivityNew chooser = Robolectric.buildActivity(MusicActivityNew.class, asked.intent).setup().get();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Position 0
        // is the first tab.
        String tag = "android:switcher:" + R.id.music_viewpager + ":0";
        waitFor(() -> chooser.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ListView presets = (ListView) chooser.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.choosevideo_listview);
        // Only the one preset track written above is expected.
        waitFor(() -> presets.getAdapter().getCount() == 1);
        presets.performItemClick(presets.getAdapter().getView(0, null, presets), 0, 0);
        // The trim view is looked up among the window manager's views, not through ShadowDialog.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(chooser.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.music_rangeseekbar) != null) {
                window.findViewById(R.id.bt_dialog_ok).performClick();
            }
        }
        back(controller, asked, chooser);
        assertEquals("Sunny", text(editor, R.id.tv_music_name));
        saved = draft();
        assertEquals(1, saved.getSoundList().size());
        assertEquals(track.getPath(), saved.getSoundList().get(0).path);
        // The 30 s track is cut to the project's length: 3 × 2400 = 7200 ms.
        assertEquals(7200, saved.getSoundList().get(0).gVideoEndTime);

        // Settings: 3 s a photo, each shape of the picture, a white background.
        editor.findViewById(R.id.toolbox_setting).performClick();
        editor.findViewById(R.id.ll_settings_duration).performClick();
        SeekBar seconds = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_duration_bottom);
        seconds.setProgress(29);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as a finished
        // drag would.
        shadowOf(seconds).getOnSeekBarChangeListener().onStopTrackingTouch(seconds);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        run(500);
        // 3 photos × 3 s = 9 s.
        assertEquals("00:09", text(editor, R.id.tx_bar_2));
        // Each row holds the button id, the expected videoMode, and the preview's width and
        // height. Vertical must stay last, because the reopened draft is checked for mode 2.
        int[][] shapes = {{R.id.ll_settings_square_mode, 1, 320, 320}, {R.id.ll_settings_wide_mode, 0, 320, 180},
                {R.id.ll_settings_vertical_mode, 2, 240, 320}};
        for (int[] shape : shapes) {
            editor.findViewById(R.id.ll_settings_resolution).performClick();
            ShadowDialog.getLatestDialog().findViewById(shape[0]).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
            // A new shape remakes the preview, so it needs focus and a new surface again.
            focus(controller);
            View preview = ((ViewGroup) editor.findViewById(R.id.rl_fx_openglview)).getChildAt(0);
            assertEquals(shape[2], preview.getLayoutParams().width);
            assertEquals(shape[3], preview.getLayoutParams().height);
            assertEquals(shape[1], draft().videoMode);
        }
        editor.findViewById(R.id.ll_settings_background).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_1)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        focus(controller);
        saved = draft();
        assertEquals(1, saved.background_color);

        // The draft, opened from My Studio, holds the same project (the editor opens every project
        // on a black background).
        controller.pause().stop().destroy();
        DraftManager drafts = VideoEditorApplication.getInstance().getDraftManager();
        Intent fromStudio = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("draftboxentity", drafts.getDraft(drafts.readDraft(drafts.getCurrentDraft().filePath)))
                .putExtra("isone_clip", "false");
        EditorActivity reopened = open(fromStudio).get();
        assertEquals("00:09", text(reopened, R.id.tx_bar_2));
        reopened.findViewById(R.id.bt_video_fullscreen).performClick();
        MediaDatabase shown = (MediaDatabase) shadowOf(reopened).getNextStartedActivity().getSerializableExtra("serializableImgData");
        assertEquals(saved.getClipArray().size(), shown.getClipArray().size());
        for (int i = 0; i < saved.getClipArray().size(); i++) {
            assertEquals(saved.getClip(i).path, shown.getClip(i).path);
            // The 3 s photo length set above has to be saved with the draft.
            assertEquals(3000, shown.getClip(i).duration);
            assertEquals(FxManager.getFxIdByIndex(5), shown.getClip(i).fxFilterEntity.filterId);
        }
        assertEquals(1, shown.getFxThemeU3DEntity().fxThemeId);
        assertEquals(track.getPath(), shown.getSoundList().get(0).path);
        assertEquals(saved.getSoundList().get(0).gVideoEndTime, shown.getSoundList().get(0).gVideoEndTime);
        assertEquals(2, shown.videoMode);
    }

    @Test
    public void aLoneDecimalPointInTheCustomDurationCountsAsTenSecondsForPlusAndMinus() throws Exception {
        EditorActivity editor = open(picked()).get();
        editor.findViewById(R.id.toolbox_setting).performClick();
        editor.findViewById(R.id.ll_settings_duration).performClick();
        // The slider's last step opens the dialog for a typed duration.
        SeekBar seconds = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_duration_bottom);
        seconds.setProgress(100);
        shadowOf(seconds).getOnSeekBarChangeListener().onStopTrackingTouch(seconds);
        Dialog custom = ShadowDialog.getLatestDialog();
        EditText field = (EditText) custom.findViewById(R.id.dialog_edit);

        // A lone "." holds no number. It is counted as 10, so plus gives 11.0 and minus gives 9.0.
        field.setText(".");
        custom.findViewById(R.id.iv_plus).performClick();
        assertEquals("11.0", field.getText().toString());
        field.setText(".");
        custom.findViewById(R.id.iv_minus).performClick();
        assertEquals("9.0", field.getText().toString());
    }

    @Test
    public void aDraftWithADownloadedThemeOpensBehindTheLoadingDialogWhichClosesOnceThePreviewIsReady() throws Exception {
        MediaDatabase project = (MediaDatabase) picked().getSerializableExtra("serializableImgData");
        FxThemeU3DEntity theme = new FxThemeU3DEntity();
        theme.fxThemeId = 7;
        project.setThemeU3dEntity(theme);
        DraftBoxEntity draft = new DraftBoxEntity();
        draft.previewProjectDatabase = project;
        ActivityController<EditorActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("draftboxentity", draft).putExtra("isone_clip", "false"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // By the time open() returns, the loading dialog exists and has already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The play button is hidden because the preview is already playing.
        assertEquals(View.GONE, controller.get().findViewById(R.id.bt_video_play).getVisibility());
        run(1200);
        assertNotEquals("00:00", text(controller.get(), R.id.tx_bar_1));
    }

    @Test
    public void backFromTheEditorSavesTheDraftAndTheClipPickersBackThenGoesHome() throws Exception {
        EditorActivity editor = open(picked()).get();
        editor.onBackPressed();
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        // Back does not simply finish the editor. It opens the clip picker for a result, in
        // "output" mode.
        assertEquals(EditorChooseActivityTab.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("output", asked.intent.getStringExtra("type"));
        // Gives the editor time to save the draft before it is read.
        run(300);
        DraftManager drafts = VideoEditorApplication.getInstance().getDraftManager();
        DraftBoxEntity saved = drafts.queryDrafts(0, 10).get(0);
        assertEquals(3, drafts.getDraft(drafts.readDraft(saved.filePath)).getMediaDatabase().getClipArray().size());

        EditorChooseActivityTab picker = Robolectric.buildActivity(EditorChooseActivityTab.class, asked.intent).setup().get();
        picker.onBackPressed();
        Intent home = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings the existing home screen forward instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(picker.isFinishing());
    }
}
