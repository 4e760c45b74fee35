package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.model.DownloadTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPickerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDownloadedSoundPickedInThePickerIsPlacedAtTheVoiceOverPlayhead() throws Exception {
        DownloadTask download = new DownloadTask();
        // The picker lists downloaded sounds from the download database. Both the saved record and
        // its file under 401material must exist.
        download.materialID = "401";
        download.materialType = 4;
        download.materialName = "Boing";
        download.materialPic = "audio.mp3";
        download.sFilePath = StoragePaths.getMusicDir();
        download.state = 3;
        VideoEditorApplication.getInstance().getDownloadManager().database.save(download);
        // The folder is the material id followed by "material", the same rule as MusicMaterial.
        File sound = new File(StoragePaths.getMusicDir(), "401material/audio.mp3");
        sound.getParentFile().mkdirs();
        sound.createNewFile();

        ConfigVoiceActivity voice = ConfigFilterActivityTest.openFromEditor(ConfigVoiceActivity.class,
                ConfigFilterActivityTest.project(folder), 1.0f);
        voice.findViewById(R.id.conf_add_audio).performClick();
        Intent open = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(AudioPickerActivity.class.getName(), open.getComponent().getClassName());

        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class, open).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.audio_picker_listview);
        // The list loads asynchronously, so the test polls for up to 100 × 20 ms = 2 s, idling the
        // main looper.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lays out the rows, so getChildAt(0) is not null.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.bt_add).performClick();
        // The picker answers with result code 1 and the file path under extra_data.
        assertEquals(1, shadowOf(picker).getResultCode());
        Intent chosen = shadowOf(picker).getResultIntent();
        String path = chosen.getStringExtra("extra_data");
        assertEquals(sound, new File(path));
        // The length must be known before the voice screen prepares the file, since the placed
        // length comes from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));

        shadowOf(voice).receiveResult(open, 1, chosen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(voice).clickMenuItem(R.id.action_next_tick);
        // The edited project comes back as a serialized MediaDatabase.
        MediaDatabase back = (MediaDatabase) shadowOf(voice).getResultIntent().getSerializableExtra("serializableImgData");
        assertEquals(1, back.getVoiceList().size());
        SoundEntity placed = back.getVoiceList().get(0);
        assertEquals(path, placed.path);
        assertEquals(1000, placed.gVideoStartTime, 50);
        // The placed voice-over lasts exactly the file's 1500 ms.
        assertEquals(placed.gVideoStartTime + 1500, placed.gVideoEndTime);
    }
}
