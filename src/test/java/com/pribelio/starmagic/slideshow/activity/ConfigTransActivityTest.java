package com.pribelio.starmagic.slideshow.activity;

import static com.pribelio.starmagic.slideshow.activity.ConfigFxActivityTest.backInEditor;
import static com.pribelio.starmagic.slideshow.activity.ConfigFxActivityTest.idle;
import static com.pribelio.starmagic.slideshow.activity.ConfigFxActivityTest.openTool;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.FxManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The transitions screen, opened from the editor's tool list (position 8). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTransActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ConfigTransActivity open(ShadowActivity.IntentForResult opened) {
        assertEquals(ConfigTransActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The transitions screen must be opened with request code 10.
        assertEquals(10, opened.requestCode);
        ActivityController<ConfigTransActivity> controller = Robolectric.buildActivity(ConfigTransActivity.class, opened.intent).setup();
        controller.windowFocusChanged(true);
        idle(500);
        return controller.get();
    }

    /** Selects a clip on the storyboard, then a transition of the strip for it. */
    private static void pick(ConfigTransActivity screen, int clip, int transition) {
        ((AdapterView<?>) screen.findViewById(R.id.clipgridview)).performItemClick(null, clip, clip);
        // Waits after the clip tap so the transition strip applies to that clip before a
        // transition is tapped.
        idle(500);
        ((AdapterView<?>) screen.findViewById(R.id.hlv_trans)).performItemClick(null, transition, transition);
        idle(500);
    }

    @Test
    public void aTransitionSetOnOneClipThenOnAllComesBackToTheEditor() throws Exception {
        MediaDatabase project = new MediaDatabase(folder.newFolder().getPath(), "temp");
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            File file = folder.newFile(name);
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
            // Each picture must be added with return value 0.
            assertEquals(0, project.addClip(file.getPath(), "image/video", true));
        }
        EditorActivity editor = ConfigFxActivityTest.openEditor(project);

        // One clip: the fade into the third clip, kept on leaving.
        ShadowActivity.IntentForResult opened = openTool(editor, 8);
        ConfigTransActivity screen = open(opened);
        // Clip index 2 is the third clip, and transition position 1 is the fade.
        pick(screen, 2, 1);
        // Back asks whether to keep the changes. OK keeps them and finishes with result code 11.
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals(11, shadowOf(screen).getResultCode());
        MediaDatabase back = backInEditor(editor, opened, screen, 8);
        // The second clip was not picked, so its transition index stays -1.
        assertEquals(-1, back.getClip(1).fxTransEntityNew.index);
        assertEquals(1, back.getClip(2).fxTransEntityNew.index);
        assertEquals(FxManager.getFxTransIdByPosition(1), back.getClip(2).fxTransEntityNew.transId);

        // All clips: the second clip's flash to black, applied to every clip from the tick.
        opened = openTool(editor, 8);
        screen = open(opened);
        // Pressing the tick after picking asks about scope, and opera_current_values applies the
        // pick to every clip.
        pick(screen, 1, 3);
        shadowOf(screen).clickMenuItem(R.id.action_next_tick);
        ShadowDialog.getLatestDialog().findViewById(R.id.opera_current_values).performClick();
        assertEquals(11, shadowOf(screen).getResultCode());
        back = backInEditor(editor, opened, screen, 8);
        for (MediaClip clip : back.getClipArray()) {
            assertEquals(3, clip.fxTransEntityNew.index);
            assertEquals(FxManager.getFxTransIdByPosition(3), clip.fxTransEntityNew.transId);
        }
    }
}
