package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.service.AudioClipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

@RunWith(RobolectricTestRunner.class)
public class ConfigMusicActivityTest {

    @Test
    public void musicPickedAtTheCursorComesBackPlacedToTheEndAndASecondFindsNoRoom() {
        // This binding is keyed by component name, not by intent, so every bind to
        // AudioClipService gets this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioClipService.class),
                Robolectric.setupService(AudioClipService.class).onBind(null));
        // The project is one 10 s picture, so it ends at 10000 ms.
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        MediaClip picture = new MediaClip("/p/a.jpg", null);
        picture.duration = 10000;
        project.getClipArray().add(picture);

        // the extras of the editor's music menu, timeline mode (request 2)
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putSerializable("serializableImgData", project);
        intent.putExtra("load_type", "image/video");
        intent.putExtra("musicset_video", 50);
        intent.putExtra("musicset_voice", 50);
        // The cursor is at 2.5 s, which is where the first music must start (2500).
        intent.putExtra("editorRenderTime", 2.5f);
        intent.putExtra("editorClipIndex", 0);
        intent.putExtra("glWidthEditor", 640);
        intent.putExtra("glHeightEditor", 360);
        intent.putExtras(data);
        ConfigMusicActivity activity = Robolectric.buildActivity(ConfigMusicActivity.class, intent).setup().get();

        activity.findViewById(R.id.bt_music_add).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicActivityNew.class.getName(), chooser.getComponent().getClassName());
        // The song is 30 s long, more than the 7.5 s left after the cursor, so it is checked below
        // to end at the project's end, 10000.
        SoundEntity song = SoundEntity.createSoundEntity("song", "/m/song.mp3", 0, 0, 30000, 30000, false, 50);
        // The result code comes from the chooser intent's own RESULT_CODE extra, so it matches
        // whatever code the screen waits for.
        shadowOf(activity).receiveResult(chooser, chooser.getIntExtra("RESULT_CODE", 0),
                new Intent().putExtra("item", song).putExtra("serializableImgData", project));

        // a second music with the cursor inside the first would start after the project's end: no room
        activity.findViewById(R.id.bt_music_add).performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        // The cursor is still at 2.5 s, inside the first music (2500–10000). The next free start
        // is 10000, the project's end, so a toast reports there is no room.
        shadowOf(activity).receiveResult(chooser, chooser.getIntExtra("RESULT_CODE", 0), new Intent().putExtra("item",
                SoundEntity.createSoundEntity("more", "/m/more.mp3", 0, 0, 30000, 30000, false, 50)));
        assertEquals(activity.getString(R.string.music_timeline_no_room), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.tv_toast_content)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_next_tick);
        assertEquals(2, shadowOf(activity).getResultCode());
        MediaDatabase result = (MediaDatabase) shadowOf(activity).getResultIntent().getSerializableExtra("serializableImgData");
        assertEquals(1, result.getSoundList().size());
        SoundEntity placed = result.getSoundList().get(0);
        // The picked entity itself must be stored, not a copy of it.
        assertSame(song, placed);
        assertEquals(2500, placed.gVideoStartTime);
        assertEquals(10000, placed.gVideoEndTime);
    }
}
