package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.pribelio.starmagic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;
import org.xvideo.videoeditor.database.VideoEditData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Native graphics make Bitmap.compress write a real PNG for the clip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTextActivityTest {

    /** A project of one 6 s picture. */
    static MediaDatabase pictureProject() throws IOException {
        // 320×180 matches the glWidthEditor and glHeightEditor given in editorExtras.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        MediaClip clip = new MediaClip(file.getAbsolutePath(), null);
        clip.mediaType = VideoEditData.IMAGE_TYPE;
        clip.video_w_real = 320;
        clip.video_h_real = 180;
        clip.duration = 6000;
        project.getClipArray().add(clip);
        return project;
    }

    /** The extras EditorActivity's tool list gives the text and sticker screens (request 2). */
    static Intent editorExtras(MediaDatabase project, float renderTime) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("serializableImgData", project);
        intent.putExtra("editorRenderTime", renderTime);
        intent.putExtra("editorClipIndex", 0);
        intent.putExtra("glWidthEditor", 320);
        intent.putExtra("glHeightEditor", 180);
        intent.putExtras(bundle);
        return intent;
    }

    static void idle() {
        // One second of fake looper time, enough for the delayed UI work in these screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTextAddedWithAFontAndATimeRangeComesBackInTheProject() throws IOException {
        // External storage is marked mounted before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigTextActivity activity = Robolectric.buildActivity(ConfigTextActivity.class,
                editorExtras(pictureProject(), 1f)).setup().windowFocusChanged(true).get();
        idle();

        // a text typed at the cursor (1 s) gets 2 s
        activity.findViewById(R.id.ib_add_text_conf_text).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_edit)).setText("Hello");
        input.findViewById(R.id.bt_dialog_ok).performClick();
        idle();

        // the style popup opens on it: the font tab, then the second font ("serif")
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ((RadioButton) content.findViewById(R.id.toolbox_default_font)).setChecked(true);
        RecyclerView fonts = (RecyclerView) content.findViewById(R.id.rv_default_font);
        // The list needs a layout pass before it has view holders to click.
        fonts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        fonts.layout(0, 0, 1000, 400);
        // Position 1 is the second font, checked below as "serif".
        fonts.findViewHolderForAdapterPosition(1).itemView.performClick();
        content.findViewById(R.id.btn_config_text_ok).performClick();
        idle();

        shadowOf(activity).clickMenuItem(R.id.action_next_tick);
        assertTrue(activity.isFinishing());
        // The tick must finish with result code 8.
        assertEquals(8, shadowOf(activity).getResultCode());
        MediaDatabase result = (MediaDatabase) shadowOf(activity).getResultIntent()
                .getSerializableExtra("serializableImgData");
        assertEquals(1, result.getTextList().size());
        TextEntity text = result.getTextList().get(0);
        assertEquals("Hello", text.title);
        assertEquals("serif", text.font_type);
        // The text starts at the 1 s cursor and gets 2 s, so it ends at 3000.
        assertEquals(1000, text.gVideoStartTime);
        assertEquals(3000, text.gVideoEndTime);
        // Adding text must leave the clip list unchanged.
        assertEquals(1, result.getClipArray().size());
    }
}
