package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.StoragePaths;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The camera screen, opened from the home screen (its take opens the editor) or from the clip picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraActivityTest.DeviceRecorder.class, CameraActivityTest.DeviceRetriever.class})
public class CameraActivityTest {

    /**
     * The device's recorder: when a take stops, its output file holds a 2-second video of the set
     * size. A start can fail (the camera taken by another app), and then stop fails too.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * This is static because the shadow is created by Robolectric and cannot be reached from
         * the test. It resets itself, so only the next start fails.
         */
        static boolean failNextStart;

        @Implementation
        @Override
        protected void start() {
            if (failNextStart) {
                failNextStart = false;
                throw new IllegalStateException("camera in use");
            }
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // A stop after a failed start throws, as the device's recorder does.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
            super.stop();
            try {
                // 50 frames at 25 fps give the 2-second take that the tests expect, 2000 ms once
                // read back.
                SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(getOutputPath()), 25);
                // The frame uses the video size the screen set on the recorder, so the read-back
                // size matches it.
                Picture frame = Picture.create(getVideoWidth(), getVideoHeight(), ColorSpace.RGB);
                for (int i = 0; i < 50; i++) {
                    encoder.encodeNativeFrame(frame);
                }
                encoder.finish();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The device's media reader: the length and size of a video file it is given. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                // The first int is the box size. The second must be the box type.
                in.readInt();
                if (in.readInt() != 0x66747970) { // "ftyp": an MP4-family file
                    throw new IOException("not a video");
                }
                DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)))
                        .getVideoTrack().getMeta();
                // The demuxer gives seconds, and the store wants milliseconds: 2.0 s becomes
                // "2000".
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + Math.round(meta.getTotalDuration() * 1000));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + meta.getVideoCodecMeta().getSize().getWidth());
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + meta.getVideoCodecMeta().getSize().getHeight());
            } catch (Exception e) {
                // not a video: nothing to read
            }
            // This runs for every path, so a file that is not a video is still accepted as a
            // source, only without a length or size.
            super.setDataSource(path);
        }
    }

    // Each round advances the main looper by 50 ms and sleeps 20 ms, so background threads get
    // real time. After 200 rounds the final assertion fails the test.
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The camera screen as the home screen opens it, its preview running. */
    private static CameraActivity openCamera() throws Exception {
        // The camera is reached the way a user reaches it, so the intent the home screen builds is
        // what gets tested.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_camera).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        return openCamera(open);
    }

    /** The camera screen opened with this intent, its preview running. */
    private static CameraActivity openCamera(Intent open) throws Exception {
        // Permissions are granted before the screen opens, so it starts the preview instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without a registered back camera there is nothing for the screen to open.
        ShadowCamera.addCameraInfo(0, back);
        // a phone with 1 GB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 18, 1 << 18);
        FeatureInfo feature = new FeatureInfo();
        feature.name = PackageManager.FEATURE_CAMERA;
        // The screen checks for this feature before using the camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);

        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, open).setup();
        // Window focus is part of what the screen waits for before it starts its preview.
        controller.windowFocusChanged(true);
        CameraActivity camera = controller.get();
        // The engine hands the camera its picture's texture from the render thread (MediaPin
        // openCameraTexture); the renderer stays off in this sandbox (its library loads in one only).
        CameraActivity.setSurfaceTexture(new SurfaceTexture(0));
        // The preview starts on another thread, so the flag is polled.
        waitFor(() -> camera.previewing);
        return camera;
    }

    private static String count(CameraActivity camera) {
        return ((TextView) camera.findViewById(R.id.tv_count_tips)).getText().toString();
    }

    @Test
    public void aTakeRecordedOnTheCameraScreenOpensTheEditorWithIt() throws Exception {
        CameraActivity camera = openCamera();

        camera.findViewById(R.id.bt_toggle).performClick();
        // Two seconds of main-looper time pass between the start tap and the stop tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        camera.findViewById(R.id.bt_toggle).performClick();
        assertEquals("1", count(camera));
        assertTrue(camera.findViewById(R.id.bt_ok).isEnabled());

        camera.findViewById(R.id.bt_ok).performClick();
        Intent editor = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        MediaDatabase project = (MediaDatabase) editor.getSerializableExtra("serializableImgData");
        assertEquals(1, project.getClipArray().size());
        MediaClip clip = project.getClip(0);
        assertTrue(clip.isCameraClip);
        assertEquals(VideoEditData.VIDEO_TYPE, clip.mediaType);
        assertEquals(new File(StoragePaths.getCaptureDir()), new File(clip.path).getParentFile());
        // The take is named with an underscore, then 17 digits, then ".3gp".
        assertTrue(new File(clip.path).getName().matches(".*_\\d{17}\\.3gp"));
        // This comes from the file DeviceRecorder wrote, not from the 2000 ms idled between taps.
        assertEquals(2000, project.getTotalDuration());
        assertEquals("image/video", editor.getStringExtra("load_type"));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aTakeWhoseRecorderFailsToStartIsDroppedAndTheNextTapRecords() throws Exception {
        CameraActivity camera = openCamera();
        // The files are counted first, so the failed take can be shown to leave none behind.
        int kept = new File(StoragePaths.getCaptureDir()).list().length;
        DeviceRecorder.failNextStart = true;
        camera.findViewById(R.id.bt_toggle).performClick();
        assertEquals(camera.getString(R.string.camera_recording_failed), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.tv_toast_content)).getText().toString());
        // The toggle is back in its idle state, so the next tap counts as a start.
        assertFalse(camera.findViewById(R.id.bt_toggle).isSelected());
        assertFalse(camera.findViewById(R.id.bt_ok).isEnabled());
        // The failed take must leave no output file in the capture folder.
        assertEquals(kept, new File(StoragePaths.getCaptureDir()).list().length);

        // The next tap starts a take (not a stop of the failed one), and the take after it counts.
        camera.findViewById(R.id.bt_toggle).performClick();
        assertTrue(camera.findViewById(R.id.bt_toggle).isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        camera.findViewById(R.id.bt_toggle).performClick();
        assertEquals("1", count(camera));
    }

    @Test
    public void aTakeShotFromTheClipPickersCameraJoinsThePickedClips() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_new_project).performClick();
        EditorChooseActivityTab picker = Robolectric.buildActivity(EditorChooseActivityTab.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.bt_choose_camera).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The picker's request carries no action; only the target screen is fixed.
        assertNull(asked.intent.getAction());

        CameraActivity camera = openCamera(asked.intent);
        camera.findViewById(R.id.bt_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        camera.findViewById(R.id.bt_toggle).performClick();
        camera.findViewById(R.id.bt_ok).performClick();
        assertTrue(camera.isFinishing());
        // This is the result code the camera returns to the picker, which receiveResult passes
        // back unchanged.
        assertEquals(11090, shadowOf(camera).getResultCode());

        // This hands the camera's result to the picker as if the camera had just closed.
        shadowOf(picker).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(picker.getString(R.string.choose_clip_count, 1),
                ((TextView) picker.findViewById(R.id.tv_choose_count)).getText().toString());
        picker.findViewById(R.id.bt_choose_next).performClick();
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        MediaClip clip = ((MediaDatabase) editor.getSerializableExtra("serializableImgData")).getClip(0);
        assertEquals(VideoEditData.VIDEO_TYPE, clip.mediaType);
        assertEquals(new File(StoragePaths.getCaptureDir()), new File(clip.path).getParentFile());
    }
}
