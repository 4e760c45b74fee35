package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AdapterView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.FxManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ConfigFilterActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A project of two 2-second photos, as the editor holds it. */
    static MediaDatabase project(TemporaryFolder folder) throws IOException {
        // Clips are added from two real 640x480 PNGs. addClip must return 0 for each one.
        MediaDatabase project = new MediaDatabase(folder.newFolder().getPath(), "temp");
        for (String name : new String[] {"a.png", "b.png"}) {
            File file = folder.newFile(name);
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
            assertEquals(0, project.addClip(file.getPath(), "image/video", true));
        }
        return project;
    }

    /** Opens a tool screen with the extras EditorActivity gives it, its preview laid out. */
    static <T extends Activity> T openFromEditor(Class<T> screen, MediaDatabase project, float renderTime) {
        // The extras are the ones EditorActivity sends: the project, the render time, the clip
        // index and the preview size.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        Bundle bundle = new Bundle();
        bundle.putSerializable("serializableImgData", project);
        intent.putExtra("editorRenderTime", renderTime);
        intent.putExtra("editorClipIndex", 0);
        intent.putExtra("glWidthEditor", 320);
        intent.putExtra("glHeightEditor", 240);
        intent.putExtras(bundle);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Window focus and 500 ms of main-looper time let the preview lay out before any tap.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    private static MediaDatabase result(Activity screen, int code) {
        assertEquals(code, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        return (MediaDatabase) shadowOf(screen).getResultIntent().getSerializableExtra("serializableImgData");
    }

    private static void pickFilter(Activity screen, int position) {
        ((AdapterView<?>) screen.findViewById(R.id.hlv_fx)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aFilterPickedForOneClipIsKeptOnThatClipOnly() throws IOException {
        ConfigFilterActivity screen = openFromEditor(ConfigFilterActivity.class, project(folder), 0f);
        pickFilter(screen, 3);

        // Leaving by back asks whether to keep the change, and the dialog's OK saves it.
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();

        // The screen returns result code 11 with the edited project.
        MediaDatabase back = result(screen, 11);
        assertEquals(FxManager.getFxIdByIndex(3), back.getClip(0).fxFilterEntity.filterId);
        // The second clip must not receive the filter picked for the first.
        assertNotEquals(FxManager.getFxIdByIndex(3), back.getClip(1).fxFilterEntity.filterId);
    }

    @Test
    public void applyToAllGivesEveryClipTheFilterOfTheSelectedClip() throws IOException {
        ConfigFilterActivity screen = openFromEditor(ConfigFilterActivity.class, project(folder), 0f);
        ((AdapterView<?>) screen.findViewById(R.id.clipgridview)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pickFilter(screen, 5);

        shadowOf(screen).clickMenuItem(R.id.action_next_tick);
        // This dialog button applies the selected clip's filter to every clip.
        ShadowDialog.getLatestDialog().findViewById(R.id.opera_current_values).performClick();

        MediaDatabase back = result(screen, 11);
        for (MediaClip clip : back.getClipArray()) {
            assertEquals(FxManager.getFxIdByIndex(5), clip.fxFilterEntity.filterId);
            // The stored index must be FxManager's value for the filter id with 0 passed, on every
            // clip.
            assertEquals((int) FxManager.getFxInteger(FxManager.getFxIdByIndex(5), 0), clip.fxFilterEntity.index);
        }
    }
}
