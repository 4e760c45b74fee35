package com.pribelio.starmagic.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.xvideo.videoeditor.database.SoundEntity;

import java.util.List;

/** The project's voice-overs, played over the music like it, each at its own volume. */
public class VoiceClipService extends AudioClipService {
    public class VoiceBinder extends Binder {
        public VoiceClipService getService() {
            return VoiceClipService.this;
        }
    }

    private final IBinder binder = new VoiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setVoiceList(List<SoundEntity> list) {
        setList(list);
    }
}
