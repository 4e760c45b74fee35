package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pribelio.starmagic.R;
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
import org.xvideo.videoeditor.database.MediaDatabase;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditorPreviewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric binds nothing by itself; this hands back the real service's binder for an intent
     * naming the service, so the screen's bindService connects.
     */
    private static void serve(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
    }

    @Test
    public void theFullScreenPreviewPlaysTheProjectAndHandsItBack() throws Exception {
        serve(AudioClipService.class);
        serve(VoiceClipService.class);
        serve(FxSoundService.class);
        MediaDatabase project = ConfigFilterActivityTest.project(folder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorPreviewActivity.class);
        intent.putExtra("editorRenderTime", 0f);
        intent.putExtra("editorClipIndex", 0);
        intent.putExtra("serializableImgData", project);
        intent.putExtra("glWidthEditor", 320);
        intent.putExtra("glHeightEditor", 240);
        intent.putExtra("isPlaying", true);
        ActivityController<EditorPreviewActivity> controller =
                Robolectric.buildActivity(EditorPreviewActivity.class, intent).setup();
        // Focus is given as a device would once the window shows; the test then expects playback
        // running.
        controller.windowFocusChanged(true);
        EditorPreviewActivity screen = controller.get();
        // Advances the looper's clock one second so the screen's posted updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // The second time label is expected to read the project's length, four seconds.
        assertEquals("00:04", ((TextView) screen.findViewById(R.id.tx_bar_2)).getText().toString());
        // One connection per service registered above.
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(R.drawable.btn_preview_pause_normal,
                shadowOf(screen.findViewById(R.id.bt_video_play).getBackground()).getCreatedFromResId());
        // Three more seconds with no touch is expected to hide the control bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_control_view).getVisibility());

        screen.onBackPressed();
        // 15 is the result code the screen returns on back; assertSame shows the very object given
        // in comes back out.
        assertEquals(15, shadowOf(screen).getResultCode());
        assertSame(project, shadowOf(screen).getResultIntent().getSerializableExtra("serializableImgData"));
    }
}
