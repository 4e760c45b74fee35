package com.pribelio.starmagic.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {
    private HorizontalListView list;
    private final List<Integer> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        // Ten items of 100 px make 1000 px of content in a 350 px list, so at most 650 px can be
        // scrolled.
        String[] items = new String[10];
        for (int i = 0; i < items.length; i++) {
            items[i] = "item " + i;
        }
        list = new HorizontalListView(RuntimeEnvironment.getApplication(), null);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(list);
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView == null ? new TextView(getContext()) : (TextView) convertView;
                // A fixed 100x60 size puts item n at left edge n * 100 before any scroll.
                view.setLayoutParams(new ViewGroup.LayoutParams(100, 60));
                view.setText(getItem(position));
                // Tags let the test find a child by its adapter position.
                view.setTag("tag" + position);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });
        layout();
    }

    private void layout() {
        // The 350 px width shows items 0 to 2 whole and item 3 cut at 350.
        list.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 350, 60);
    }

    private void touch(int action, float x, long downTime) {
        // One downTime for all events of a gesture lets the list treat them as a single gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 30, 0));
    }

    private void tap(float x) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, down);
        touch(MotionEvent.ACTION_UP, x, down);
    }

    @Test
    public void laysOutTheVisibleItemsSideBySideAndReportsAClick() {
        assertEquals(4, list.getChildCount());
        assertEquals(200, list.findViewWithTag("tag2").getLeft());
        assertEquals(300, list.getChildAt(3).getLeft());
        // x 250 lies in item 2, which spans 200 to 300.
        tap(250);
        assertEquals(2, (int) clicked.get(0));
    }

    @Test
    public void scrollingShowsLaterItemsAndStopsAtTheEnd() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, down);
        // 50 px and then 250 px more make a 300 px drag.
        touch(MotionEvent.ACTION_MOVE, 250, down);
        touch(MotionEvent.ACTION_MOVE, 0, down);
        touch(MotionEvent.ACTION_UP, 0, down);
        // Children are only placed again by a fresh measure and layout after the scroll.
        layout();
        // Scrolled by 300 px, item 3 is now the first one, at the left edge.
        tap(25);
        assertEquals(3, (int) clicked.get(0));
        // Five more drags of 340 px each go far past the 350 px still left, so the list must stop
        // at its end.
        for (int i = 0; i < 5; i++) {
            down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, 340, down);
            touch(MotionEvent.ACTION_MOVE, 300, down);
            touch(MotionEvent.ACTION_MOVE, 0, down);
            touch(MotionEvent.ACTION_UP, 0, down);
            layout();
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("tag9", last.getTag());
        assertEquals(350, last.getRight());
        // x 349 is the last pixel column, inside item 9, which now spans 250 to 350.
        tap(349);
        assertEquals(9, (int) clicked.get(1));
    }
}
