package com.pribelio.starmagic.task;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pribelio.starmagic.audio.AudioPlayTask;
import com.pribelio.starmagic.model.MusicMaterial;

/** The audio picker's row preview: the same playback as the store's rows (AudioPlayTask). */
public class AudioPreviewTask extends AudioPlayTask {

    public AudioPreviewTask(MusicMaterial material, View itemView, ImageView playIcon, ImageView icon, Button addButton) {
        // The row view supplies the context, so itemView must not be null.
        super(itemView.getContext(), material, itemView, playIcon, icon);
    }

    public void bindViews(ImageView playIcon, ImageView icon, Button addButton) {
        bindViews(playIcon, icon);
    }
}
