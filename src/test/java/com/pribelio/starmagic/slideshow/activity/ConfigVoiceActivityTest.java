package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.VoiceTimelineView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Microphone replaces Robolectric's MediaRecorder shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConfigVoiceActivityTest.Microphone.class)
public class ConfigVoiceActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's recorder: the file it writes lasts as long as the recording did. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Wall-clock start time. The recording test really sleeps, so fake looper time would not
         * measure it.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = System.currentTimeMillis();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // A short fixed header is written, so the output file exists with content from the
                // start of recording.
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
            } catch (IOException e) {
                // start() declares no IOException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Robolectric's media player only knows a file's duration if it is registered here, so
            // the voice's duration comes from how long the button was held.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()),
                    new ShadowMediaPlayer.MediaInfo((int) (System.currentTimeMillis() - started), 0));
        }
    }

    private static void touch(View button, int action) {
        // The touch position does not matter for a press or release on the button.
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void holdingTheRecordButtonRecordsAVoiceOverFromThePlayhead() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigVoiceActivity screen = ConfigFilterActivityTest.openFromEditor(ConfigVoiceActivity.class,
                ConfigFilterActivityTest.project(folder), 1.0f);

        View record = screen.findViewById(R.id.conf_add_music);
        touch(record, MotionEvent.ACTION_DOWN);
        // Each pass sleeps 100 ms and advances the looper 100 ms, giving 1.5 s of both real and
        // fake time. That is why the duration is only checked to be at least 1400.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        touch(record, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        shadowOf(screen).clickMenuItem(R.id.action_next_tick);
        assertEquals(6, shadowOf(screen).getResultCode());
        MediaDatabase back = (MediaDatabase) shadowOf(screen).getResultIntent().getSerializableExtra("serializableImgData");
        assertEquals(1, back.getVoiceList().size());
        SoundEntity voice = back.getVoiceList().get(0);
        assertEquals(new File(StoragePaths.getRecordDir()), new File(voice.path).getParentFile());
        // A render time of 1.0 s puts the playhead at 1000 ms, with 50 ms allowed for timing.
        assertEquals(1000, voice.gVideoStartTime, 50);
        assertTrue(voice.duration >= 1400);
        // The end must equal start plus the recorded duration.
        assertEquals(voice.gVideoStartTime + voice.duration, voice.gVideoEndTime);
    }

    @Test
    public void deleteRemovesTheVoiceTheTimelineWasMovedTo() throws Exception {
        MediaDatabase project = ConfigFilterActivityTest.project(folder);
        project.addVoiceEntity(SoundEntity.createSoundEntity("a", folder.newFile("a.aac").getPath(), 0, 0, 1000, 1000, false, 50));
        project.addVoiceEntity(SoundEntity.createSoundEntity("b", folder.newFile("b.aac").getPath(), 0, 2000, 1000, 1000, false, 50));
        ConfigVoiceActivity screen = ConfigFilterActivityTest.openFromEditor(ConfigVoiceActivity.class, project, 0.5f);

        ((VoiceTimelineView) screen.findViewById(R.id.conf_timeline_view)).seekTo(2500, true);
        screen.findViewById(R.id.conf_del_music).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        shadowOf(screen).clickMenuItem(R.id.action_next_tick);
        MediaDatabase back = (MediaDatabase) shadowOf(screen).getResultIntent().getSerializableExtra("serializableImgData");
        assertEquals(1, back.getVoiceList().size());
        assertEquals(0, back.getVoiceList().get(0).gVideoStartTime);
    }

    @Test
    public void draggingTheEndHandleOfAVoiceShortensIt() {
        // There are no clips; the timeline length of 10000 ms is given to init directly.
        MediaDatabase project = new MediaDatabase("", "");
        SoundEntity voice = new SoundEntity();
        voice.gVideoStartTime = 5000;
        voice.gVideoEndTime = 8000;
        project.getVoiceList().add(voice);
        VoiceTimelineView view = new VoiceTimelineView(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.init(project, 10000);
        // 480 px wide, so the cursor is drawn at the middle, x = 240.
        view.layout(0, 0, 480, 80);
        view.seekTo(6000, false);
        view.setCurSoundEntity(voice);

        // The end handle sits at the cursor (the view's middle) plus 2 s; pull it 1 s to the left.
        float endX = 240 + view.msecToPosition(8000) - view.msecToPosition(6000);
        float toX = endX - view.msecToPosition(1000);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, endX, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 40, 0));

        // 25 ms is allowed for rounding between pixels and ms; the start must not move.
        assertEquals(7000, voice.gVideoEndTime, 25);
        assertEquals(5000, voice.gVideoStartTime);
    }
}
