package com.pribelio.starmagic.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pribelio.starmagic.ClipTimeline;

import org.xvideo.videoeditor.database.SoundEntity;

import java.util.List;

/**
 * The project's background music, bound by the editor and the editing screens. A sound's volume is
 * the music's share of the video/music balance: 100 - musicset_video percent.
 */
public class AudioClipService extends BaseSoundService<SoundEntity> {
    /** How far the music may drift from the picture before it is put back in step. */
    private static final int MAX_DRIFT_MS = 200;

    public class AudioBinder extends Binder {
        public AudioClipService getService() {
            return AudioClipService.this;
        }
    }

    private final IBinder binder = new AudioBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setSoundList(List<SoundEntity> list) {
        setList(list);
    }

    /** Puts the playing music back in step with the timeline's picture time ms when it drifted. */
    public void syncTimeline(ClipTimeline timeline, int ms) {
        positionMs = ms;
        if (playing) {
            sync(current != null && mediaPlayer != null
                    && Math.abs(mediaPlayer.getCurrentPosition() - offsetOf(current, ms)) > MAX_DRIFT_MS);
        }
    }

    @Override
    String pathOf(SoundEntity sound) {
        return sound.path;
    }

    @Override
    int startOf(SoundEntity sound) {
        return sound.gVideoStartTime;
    }

    @Override
    int endOf(SoundEntity sound) {
        return sound.gVideoEndTime;
    }

    @Override
    int trimStartOf(SoundEntity sound) {
        return sound.start_time;
    }

    @Override
    int trimEndOf(SoundEntity sound) {
        return sound.end_time;
    }

    @Override
    boolean loopOf(SoundEntity sound) {
        return sound.isLoop;
    }

    @Override
    float volumeOf(SoundEntity sound) {
        return (100 - sound.musicset_video) / 100f;
    }
}
