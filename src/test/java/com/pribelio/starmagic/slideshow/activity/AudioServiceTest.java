package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pribelio.starmagic.service.CaptureAudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xvideo.videoeditor.database.SoundEntity;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void theCaptureMusicPlaysFromItsTrimStartOnceTheRecorderStarts() {
        // The shadow player knows this file only through this entry: a 60-second track that
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        CaptureAudioService capture = ((CaptureAudioService.AudioBinder) Robolectric.setupService(CaptureAudioService.class)
                .onBind(null)).getService();
        // 1500 is the trim start that the player must seek to, as asserted after the recorder
        // starts.
        SoundEntity music = SoundEntity.createSoundEntity("a", "/music/a.mp3", 1500, 0, 9000, 60000, true, 50);
        capture.setSoundEntity(music);

        capture.startAudio();
        assertTrue(CaptureAudioService.isAudioPrepared);
        // Preparing the music starts no service. Playback waits until the recorder reports that it
        // has started.
        assertNull(shadowOf(app).getNextStartedService());

        capture.onRecorderStarted();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the player service is built from that
        // intent and started by hand.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
        AudioService player = controller.get();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(1500, player.mediaPlayer.getCurrentPosition());

        // Pausing must stop the player service as well as clear the running flag.
        capture.pauseAudio();
        assertFalse(CaptureAudioService.isAudioRunning);
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
