package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pribelio.starmagic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PaintNewClipActivityTest {

    @Test
    public void aPaintingSavedFromTheEditorComesBackAsAPictureClip() throws InterruptedException {
        // The painting is saved as a file that the last assert checks, so storage has to read as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the extras of the editor's "paint a new clip" (request 5)
        Intent intent = new Intent();
        // Only these extras come from the editor. The 320 by 180 size becomes the clip size
        // checked below.
        intent.putExtra("type", "isFromEditorActivity");
        intent.putExtra("glWidthEditor", 320);
        intent.putExtra("glHeightEditor", 180);
        intent.putExtra("clips_number", 3);
        PaintNewClipActivity activity = Robolectric.buildActivity(PaintNewClipActivity.class, intent).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_next_tick);
        // The save finishes outside the main looper. A real sleep lets it progress, and idling
        // delivers what it posts back. The loop gives up after 100 rounds (about 2 s slept), and
        // the asserts then fail.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertTrue(activity.isFinishing());
        // The result code repeats the editor's request code 5.
        assertEquals(5, shadowOf(activity).getResultCode());
        MediaDatabase painted = (MediaDatabase) shadowOf(activity).getResultIntent().getSerializableExtra("serializableImgData");
        assertEquals(1, painted.getClipArray().size());
        MediaClip clip = painted.getClip(0);
        assertEquals(VideoEditData.IMAGE_TYPE, clip.mediaType);
        assertEquals(1, clip.clipType);
        assertEquals(320, clip.video_w_real);
        assertEquals(180, clip.video_h_real);
        assertTrue(new File(clip.path).isFile());
    }
}
