package com.pribelio.starmagic.filter;

import android.media.AudioManager;
import android.media.MediaPlayer;

/** Sets up the media players the engine plays videos with. */
public class PlayerHelper {

    /** The video's sound goes to the music stream, with the project's music. */
    public static void bindPlayer(MediaPlayer player) {
        // Takes effect only if called before the player is prepared.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
}
