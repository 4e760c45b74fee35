package com.pribelio.starmagic.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is laid out 480 px wide, so the cursor at its middle sits at screen x 240; the touch
 * helpers and handle positions below rely on that.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTimelineViewTest {
    private TextTimelineView view;
    private TextEntity first;
    private TextEntity second;
    /**
     * These lists record listener callbacks in arrival order, so a test can check the first or the
     * latest one.
     */
    private final List<Object> selected = new ArrayList<>();
    private final List<Float> seeks = new ArrayList<>();
    private final List<Integer> handles = new ArrayList<>();

    @Before
    public void setUp() {
        MediaDatabase project = new MediaDatabase("", "");
        first = text(1, 1000, 3000);
        second = text(2, 5000, 8000);
        project.getTextList().add(first);
        project.getTextList().add(second);
        view = new TextTimelineView(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        view.init(project, 10000);
        view.layout(0, 0, 480, 80);
        view.setOnTimelineListener(new TextTimelineView.TimelineListener() {
            public void onTimelineTouched(TextTimelineView timeline) {
            }

            public void onEntitySelected(TextEntity entity) {
                selected.add(entity);
            }

            public void onSeekRequested(boolean fastSeek, float time) {
                seeks.add(time);
            }

            public void onHandleMoved(int type, TextEntity entity) {
                handles.add(type);
            }

            public void onHandleDragged(int type, TextEntity entity) {
            }

            public void onScrollPositionChanged(int gVideoTime) {
            }
        });
    }

    private static TextEntity text(int id, int start, int end) {
        TextEntity entity = new TextEntity();
        entity.TextId = id;
        entity.gVideoStartTime = start;
        entity.gVideoEndTime = end;
        return entity;
    }

    /**
     * Every event shares one timestamp and y 40, the vertical middle of the 80 px strip, so only
     * the action and x differ.
     */
    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, 40, 0));
    }

    @Test
    public void scrollingMapsTimeToPositionAndReportsTheTextUnderTheCursor() {
        // 6 s lies inside the second text (5000 to 8000 ms), so the cursor starts on that text.
        view.scrollToTime(6000, false);
        int position = view.getTimeline();
        assertEquals(view.msecToPosition(6000), position);
        assertEquals(6000, view.getMsecForTimeline());
        assertEquals(6000, view.positionToMsec(position));

        // Dragging the strip 2 s worth of pixels to the left moves the cursor to 8 s, the end of
        // the second text, which is reported while moving and selected on release.
        int twoSeconds = view.msecToPosition(2000);
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 300 - twoSeconds);
        touch(MotionEvent.ACTION_UP, 300 - twoSeconds);
        assertEquals(8000, view.getMsecForTimeline());
        assertSame(second, selected.get(selected.size() - 1));
        // Seek times are reported in seconds: the first seek during the drag is 8.0, not 8000.
        assertEquals(8.0f, seeks.get(0), 0.001f);
        assertSame(second, view.selectEntityAtCursor(false));
    }

    @Test
    public void draggingTheEndHandleTrimsButKeepsTheMinimumLength() {
        view.scrollToTime(6000, false);
        view.setCurTextEntity(second);
        // The end handle sits at the screen x of 8 s: the cursor (view middle) plus 2 s.
        float endX = 240 + view.msecToPosition(8000) - view.msecToPosition(6000);
        touch(MotionEvent.ACTION_DOWN, endX);
        // Pulling the end handle 1 s to the left trims 8000 to 7000; the 25 ms tolerance absorbs
        // pixel rounding.
        touch(MotionEvent.ACTION_MOVE, endX - view.msecToPosition(1000));
        assertEquals(7000, second.gVideoEndTime, 25);
        // A further pull to 2 s would put the end before the 5000 start, so the end stops at start
        // plus minSoundDuration and the start stays where it was.
        touch(MotionEvent.ACTION_MOVE, endX - view.msecToPosition(6000));
        touch(MotionEvent.ACTION_UP, endX - view.msecToPosition(6000));
        assertEquals(5000 + view.minSoundDuration, second.gVideoEndTime);
        assertEquals(5000, second.gVideoStartTime);
        // The first onHandleMoved callback for this end-handle drag carries type 1.
        assertEquals(Integer.valueOf(1), handles.get(0));
    }
}
