package com.pribelio.starmagic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreePuzzleViewTest {
    private FreePuzzleView view;
    private PuzzleCell cell;
    private int changedType = -1;
    private float changedX, changedY, changedScale, changedRotation;
    /**
     * NaN makes the drag test fail if the up callback never runs, as -1 does for the change type.
     */
    private float upDx = Float.NaN;
    private PuzzleCell deleteRequested;

    @Before
    public void setUp() {
        // The view is 400 by 400 in a parent. The 100 by 50 cell sits centred at 200, 200, so its
        // corners are at 150, 175 and 250, 225.
        view = new FreePuzzleView(RuntimeEnvironment.getApplication(), null);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        view.layout(0, 0, 400, 400);
        view.setTokenList("FreePuzzleViewFxTextEntity");
        cell = view.addCell("hi", new int[]{0, 0, 100, 50}, 0, 0, 0, 0);
        cell.setId(7);
        view.setIsDrawShow(true);
        view.setTouchListener(new FreePuzzleView.FreePuzzleTouchListener() {
            public void onCellChanged(int type, Matrix matrix, float dx, float dy, float scaleSx, float scaleSy,
                                      float rotationChange, float[] touchPoints, float posX, float posY,
                                      float rotateRest, double touchDistance, float touchAngle, boolean multiTouch) {
                changedType = type;
                changedX = posX;
                changedY = posY;
                changedScale = scaleSx;
                changedRotation = rotateRest;
            }

            public void onUpDateChanged(int type, Matrix matrix, float dx, float dy, float rotationChange,
                                        float posX, float posY, boolean isSilent, boolean multiTouch) {
                upDx = dx;
            }

            public void onMoveDragStateChanged(boolean startDrag) {
            }

            public void onTouchDown() {
            }

            public void onDoubleTap() {
            }

            public void onTouchAt(float x, float y) {
            }

            public void onDragSelectChanged(boolean selected) {
            }
        });
        view.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
            public void onCellDeleteRequested(PuzzleCell requested) {
                deleteRequested = requested;
            }
        });
    }

    /**
     * Single-pointer events with equal down and event times and no meta state.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragMovesTheCellAndReportsItsNewCentre() {
        assertEquals(new PointF(200, 200), cell.getCenter());
        // Dragging from the centre by 30, 10 moves the centre to 230, 210 and reports dx 30 on
        // release.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 230, 210);
        touch(MotionEvent.ACTION_UP, 230, 210);
        assertEquals(new PointF(230, 210), cell.getCenter());
        assertEquals(1, changedType);
        assertEquals(230, changedX, 0.01);
        assertEquals(210, changedY, 0.01);
        assertEquals(30, upDx, 0.01);
    }

    @Test
    public void cornerHandleScalesAndRotatesAroundTheCentre() {
        // The right-bottom corner is 50, 25 from the centre; pulling it to 100, 50 doubles the cell.
        touch(MotionEvent.ACTION_DOWN, 250, 225);
        // 100, 50 from the centre against the corner's 50, 25 gives scale 2, so the cell becomes
        // 200 by 100.
        touch(MotionEvent.ACTION_MOVE, 300, 250);
        assertEquals(3, changedType);
        assertEquals(2, changedScale, 0.001);
        assertEquals(200, cell.getSize().x, 0.01);
        assertEquals(100, cell.getSize().y, 0.01);
        // Turning the same pull a quarter round turns the cell by 90 degrees; the centre stays.
        touch(MotionEvent.ACTION_MOVE, 200 - 25, 200 + 50);
        touch(MotionEvent.ACTION_UP, 200 - 25, 200 + 50);
        assertEquals(90, changedRotation, 0.01);
        assertEquals(90, view.getRotation(cell), 0.01);
        assertEquals(1, changedScale, 0.001);
        assertEquals(new PointF(200, 200), cell.getCenter());
    }

    @Test
    public void leftTopHandleAsksToDeleteTheCell() {
        // 150, 175 is the left-top corner, 50, 25 from the centre. A tap there asks for deletion
        // and does not move the cell.
        touch(MotionEvent.ACTION_DOWN, 150, 175);
        touch(MotionEvent.ACTION_UP, 150, 175);
        assertSame(cell, deleteRequested);
        assertEquals(new PointF(200, 200), cell.getCenter());
    }
}
