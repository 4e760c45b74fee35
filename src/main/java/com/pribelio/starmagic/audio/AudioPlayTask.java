package com.pribelio.starmagic.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.tool.Logger;

/**
 * Previews a list row's sound: prepares it off the main thread (the downloaded file, else the
 * material's preview address), then plays it with the row's animated play icon shown in place of
 * its icon until it ends or is stopped. The row, disabled by the tap, is enabled again.
 */
public class AudioPlayTask extends AsyncTask<String, Void, MediaPlayer> {
    private final Context context;
    private final MusicMaterial material;
    private final View itemView;
    private ImageView playIcon;
    private ImageView icon;
    private MediaPlayer player;
    /**
     * Set by stop() and checked when preparation finishes, so a stop that comes first releases the
     * new player instead of starting it.
     */
    private boolean stopped;

    public AudioPlayTask(Context context, MusicMaterial material, View itemView, ImageView playIcon, ImageView icon) {
        this.context = context;
        this.material = material;
        this.itemView = itemView;
        this.playIcon = playIcon;
        this.icon = icon;
    }

    @Override
    protected MediaPlayer doInBackground(String... params) {
        // Only an empty string falls through to the next source; a null path is not replaced.
        String path = material.getAudioPath();
        if ("".equals(path)) {
            path = material.getMusicPath();
        }
        if ("".equals(path)) {
            path = material.getFileName();
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, Uri.parse(path));
            // prepare() blocks until the source is ready, which is why it runs here and not on the
            // main thread.
            mp.prepare();
            return mp;
        } catch (Exception e) {
            Logger.logError("AudioPlayTask", "cannot play " + path + ": " + e);
            // A player that failed to prepare is released, and null tells onPostExecute to skip
            // playback.
            mp.release();
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaPlayer mp) {
        // The row is enabled again first, whether preparation failed, was stopped or succeeded.
        itemView.setEnabled(true);
        if (mp == null) {
            return;
        }
        if (stopped) {
            mp.release();
            return;
        }
        player = mp;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Playing to the end goes through stop(), which releases the player and restores
                // the icon.
                stop();
            }
        });
        player.start();
        showPlaying(true);
    }

    /**
     * Before preparation ends, this only sets the flag and restores the icons. Repeated calls just
     * restore them again.
     */
    public void stop() {
        stopped = true;
        if (player != null) {
            player.release();
            player = null;
        }
        showPlaying(false);
    }

    /** The row's views, after the list gave the row another view. */
    public void bindViews(ImageView playIcon, ImageView icon) {
        this.playIcon = playIcon;
        this.icon = icon;
        showPlaying(player != null);
    }

    private void showPlaying(boolean playing) {
        playIcon.setVisibility(playing ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the icon's space in the layout while it is hidden.
        icon.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
        Drawable drawable = playIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            if (playing) {
                ((AnimationDrawable) drawable).start();
            } else {
                ((AnimationDrawable) drawable).stop();
            }
        }
    }
}
