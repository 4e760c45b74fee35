package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import com.pribelio.starmagic.clip.FxItemEntity;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The effects screen, opened from the editor's tool list. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFxActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Advances the paused main looper by ms of fake time, running every posted and delayed task
     * due by then, so UI work set off by a click has finished before the test looks at it.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Makes any bindService call with an intent for this service get the binder of a real instance
     * built by Robolectric, so the bind succeeds and the connection callback gets a working
     * service.
     */
    private static void serve(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
    }

    /** The editor as the clip picker opens it. */
    static EditorActivity openEditor(MediaDatabase project) {
        return openEditor(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("serializableImgData", project)
                .putExtra("load_type", "image/video")
                .putExtra("is_from_editor_choose", true)
                .putExtra("isone_clip", "false"));
    }

    /** The editor opened with the intent, its window focused and its sound services at hand. */
    static EditorActivity openEditor(Intent intent) {
        // The permission grant and service bindings must be in place before setup(), which runs
        // the editor from onCreate through onResume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve(AudioClipService.class);
        serve(VoiceClipService.class);
        serve(FxSoundService.class);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        // setup() does not give the window focus, so the focus change is sent here, and work the
        // screen starts on focus runs before the test goes on.
        controller.windowFocusChanged(true);
        idle(500);
        return controller.get();
    }

    /** Taps a tool of the editor's edit tab; returns the screen it asks for. */
    static ShadowActivity.IntentForResult openTool(EditorActivity editor, int position) {
        // The tool list belongs to the edit tab, so that tab is opened first.
        editor.findViewById(R.id.toolbox_edit).performClick();
        AdapterView<?> tools = (AdapterView<?>) editor.findViewById(R.id.ln_editor_advance);
        tools.performItemClick(null, position, position);
        // This is null if the tap started no screen, and callers then fail when they read from it.
        ShadowActivity.IntentForResult next = shadowOf(editor).getNextStartedActivityForResult();
        return next;
    }

    /** The screen's result handed back to the editor; the editor's next tool opens with the project it holds then. */
    static MediaDatabase backInEditor(EditorActivity editor, ShadowActivity.IntentForResult opened, Activity screen, int tool) {
        // The result is only handed back once the screen has finished itself.
        assertTrue(screen.isFinishing());
        shadowOf(editor).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(500);
        // The editor's project is read back by reopening a tool and taking the project it passes
        // on in its intent.
        return (MediaDatabase) openTool(editor, tool).intent.getSerializableExtra("serializableImgData");
    }

    /** A downloaded visual effect in the folder of built-in effect 1, 1.5 s long. */
    private static void effectMaterial() throws IOException {
        // The folder name starts with the effect id 1, which the test later checks as fxId.
        File dir = new File(StoragePaths.getFxDir() + "1material");
        dir.mkdirs();
        // "type":2 is the value later checked as fxType; the sound list is empty, so the effect
        // brings no sounds.
        Files.write(new File(dir, "sound.json").toPath(), ("{\"duration\":1500,\"type\":2,\"width\":200,\"height\":100,"
                + "\"scale\":0.5,\"gravity\":5,\"isGravity\":1,\"sounds\":[]}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void anEffectAddedWithItsTimeRangeComesBackToTheEditor() throws IOException {
        effectMaterial();
        EditorActivity editor = openEditor(ConfigFilterActivityTest.project(folder));
        ShadowActivity.IntentForResult opened = openTool(editor, 12);
        assertEquals(ConfigFxActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The effects screen must be opened with request code 2.
        assertEquals(2, opened.requestCode);

        ActivityController<ConfigFxActivity> controller = Robolectric.buildActivity(ConfigFxActivity.class, opened.intent).setup();
        controller.windowFocusChanged(true);
        idle(500);
        ConfigFxActivity screen = controller.get();

        // Add: the effect list pops up; its third item (after the store and "none") is built-in effect 1.
        screen.findViewById(R.id.conf_add_music).performClick();
        idle(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) popup.getContentView().findViewById(R.id.rv_effect);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these calls position 2 would have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 400);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        popup.getContentView().findViewById(R.id.btn_config_text_ok).performClick();
        idle(500);

        // Its time range: 0.5 s to 3 s.
        screen.findViewById(R.id.bt_duration_selection).performClick();
        // Times are typed in seconds and stored in ms: 0.5 becomes 500 and 3.0 becomes 3000.
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.dialog_edit).setText("0.5");
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.dialog_edit_end).setText("3.0");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        idle(500);

        shadowOf(screen).clickMenuItem(R.id.action_next_tick);
        // The tick must finish with result code 6.
        assertEquals(6, shadowOf(screen).getResultCode());
        // The editor's next tool is opened so the test can read the project as the editor holds it
        // after the result.
        MediaDatabase back = backInEditor(editor, opened, screen, 12);
        assertEquals(1, back.getFxU3DEntityList().size());
        FxItemEntity effect = back.getFxU3DEntityList().get(0);
        assertEquals(1, effect.fxId);
        assertEquals(2, effect.fxType);
        assertEquals(500, effect.gVideoStartTime);
        assertEquals(3000, effect.gVideoEndTime);
    }
}
