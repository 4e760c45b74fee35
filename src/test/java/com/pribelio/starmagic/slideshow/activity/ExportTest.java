package com.pribelio.starmagic.slideshow.activity;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import java.util.Arrays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.freevideomaker.config.ConfigChecker;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Export from the editor: the quality dialog, ShareActivity, the export screen, the screen after;
 * and ShareActivity's mp3 and reverse (trim) exports. The export screen renders headless on the
 * graphics stand-in and encodes through the JCodec encoder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void device() {
        // Write access plus 100000 free blocks on external storage, so the editor's permission and
        // space checks see room to export.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the editor binds its sound services when it plays
        for (Class<? extends Service> service : Arrays.asList(AudioClipService.class, VoiceClipService.class, FxSoundService.class)) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
        }
    }

    /**
     * These statics outlive a test; this puts back every one the tests change.
     */
    @After
    public void reset() {
        ConfigChecker.setProVersion(false);
        FxConfig.exportBtnTestFlag = false;
        FxConfig.previewWidth = 720;
        FxConfig.exportWidth = 1280;
        FxConfig.previewWidthBak = 0;
        FxConfig.exportWidthBak = 0;
        VideoEditorApplication.shareState = 0;
    }

    /** Two one-second photos of width x height, opened in the editor as the clip picker opens it. */
    private EditorActivity openEditor(int width, int height) throws Exception {
        MediaDatabase project = new MediaDatabase(folder.newFolder().getPath(), "temp");
        File dir = folder.newFolder();
        for (String name : new String[] {"a.png", "b.png"}) {
            File file = new File(dir, name);
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
            // addClip returns 0 when the photo is accepted.
            assertEquals(0, project.addClip(file.getPath(), "image/video", true));
            // Each photo lasts 1000 ms, so two make the 2-second video checked later.
            project.getClip(project.getClipArray().size() - 1).duration = 1000;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("serializableImgData", project)
                .putExtra("load_type", "image/video")
                .putExtra("is_from_editor_choose", true)
                .putExtra("isone_clip", "false")
                .putExtra("apply_new_theme_id", 0);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        // Runs half a second of the editor's posted start-up work before the test taps anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    /** Export in the toolbar, then a row of the quality dialog; returns the screen the editor opens. */
    private static Intent chooseQuality(EditorActivity editor, int row) {
        shadowOf(editor).clickMenuItem(R.id.action_export);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Opens the screen an intent names and returns the screen it opens in turn. */
    private static Intent follow(Intent intent, Class<? extends Activity> screen) throws Exception {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Checks the intent targets that screen, opens it, and waits for the screen it starts
        // next.
        return next(Robolectric.buildActivity(screen, intent).setup().get());
    }

    /**
     * Opens the export screen. Robolectric creates no surfaces, so the test creates the GL view's
     * surface as the device would once it is laid out; that starts the render thread.
     */
    private static FullScreenExportActivity openExportScreen(Intent intent) {
        assertEquals(FullScreenExportActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FullScreenExportActivity> controller =
                Robolectric.buildActivity(FullScreenExportActivity.class, intent).setup();
        // The GL view is the first child of rl_fx_openglview.
        SurfaceView view = (SurfaceView) ((ViewGroup) controller.get().findViewById(R.id.rl_fx_openglview)).getChildAt(0);
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Every registered callback hears surfaceCreated, as the system would tell them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Focus comes after the surface exists, the order a device shows them in.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Runs the main looper until the screen opens another one (at most a minute). */
    private static Intent next(Activity screen) throws Exception {
        // 1200 rounds give 60 s of looper time; the real 50 ms sleep in each lets the render and
        // encode threads progress too.
        for (int i = 0; i < 1200 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    private static File[] videos(String dir) {
        return new File(dir).listFiles((d, name) -> name.endsWith(".mp4"));
    }

    @Test
    public void fastExportWritesTheProjectAsAnMp4AndOpensMyStudioWithIt() throws Exception {
        Intent share = chooseQuality(openEditor(320, 240), R.id.ll_fast_mode);
        // "4" is the export type the fast row sends.
        assertEquals("4", share.getStringExtra("exporttype"));
        Intent export = follow(share, ShareActivity.class);
        // Fast export asks for quality 1.
        assertEquals(1, export.getIntExtra("exportvideoquality", 0));

        Intent studio = next(openExportScreen(export));
        assertEquals(MyStudioActivity.class.getName(), studio.getComponent().getClassName());
        assertTrue(studio.getBooleanExtra("exportok", false));
        File video = new File(studio.getStringExtra("path"));
        assertEquals(new File(StoragePaths.getOutputDir(3)), video.getParentFile());
        DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta();
        // 50 frames over 2.0 s is 25 frames a second from the two 1000 ms photos.
        assertEquals(50, meta.getTotalFrames());
        assertEquals(2.0, meta.getTotalDuration(), 0.01);
        // The finished export adds one row to the rename table.
        assertEquals(1, VideoEditorApplication.getInstance().getRenameDao().getCount());
    }

    @Test
    public void hdAnd1080pUnlockThroughTheFailedRewardedAdAnd1080pNeedsProOnTheShareScreen() throws Exception {
        // HD: no rewarded ad is loaded, the network is up: unlocked, exported at HD.
        Intent share = chooseQuality(openEditor(320, 240), R.id.ll_HD_mode);
        // With no rewarded ad loaded and the network up, the unlock goes through and this toast
        // shows.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unlock_now), ShadowToast.getTextOfLatestToast());
        // Quality 2 is HD.
        assertEquals(2, follow(share, ShareActivity.class).getIntExtra("exportvideoquality", 0));

        // 1080p: offered for a 1080p project on a 1080p screen, unlocked the same way; the share
        // screen exports an unpaid user at HD.
        VideoEditorApplication.screenWidth = 1080;
        VideoEditorApplication.screenHeight = 1920;
        FxConfig.exportBtnTestFlag = true;
        ShadowToast.reset();
        // 1920x1080 photos make a 1080p project.
        share = chooseQuality(openEditor(1920, 1080), R.id.ll_1080HD_mode_pro);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unlock_now), ShadowToast.getTextOfLatestToast());
        assertTrue(share.getBooleanExtra("isClip1080p", false));
        // Still quality 2: the user is not pro, as the next line confirms.
        assertEquals(2, follow(share, ShareActivity.class).getIntExtra("exportvideoquality", 0));
        assertFalse(VideoEditorApplication.isProVersion());
    }

    @Test
    public void a4kVideoSharedToTheEditorNeedsPro() throws Exception {
        File video = folder.newFile("uhd.mp4");
        // The metadata makes the empty file read as a 3-second 3840x2160 video.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160");
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, send).setup().get();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.choose_4k_buypro_content),
                ((TextView) offer.findViewById(R.id.dialog_content)).getText().toString());
        offer.findViewById(R.id.bt_dialog_ok).performClick();
        Intent store = shadowOf(editor).getNextStartedActivity();
        // The store link carries the referrer naming this banner.
        assertTrue(store.getDataString().contains("referrer=utm_source%3Deditor4kbanner"));
        assertFalse(VideoEditorApplication.isProVersion());

        // With pro set, the same intent opens the editor without the offer.
        ConfigChecker.setProVersion(true);
        editor = Robolectric.buildActivity(EditorActivity.class, send).setup().get();
        assertNotNull(editor.findViewById(R.id.toolbox_edit));
    }

    @Test
    public void aStoppedExportLeavesNoFile() throws Exception {
        Intent export = follow(chooseQuality(openEditor(320, 240), R.id.ll_fast_mode), ShareActivity.class);
        FullScreenExportActivity screen = openExportScreen(export);
        // Up to 600 × 20 ms = 12 s for the encoder to create its file, so the stop lands
        // mid-export.
        for (int i = 0; i < 600 && (ClipStats.exportPath == null || !new File(ClipStats.exportPath).exists()); i++) {
            Thread.sleep(20);
        }
        File video = new File(ClipStats.exportPath);
        assertTrue(video.exists());

        // Stopping takes two taps on cancel within two seconds.
        screen.findViewById(R.id.bt_export_cancel).performClick();
        Thread.sleep(200);
        // The second tap comes 200 ms after the first, inside the two-second window.
        screen.findViewById(R.id.bt_export_cancel).performClick();

        Intent back = next(screen);
        assertEquals(EditorActivity.class.getName(), back.getComponent().getClassName());
        assertNotNull(back.getSerializableExtra("serializableImgData"));
        // Stopping deletes the partial file, and no other mp4 is left in the output folder.
        assertFalse(video.exists());
        assertEquals(0, videos(StoragePaths.getOutputDir(3)).length);
    }

    @Test
    public void theMp3AndReverseExportsOfTheShareScreenReachTheirScreens() throws Exception {
        File source = folder.newFile("song.mp4");
        // The source only has to exist with content; 4096 zero bytes serve.
        Files.write(source.toPath(), new byte[4096]);
        ArrayList<String> inputs = new ArrayList<String>();
        inputs.add(source.getPath());
        String outDir = StoragePaths.getOutputDir(3);

        // mp3 (export type 0): Tools writes the file, My New Mp3 lists it first.
        Intent mp3 = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("exporttype", "0")
                .putExtra("tag", 2)
                .putExtra("date", Tools.buildEditData(null, 0, inputs, outDir + "song.mp3", null, 0, 1000, 0, 0, 0));
        Intent list = follow(mp3, ShareActivity.class);
        assertEquals(outDir + "song.mp3", list.getStringExtra("path"));
        MyNewMp3Activity mp3s = Robolectric.buildActivity(MyNewMp3Activity.class, list).setup().get();
        ListView rows = (ListView) mp3s.findViewById(R.id.lv_mp3);
        assertEquals(1, rows.getAdapter().getCount());

        // reverse of a trim (export type 1): handed to the tools export screen, then My Studio.
        VideoEditorApplication.shareState = 0;
        Bundle trim = new Bundle();
        trim.putStringArrayList("inputPathList", inputs);
        trim.putString("outputPath", outDir + "reverse.mp4");
        Intent reverse = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("exporttype", "1")
                .putExtra("tag", 2)
                .putExtra("editor_type", "video_reverse")
                .putExtra("trim_bundle", trim);
        Intent tools = follow(reverse, ShareActivity.class);
        // ShareActivity hands the reverse to the tools export screen rather than exporting itself.
        assertEquals(FullScreenExportToolsActivity.class.getName(), tools.getComponent().getClassName());
        Intent studio = next(Robolectric.buildActivity(FullScreenExportToolsActivity.class, tools).setup().get());
        assertEquals(MyStudioActivity.class.getName(), studio.getComponent().getClassName());
        assertEquals(outDir + "reverse.mp4", studio.getStringExtra("path"));
        assertTrue(new File(outDir + "reverse.mp4").isFile());
    }
}
