package com.pribelio.starmagic.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pribelio.starmagic.slideshow.activity.AudioService;

import org.xvideo.videoeditor.database.SoundEntity;

/**
 * Plays the music chosen on the capture screen while a take is recorded. The music is handed to
 * AudioService (its file from the trim start to the trim end, looping when set) once the recorder
 * has started, so that picture and music begin together; each take starts it from its trim start.
 * The static flags are shared with CameraActivity, which waits for isAudioPrepared and
 * isServiceBound before it starts the recorder.
 */
public class CaptureAudioService extends Service {
    public static boolean isRecorderStarted = false;
    public static boolean isAudioPrepared = false;
    public static boolean isServiceBound = false;
    public static boolean isAudioRunning = false;

    private SoundEntity soundEntity;

    public class AudioBinder extends Binder {
        public CaptureAudioService getService() {
            return CaptureAudioService.this;
        }
    }

    private final IBinder binder = new AudioBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setSoundEntity(SoundEntity soundEntity) {
        this.soundEntity = soundEntity;
    }

    /** Readies the music for the take; it starts with the recorder. */
    public void startAudio() {
        isAudioPrepared = soundEntity != null;
    }

    public void onRecorderStarted() {
        isRecorderStarted = true;
        if (isAudioPrepared && soundEntity != null) {
            Intent intent = new Intent(this, AudioService.class);
            intent.putExtra("path", soundEntity.path);
            intent.putExtra("starttime", soundEntity.start_time);
            intent.putExtra("endtime", soundEntity.end_time);
            intent.putExtra("isLoop", soundEntity.isLoop);
            startService(intent);
            isAudioRunning = true;
        }
    }

    public void pauseAudio() {
        isAudioRunning = false;
        stopService(new Intent(this, AudioService.class));
    }

    public void stopAudio() {
        pauseAudio();
        isAudioPrepared = false;
    }

    @Override
    public void onDestroy() {
        stopAudio();
        super.onDestroy();
    }
}
