package com.pribelio.starmagic.service;

import android.app.Service;
import android.media.MediaPlayer;

import com.pribelio.starmagic.tool.Logger;

import java.util.List;

import hl.productor.view.VideoPlayer;

/**
 * Plays a project's sounds in step with the preview. Each sound has a place in the video
 * (start..end, ms) and a trimmed part of its file (trim start..trim end, ms); the sound whose place
 * covers the preview time plays from its trim start plus the time since its place began, at its own
 * volume, and loops inside its trimmed part when it is set to loop. The screens drive it: the
 * position while the preview plays, a seek, start, pause and stop.
 */
public abstract class BaseSoundService<T> extends Service {
    private static final String TAG = "SoundService";

    List<T> sounds;
    T current;
    MediaPlayer mediaPlayer;
    /** The preview time (ms); unknown (-1) until a screen hands one over, so nothing plays before. */
    int positionMs = -1;
    boolean playing;

    abstract String pathOf(T sound);

    abstract int startOf(T sound);

    abstract int endOf(T sound);

    abstract int trimStartOf(T sound);

    abstract int trimEndOf(T sound);

    abstract boolean loopOf(T sound);

    abstract float volumeOf(T sound);

    void setList(List<T> list) {
        sounds = list;
        release();
        if (playing) {
            sync(true);
        }
    }

    /**
     * The preview player. Its clock is not read: the screens hand over the times the sounds follow,
     * which can differ from the player's own (a stripped head clip is added to them).
     */
    public void setPlayer(VideoPlayer player) {
    }

    public void startPlay() {
        playing = true;
        sync(false);
    }

    public void pausePlay() {
        playing = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stopPlay() {
        playing = false;
        release();
    }

    /** The preview time while it plays. */
    public void updatePosition(int ms) {
        positionMs = ms;
        if (playing) {
            sync(false);
        }
    }

    /** The preview was moved to ms; the sound plays on from there when the preview plays. */
    public void seekTo(int ms, boolean isPlaying) {
        positionMs = ms;
        playing = isPlaying;
        if (isPlaying) {
            sync(true);
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Left and right volume of the sound now playing (0..1). */
    public void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    T soundAt(int ms) {
        if (sounds == null) {
            return null;
        }
        for (T sound : sounds) {
            if (sound != null && ms >= startOf(sound) && ms < endOf(sound)
                    && (loopOf(sound) || ms - startOf(sound) < trimEndOf(sound) - trimStartOf(sound))) {
                return sound;
            }
        }
        return null;
    }

    /** Where in its file the sound is at the preview time ms. */
    int offsetOf(T sound, int ms) {
        int elapsed = ms - startOf(sound);
        int length = trimEndOf(sound) - trimStartOf(sound);
        if (loopOf(sound) && length > 0) {
            elapsed %= length;
        }
        return trimStartOf(sound) + elapsed;
    }

    /**
     * Plays the sound under the current position: another sound is opened and started at its
     * offset; the same one is put at its offset when asked, when it stopped, or when it ran past its
     * trim end.
     */
    void sync(boolean seek) {
        T sound = soundAt(positionMs);
        if (sound != current) {
            release();
            if (sound == null) {
                return;
            }
            open(sound);
            seek = true;
        }
        if (mediaPlayer == null) {
            return;
        }
        if (seek || !mediaPlayer.isPlaying() || mediaPlayer.getCurrentPosition() >= trimEndOf(sound)) {
            mediaPlayer.seekTo(offsetOf(sound, positionMs));
            mediaPlayer.start();
        }
    }

    private void open(T sound) {
        current = sound;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(pathOf(sound));
            player.prepare();
            player.setVolume(volumeOf(sound), volumeOf(sound));
            mediaPlayer = player;
        } catch (Exception e) {
            Logger.logError(TAG, "cannot play " + pathOf(sound) + ": " + e);
            player.release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        current = null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
