package com.pribelio.starmagic.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pribelio.starmagic.clip.SoundEntity2;

import java.util.List;

/** The sounds of the project's effects, each at its own volume. */
public class FxSoundService extends BaseSoundService<SoundEntity2> {
    public class FxSoundBinder extends Binder {
        public FxSoundService getService() {
            return FxSoundService.this;
        }
    }

    private final IBinder binder = new FxSoundBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setFxSoundList(List<SoundEntity2> list) {
        setList(list);
    }

    @Override
    String pathOf(SoundEntity2 sound) {
        return sound.path;
    }

    @Override
    int startOf(SoundEntity2 sound) {
        return sound.gVideoStartTime;
    }

    @Override
    int endOf(SoundEntity2 sound) {
        return sound.gVideoEndTime;
    }

    @Override
    int trimStartOf(SoundEntity2 sound) {
        return sound.start_time;
    }

    @Override
    int trimEndOf(SoundEntity2 sound) {
        return sound.end_time;
    }

    @Override
    boolean loopOf(SoundEntity2 sound) {
        return sound.isLoop;
    }

    @Override
    float volumeOf(SoundEntity2 sound) {
        return sound.volume;
    }
}
