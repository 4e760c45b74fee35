package com.pribelio.starmagic.paintviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pribelio.starmagic.callback.PainterCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make drawing change real bitmap pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintViewTest {
    private PaintView paintView;
    private int painted;

    @Before
    public void setUp() {
        // A 100 by 100 canvas, so the points checked lie inside it.
        paintView = new PaintView(RuntimeEnvironment.getApplication(), 100, 100);
        paintView.setBackGroundColor(Color.WHITE);
        paintView.setPenColor(Color.RED);
        paintView.setPenSize(10);
        // The eraser is wider than the pen, so one erasing pass covers the whole red line.
        paintView.setEraserSize(30);
        paintView.setCallBack(new PainterCallback() {
            public void onPainted() {
                painted++;
            }

            public void onCleared() {
            }
        });
    }

    /** A horizontal stroke across the middle, from x 10 to 90. */
    private void stroke() {
        long down = SystemClock.uptimeMillis();
        // All events share one down time; only the action and coordinates matter.
        paintView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 50, 0));
        for (int x = 20; x <= 80; x += 10) {
            paintView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        paintView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 90, 50, 0));
    }

    @Test
    public void strokeDrawsOnTheBitmapAndUndoTakesItAway() {
        assertEquals(Color.WHITE, paintView.getSnapShoot().getPixel(50, 50));
        stroke();
        assertEquals(Color.RED, paintView.getSnapShoot().getPixel(50, 50));
        // The stroke runs along y 50, and a 10-wide pen leaves y 20 untouched.
        assertEquals(Color.WHITE, paintView.getSnapShoot().getPixel(50, 20));
        // A whole stroke reports onPainted once.
        assertEquals(1, painted);
        assertTrue(paintView.canUndo());
        paintView.undo();
        assertEquals(Color.WHITE, paintView.getSnapShoot().getPixel(50, 50));
        assertTrue(paintView.canRedo());
        paintView.redo();
        assertEquals(Color.RED, paintView.getSnapShoot().getPixel(50, 50));
    }

    @Test
    public void eraserRemovesStrokesButNotTheBackground() {
        stroke();
        // Painter type 2 erases.
        paintView.setCurrentPainterType(2);
        stroke();
        // Erasing brings back the white background, not transparency.
        assertEquals(Color.WHITE, paintView.getSnapShoot().getPixel(50, 50));
        assertEquals(2, paintView.getCurrentPainter());
        assertFalse(paintView.canRedo());
    }
}
