package com.pribelio.starmagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xvideo.videoeditor.database.SoundEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioClipServiceTest {
    private AudioClipService music;

    @Before
    public void setUp() {
        for (String path : new String[] {"/music/a.mp3", "/music/b.mp3", "/voice/v.aac"}) {
            // Each path needs media info before the shadow player can prepare it: a 60000 ms
            // length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Binding gives the service instance that the tests drive directly.
        music = ((AudioClipService.AudioBinder) Robolectric.setupService(AudioClipService.class).onBind(null)).getService();
    }

    // a sound placed at start..end of the video, playing its file from trimStart to trimEnd
    private static SoundEntity sound(String path, int start, int end, int trimStart, int trimEnd, boolean loop) {
        SoundEntity s = new SoundEntity();
        s.path = path;
        s.gVideoStartTime = start;
        s.gVideoEndTime = end;
        s.start_time = trimStart;
        s.end_time = trimEnd;
        s.isLoop = loop;
        return s;
    }

    // the file the service is playing, null when it is silent
    private static DataSource playing(BaseSoundService<?> service) {
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer mp = service.mediaPlayer;
        return mp != null && mp.isPlaying() ? shadowOf(mp).getDataSource() : null;
    }

    private static int position(BaseSoundService<?> service) {
        shadowOf(Looper.getMainLooper()).idle();
        return service.mediaPlayer.getCurrentPosition();
    }

    private static DataSource file(String path) {
        return DataSource.toDataSource(path);
    }

    @Test
    public void playsTheSoundUnderTheTimeFromItsTrimStartAndSwitchesAtTheBoundary() {
        music.setSoundList(new ArrayList<>(Arrays.asList(
                sound("/music/a.mp3", 0, 5000, 1000, 30000, false),
                sound("/music/b.mp3", 5000, 10000, 2000, 30000, false))));
        music.startPlay();
        // startPlay before any position has been given plays nothing.
        assertNull(playing(music));
        music.updatePosition(1500);
        assertEquals(file("/music/a.mp3"), playing(music));
        // 1500 into a sound trimmed from 1000 gives 1000 + 1500 = 2500.
        assertEquals(2500, position(music));
        MediaPlayer first = music.mediaPlayer;

        music.updatePosition(4999);
        // Within the same sound, the player is kept, not recreated.
        assertSame(first, music.mediaPlayer);

        // A sound's end is exclusive, so 5000 belongs to b and plays from its trim start of 2000.
        music.updatePosition(5000);
        assertEquals(file("/music/b.mp3"), playing(music));
        assertEquals(2000, position(music));

        music.updatePosition(10000);
        // Past the last sound, the player is released to null.
        assertNull(music.mediaPlayer);
    }

    @Test
    public void aSeekPutsThePlayingSoundAtItsOffset() {
        music.setSoundList(new ArrayList<>(Arrays.asList(
                sound("/music/a.mp3", 0, 5000, 1000, 30000, false),
                sound("/music/b.mp3", 5000, 10000, 2000, 30000, false))));
        music.updatePosition(0);
        music.startPlay();

        music.seekTo(3500, true);
        assertEquals(file("/music/a.mp3"), playing(music));
        // 1000 + 3500 = 4500. Then for b, 2000 + (7000 - 5000) = 4000.
        assertEquals(4500, position(music));

        music.seekTo(7000, true);
        assertEquals(file("/music/b.mp3"), playing(music));
        assertEquals(4000, position(music));
    }

    @Test
    public void pauseAndStopSilenceItAndStartResumesAtTheCurrentTime() {
        music.setSoundList(new ArrayList<>(Arrays.asList(sound("/music/a.mp3", 0, 10000, 1000, 30000, false))));
        music.updatePosition(1000);
        music.startPlay();

        music.pausePlay();
        assertNull(playing(music));
        // While paused, position updates keep it silent but are still tracked. The resume lands at
        // 1000 + 3000 = 4000.
        music.updatePosition(3000);
        assertNull(playing(music));
        music.startPlay();
        assertEquals(file("/music/a.mp3"), playing(music));
        assertEquals(4000, position(music));

        // A seek with false moves the position without playing.
        music.seekTo(6000, false);
        assertNull(playing(music));

        music.startPlay();
        music.stopPlay();
        assertNull(music.mediaPlayer);
        // After stop, position updates create no player until startPlay.
        music.updatePosition(7000);
        assertNull(music.mediaPlayer);
    }

    @Test
    public void aLoopingSoundRepeatsItsTrimmedPartAndAShortOneEndsWithIt() {
        music.setSoundList(new ArrayList<>(Arrays.asList(
                sound("/music/a.mp3", 0, 10000, 1000, 3000, true),
                sound("/music/b.mp3", 10000, 20000, 0, 4000, false))));
        music.updatePosition(4500);
        music.startPlay();
        // The loop repeats 1000..3000, which is 2000 ms long. 4500 % 2000 = 500 gives 1000 + 500.
        assertEquals(1000 + 500, position(music));

        music.updatePosition(13000);
        assertEquals(file("/music/b.mp3"), playing(music));
        // b plays only its 4000 ms of file and ends at 10000 + 4000, before its slot does.
        music.updatePosition(14000);
        assertNull(music.mediaPlayer);
    }

    @Test
    public void theTimelineSyncPutsDriftedMusicBackInStep() {
        music.setSoundList(new ArrayList<>(Arrays.asList(sound("/music/a.mp3", 0, 20000, 0, 30000, false))));
        music.updatePosition(0);
        music.startPlay();
        // Idling the main looper for 1 s moves the shadow player on by 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, position(music));

        // A 100 ms drift is left alone. A 2000 ms drift is snapped to the timeline.
        music.syncTimeline(null, 1100);
        assertEquals(1000, position(music));
        music.syncTimeline(null, 3000);
        assertEquals(3000, position(music));
    }

    @Test
    public void theVoiceServicePlaysAVoiceOverOverTheMusicAtItsVolume() {
        VoiceClipService voice = ((VoiceClipService.VoiceBinder) Robolectric.setupService(VoiceClipService.class)
                .onBind(null)).getService();
        SoundEntity song = sound("/music/a.mp3", 0, 10000, 0, 30000, false);
        song.musicset_video = 40;
        SoundEntity speech = sound("/voice/v.aac", 2000, 6000, 0, 4000, false);
        // musicset_video 40 gives the music 0.6, and 20 gives the voice 0.8.
        speech.musicset_video = 20;
        music.setSoundList(new ArrayList<>(Arrays.asList(song)));
        voice.setVoiceList(new ArrayList<>(Arrays.asList(speech)));

        for (BaseSoundService<?> s : new BaseSoundService<?>[] {music, voice}) {
            s.updatePosition(3000);
            s.startPlay();
        }
        assertEquals(file("/music/a.mp3"), playing(music));
        assertEquals(file("/voice/v.aac"), playing(voice));
        // The voice starts at 2000, so at 3000 it is 1000 in.
        assertEquals(1000, position(voice));
        assertEquals(0.8f, shadowOf(voice.mediaPlayer).getLeftVolume(), 0.001f);
        assertEquals(0.6f, shadowOf(music.mediaPlayer).getLeftVolume(), 0.001f);

        voice.setVolume(0.3f, 0.3f);
        assertEquals(0.3f, shadowOf(voice.mediaPlayer).getRightVolume(), 0.001f);
        // Changing the voice volume leaves the music playing.
        assertTrue(music.mediaPlayer.isPlaying());
    }
}
