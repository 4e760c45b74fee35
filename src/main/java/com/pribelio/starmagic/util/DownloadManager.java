package com.pribelio.starmagic.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.pribelio.starmagic.tool.Logger;

/**
 * The shared player of the music lists: plays one file at a time and reports loading, buffering and
 * the played fraction to its listener.
 */
public class DownloadManager {
    public interface MusicPlayerListener {
        void onLoadingStart(MediaPlayer player);

        void onPrepared(MediaPlayer player);

        void onBufferingUpdate(MediaPlayer player, int percent);

        void onProgressUpdate(MediaPlayer player, float fraction);
    }

    private static DownloadManager instance;
    /**
     * Progress and the polling task run on the main thread, so listener calls always arrive there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MusicPlayerListener listener;
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Reports only while playing a prepared track of known length. For example, 50000 ms
            // of 200000 gives 0.25.
            if (player != null && prepared && player.isPlaying() && listener != null && player.getDuration() > 0) {
                listener.onProgressUpdate(player, player.getCurrentPosition() / (float) player.getDuration());
            }
            if (player != null) {
                // The task reposts itself every 200 ms for as long as a player exists, paused or
                // not. Only stop removes it.
                handler.postDelayed(this, 200);
            }
        }
    };

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void setListener(MusicPlayerListener listener) {
        this.listener = listener;
    }

    public void playFile(String path, boolean loop) {
        // Only one player exists at a time. The previous one is released before the new one is
        // made.
        stop();
        player = new MediaPlayer();
        // It stays false until onPrepared. Until then start, pause and seekTo do nothing, since
        // MediaPlayer rejects those calls while still preparing.
        prepared = false;
        if (listener != null) {
            listener.onLoadingStart(player);
        }
        try {
            player.setDataSource(path);
            player.setLooping(loop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (listener != null) {
                        // Buffering is reported once, as 100 at prepare time.
                        listener.onBufferingUpdate(mp, 100);
                        listener.onPrepared(mp);
                    }
                }
            });
            player.prepareAsync();
            handler.post(progressTask);
        } catch (Exception e) {
            Logger.logError("DownloadManager", "playFile " + path + ": " + e.getMessage());
            // The listener has already had onLoadingStart with this player, which is now released.
            stop();
        }
    }

    public void start() {
        if (player != null && prepared) {
            player.start();
        }
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /** Seeks to a fraction (0-1) of the track. */
    public void seekTo(float fraction) {
        if (player != null && prepared) {
            // The fraction is not clamped. For example, 0.5 of a 180000 ms track seeks to 90000
            // ms.
            player.seekTo((int) (player.getDuration() * fraction));
            // Seeking also starts playback, even when paused.
            player.start();
        }
    }

    public void stop() {
        // Removed first, so the task cannot run against the released player.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
