package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.tool.FreePuzzleView;
import com.pribelio.starmagic.tool.PuzzleCell;
import com.pribelio.starmagic.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Native graphics make PNG encoding and decoding real, so the saved sticker has a real 200 px
 * width to check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigStickerActivityTest {

    static ConfigStickerActivity openStickers() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A render time of 1 s puts the cursor at 1 s, and the sticker is checked to start at 1000
        // ms.
        ConfigStickerActivity activity = Robolectric.buildActivity(ConfigStickerActivity.class,
                ConfigTextActivityTest.editorExtras(ConfigTextActivityTest.pictureProject(), 1f))
                .setup().windowFocusChanged(true).get();
        ConfigTextActivityTest.idle();
        return activity;
    }

    /**
     * Presses the tick, checks that the screen finished with result code 7, and returns the
     * project it hands back.
     */
    static MediaDatabase done(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next_tick);
        assertTrue(activity.isFinishing());
        assertEquals(7, shadowOf(activity).getResultCode());
        return (MediaDatabase) shadowOf(activity).getResultIntent().getSerializableExtra("serializableImgData");
    }

    /** The add button opens the picture chooser (request 22); the user picks file. */
    private static void pickPicture(ConfigStickerActivity activity, File file) {
        activity.findViewById(R.id.ib_add_sticker_conf_sticker).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The picture chooser must be opened with request code 22.
        assertEquals(22, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        ConfigTextActivityTest.idle();
    }

    /**
     * Depth-first search for a Button whose text matches exactly; returns null if there is none.
     * The crop screen's OK button is found by its label.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // x and y are relative to the view. Down time and event time are the same, with no meta
        // keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aStickerIsAddedMovedAndScaledAndAGifStickerToo() throws IOException {
        ConfigStickerActivity activity = openStickers();

        // a picture goes through the crop screen and comes back as a sticker
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPicture(activity, picture);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // A picture other than a small GIF first goes to the crop screen with request code 69.
        assertEquals(69, crop.requestCode);
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // Pressing OK on the real crop screen builds the result intent with the cropped file.
        button(cropScreen.getWindow().getDecorView(), cropScreen.getString(android.R.string.ok)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        ConfigTextActivityTest.idle();

        // moved 30 px right, then its corner pulled out to twice the size
        FreePuzzleView puzzle = (FreePuzzleView) activity.findViewById(R.id.freepuzzleview_sticker);
        // The sticker just added is the selected cell, so the touches act on it.
        PuzzleCell cell = puzzle.getTokenList().getSelectedCell();
        PointF c = cell.getCenter();
        touch(puzzle, MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(puzzle, MotionEvent.ACTION_MOVE, c.x + 30, c.y);
        touch(puzzle, MotionEvent.ACTION_UP, c.x + 30, c.y);
        // The centre is read again after the move, and the saved stickerPosX must match it.
        c = cell.getCenter();
        // The corner handle sits half the size away from the centre. Dragging it to twice that
        // distance doubles the size. For example, half.x 100 means the corner moves from +100 to
        // +200 and the expected width is 400.
        PointF half = new PointF(cell.getSize().x / 2, cell.getSize().y / 2);
        touch(puzzle, MotionEvent.ACTION_DOWN, c.x + half.x, c.y + half.y);
        touch(puzzle, MotionEvent.ACTION_MOVE, c.x + 2 * half.x, c.y + 2 * half.y);
        touch(puzzle, MotionEvent.ACTION_UP, c.x + 2 * half.x, c.y + 2 * half.y);
        ConfigTextActivityTest.idle();

        // a GIF narrower than 512 px is added without cropping
        BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "moving.gif");
        ImageIO.write(frame, "gif", gif);
        pickPicture(activity, gif);

        MediaDatabase result = done(activity);
        assertEquals(2, result.getStickerList().size());
        FxStickerEntity sticker = result.getStickerList().get(0);
        // The cropped picture is saved as a PNG under UserSticker and keeps its 200 px width.
        assertTrue(sticker.path.endsWith(".png"));
        assertTrue(sticker.path.contains("UserSticker"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sticker.path, size);
        assertEquals(200, size.outWidth);
        assertEquals(c.x, sticker.stickerPosX, 0.5);
        assertEquals(2 * half.x * 2, sticker.stickerWidth, 1);
        assertEquals(1000, sticker.gVideoStartTime);
        assertEquals(gif.getAbsolutePath(), result.getStickerList().get(1).path);
    }
}
