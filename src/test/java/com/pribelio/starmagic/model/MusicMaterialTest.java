package com.pribelio.starmagic.model;

import static org.junit.Assert.assertEquals;

import com.pribelio.starmagic.filter.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A downloaded sound is found in the material folder the download unpacked it to. */
@RunWith(RobolectricTestRunner.class)
public class MusicMaterialTest {

    /**
     * The sound's material folder is named after its status followed by "material", so status 12
     * is looked up in 12material.
     */
    @Test
    public void audioPathFindsTheDownloadedFileAndFallsBackToOtherExtensions() throws Exception {
        MusicMaterial sound = new MusicMaterial();
        sound.setStatus(12);
        sound.setFileName("http://127.0.0.1/files/4/12-Boing.aac");
        File folder = new File(StoragePaths.getMusicDir(), "12material");
        folder.mkdirs();
        // An existing but empty folder gives an empty path, not null.
        assertEquals("", sound.getAudioPath());

        File mp3 = new File(folder, "audio.mp3");
        mp3.createNewFile();
        // With no file of the named extension, audio.mp3 is used instead.
        assertEquals(mp3, new File(sound.getAudioPath()));

        File aac = new File(folder, "audio.aac");
        aac.createNewFile();
        // Once audio.aac exists it is chosen over audio.mp3, matching the .aac in the file name.
        assertEquals(aac, new File(sound.getAudioPath()));
    }
}
