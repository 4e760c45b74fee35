package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.paintviews.PaintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawStickerActivityTest {

    @Test
    public void aStickerDrawnFromTheStickerScreenIsAdded() throws Exception {
        ConfigStickerActivity stickers = ConfigStickerActivityTest.openStickers();

        // the draw item opens the drawing screen (request 51)
        stickers.findViewById(R.id.ib_draw_sticker_conf_sticker).performClick();
        ShadowActivity.IntentForResult draw = shadowOf(stickers).getNextStartedActivityForResult();
        assertEquals(51, draw.requestCode);
        DrawStickerActivity painter = Robolectric.buildActivity(DrawStickerActivity.class, draw.intent).setup().get();

        PaintView paintView = (PaintView) ((ViewGroup) painter.findViewById(R.id.paintViewLayout_drawsticker)).getChildAt(0);
        // All events share one down time, which is enough for the paint view to see a single
        // stroke.
        long down = SystemClock.uptimeMillis();
        paintView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 50, 0));
        // Ten moves, at x = 30..120 in steps of 10, make a straight stroke from 20 to 130 along y
        // = 50.
        for (int x = 30; x <= 120; x += 10) {
            paintView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        paintView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 130, 50, 0));
        shadowOf(painter).clickMenuItem(R.id.action_next_tick);
        // Up to 100 rounds of 20 ms of real sleep plus 100 ms of main looper time, until the
        // drawing screen finishes.
        for (int i = 0; i < 100 && !painter.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(painter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(painter).getResultCode());
        String path = shadowOf(painter).getResultIntent().getStringExtra("draw_sticker_path");
        // The result carries the path of the saved sticker file, and that file must exist.
        assertTrue(new File(path).isFile());

        // The sticker screen gets the drawing screen's own result intent, as if the drawing screen
        // had returned to it.
        shadowOf(stickers).receiveResult(draw.intent, Activity.RESULT_OK, shadowOf(painter).getResultIntent());
        ConfigTextActivityTest.idle();

        MediaDatabase result = ConfigStickerActivityTest.done(stickers);
        assertEquals(1, result.getStickerList().size());
        FxStickerEntity sticker = result.getStickerList().get(0);
        assertEquals(path, sticker.path);
        assertEquals(1000, sticker.gVideoStartTime);
    }
}
