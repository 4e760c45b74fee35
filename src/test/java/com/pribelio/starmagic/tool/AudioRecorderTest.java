package com.pribelio.starmagic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.pribelio.starmagic.filter.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The shadow replaces the recorder for every MediaRecorder in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecorderTest.DeviceRecorder.class)
public class AudioRecorderTest {

    /** The device's recorder: it writes sound to the output file while it records. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            // The stock shadow writes nothing, so these 12 bytes are what makes the recorded file
            // non-empty.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void recordsTheMicrophoneIntoAFileInTheRecordFolder() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A second start while recording returns 1 instead of 4. The single stop below still
        // yields one file.
        assertEquals(4, AudioRecorder.startRecording(context));
        assertEquals(1, AudioRecorder.startRecording(context));
        String path = AudioRecorder.stopRecording(context);

        File file = new File(path);
        // The file is named by date and time: 8 digits, an underscore, 6 digits, then .aac.
        assertTrue(file.getName().matches("\\d{8}_\\d{6}\\.aac"));
        // the record folder is fixed when AudioRecorder loads, which may be in an earlier test's sandbox
        assertEquals(new File(StoragePaths.getRecordDir()).getName(), file.getParentFile().getName());
        assertTrue(file.length() > 0);
        // Stopping when nothing is recording returns null.
        assertEquals(null, AudioRecorder.stopRecording(context));
    }
}
