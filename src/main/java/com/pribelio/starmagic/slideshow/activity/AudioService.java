/*
 * Plays one audio file from a start offset and either loops or pauses when it reaches an end
 * offset. The first start command carrying the extras path, starttime, endtime and isLoop creates
 * and prepares the MediaPlayer. Later start commands while that player exists ignore new extras
 * and only restart playback if it is not playing. A daemon Timer runs PlaybackProgressTask every
 * 50 ms, which compares the position with endTime and seeks back or pauses. onDestroy cancels the
 * timer and releases the player, and finishing the file stops the service.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.pribelio.starmagic.tool.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    MediaPlayer mediaPlayer;
    /**
     * Offsets are in milliseconds, the unit of seekTo and getCurrentPosition; they are read by the
     * timer thread as well as the main thread.
     */
    private int startTime;
    private int endTime;
    private boolean looping = false;
    private Timer timer = null;
    /**
     * Serves both as the polling period and as the lookahead added to the position when testing
     * for the end.
     */
    private final int checkInterval = 50; 
    private PlaybackProgressTask progressTask = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null == intent) {
            Logger.logInfo("VIDEOEDIT", "AudioService onStartCommand intent is NULL");
        } else {
            // The player is built once; a later start with a different path keeps the first file.
            if(mediaPlayer == null) {
                Bundle bundle = intent.getExtras();
                if(null == bundle) {
                    Logger.logWarn("VIDEOEDIT", "AudioService onStartCommand Bundle is NULL");
                    return 0;
                }
                String path = bundle.getString("path");
                // Missing keys read as 0 or false; with endtime 0 the first tick sees position
                // plus 50 at or past 0, so playback pauses at once, or keeps seeking back to start
                // when looping.
                startTime = bundle.getInt("starttime");
                endTime = bundle.getInt("endtime");
                looping = bundle.getBoolean("isLoop");
                
                mediaPlayer = new MediaPlayer();
                if(null == mediaPlayer) {
                    return 0;
                }
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    // prepare() is synchronous, so this blocks the thread that delivered
                    // onStartCommand until the file is ready.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(this);
                    // Seeking before start() makes playback begin at startTime.
                    mediaPlayer.seekTo(startTime);
                } catch(Exception e) {
                    e.printStackTrace();
                    // Releasing and clearing the player lets the next start command retry from
                    // scratch.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return 0;
                }
                
                if(timer == null) {
                    // A daemon timer thread does not keep the process alive on its own.
                    timer = new Timer(true);
                }
            }
            // Repeated start commands while playing just return without touching the timer.
            if(!mediaPlayer.isPlaying()) {
                // Setting looping on the player too makes the whole file wrap when it ends before
                // endTime.
                mediaPlayer.setLooping(looping);
                mediaPlayer.start();
                if(timer != null) {
                    // purge() drops cancelled tasks from the queue so the timer can be reused.
                    timer.purge();
                } else {
                    timer = new Timer(true);
                }
                
                // Cancels the previous task so only one progress task polls the player.
                if(progressTask != null) {
                    try {
                        progressTask.cancel();
                        progressTask = null;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                progressTask = new PlaybackProgressTask();
                // First check runs immediately, then every checkInterval milliseconds.
                timer.schedule(progressTask, 0, checkInterval);
            }
            return 1;
        }
        return 0;
    }
    
    private class PlaybackProgressTask extends TimerTask {
        @Override
        public void run() {
            int time;
            Logger.logInfo("AUDIOSERVICE", "AudioService continue");
            // Any exception from the player calls is swallowed, so a failing tick does not end the
            // timer's thread.
            try{
                if(null != mediaPlayer && mediaPlayer.isPlaying()) {
                    Logger.logInfo("AUDIOSERVICE", "AudioService getDuration");
                    time = mediaPlayer.getCurrentPosition();
                    Logger.logInfo("AudioService", "time:"+time+"  duration:"+mediaPlayer.getDuration());
                    // Example: endTime 10000 and position 9960 gives 10010, which triggers, so the
                    // end is handled up to one interval early rather than late; after a pause
                    // isPlaying is false and later ticks do nothing until restarted.
                    if(time + checkInterval >= endTime) {
                        Logger.logInfo("AUDIOSERVICE", "reach end_time"+endTime+"seekto start_time"+startTime+" isLoop:"+looping);
                        if(looping) {
                            mediaPlayer.seekTo(startTime);
                        } else {
                            mediaPlayer.pause();
                        }
                    }
                }
            }catch(Exception e){
            }

        }
    }
    
    @Override
    public void onDestroy() {
        Logger.logInfo("AUDIOSERVICE", "AudioService onDestroy entry");
        if(null != mediaPlayer) {
            // A timer exists only if a start command got this far; cancel() stops all future
            // ticks.
            if(timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
                
                if(progressTask != null) {
                    progressTask.cancel();
                }
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    /**
     * Carries no methods; binding only yields a handle, and playback is driven by start commands.
     */
    class AudioBinder extends Binder {
    }
    
    private final IBinder binder = new AudioBinder();
}
