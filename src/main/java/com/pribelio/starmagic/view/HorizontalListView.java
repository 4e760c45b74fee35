package com.pribelio.starmagic.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its items out side by side and scrolls sideways. Only the items that can be
 * seen are children; the others are recycled. A tap on an item reports an item click, a long
 * press an item long click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /** Adapter position of the first child and the x of its left edge (0 or less). */
    private int firstPosition;
    private int firstLeft;
    /**
     * Pixels dragged since the last layout, taken off firstLeft there. Positive moves the content
     * left.
     */
    private int pendingScroll;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final LinkedList<View> recycled = new LinkedList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetChildren();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, which keeps the scroll place, invalidated data sends the list back
            // to its start.
            firstPosition = 0;
            firstLeft = 0;
            resetChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling.
                scroller.forceFinished(true);
                // The detector reports the rest of the gesture only when the down event is
                // accepted.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a drag starts, the parent may not take the gesture over.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollByPixels(Math.round(distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling runs unbounded from 0; computeScroll turns each step of its x into a
                // scroll. The velocity is negated to match the sign of onScroll's distance.
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                // Reset so that the first fling step is measured from 0, not from an earlier
                // fling.
                lastFlingX = 0;
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = childIndexAt(e.getX(), e.getY());
                if (index >= 0) {
                    int position = firstPosition + index;
                    performItemClick(getChildAt(index), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt(e.getX(), e.getY());
                if (index >= 0 && getOnItemLongClickListener() != null) {
                    int position = firstPosition + index;
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this,
                            getChildAt(index), position, adapter.getItemId(position));
                }
            }
        });
    }

    private int lastFlingX;

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            scrollByPixels(x - lastFlingX);
            lastFlingX = x;
            postInvalidateOnAnimation();
        }
    }

    private int childIndexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event, even those a child consumed, so taps on clickable item
        // views still give item clicks.
        return gestureDetector.onTouchEvent(ev) || handled;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Otherwise changes to the old adapter would keep resetting this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        firstPosition = 0;
        firstLeft = 0;
        // Views built by the old adapter are not handed to the new one.
        recycled.clear();
        resetChildren();
    }

    private void resetChildren() {
        // The children are rebuilt from firstPosition and firstLeft at the next layout.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // The item goes to the left edge. The next layout may pull it back to avoid a trailing
        // gap, or restart at 0 if the position is past the end.
        firstPosition = position;
        firstLeft = 0;
        resetChildren();
    }

    private void scrollByPixels(int dx) {
        pendingScroll += dx;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // The data shrank below the first shown item, so the list starts over.
        if (firstPosition >= adapter.getCount()) {
            firstPosition = 0;
            firstLeft = 0;
            removeAllViewsInLayout();
        }
        // The drag is applied before fill so that the right items are dropped and added.
        firstLeft -= pendingScroll;
        pendingScroll = 0;
        fill();
        // No gap is left before the first item or, when the items are wider than the view,
        // after the last one.
        if (firstPosition == 0 && firstLeft > 0) {
            firstLeft = 0;
        } else if (getChildCount() > 0 && firstPosition + getChildCount() == adapter.getCount()) {
            // Width 500, firstLeft -120, children 560 wide: the right edge is at 440, so firstLeft
            // becomes -60. The second fill may add items in front, and the clamp below then stops
            // a gap at the start.
            int gap = getWidth() - (firstLeft + childrenWidth());
            if (gap > 0) {
                firstLeft += gap;
                fill();
                if (firstPosition == 0 && firstLeft > 0) {
                    firstLeft = 0;
                }
            }
        }
        int x = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit side by side from firstLeft, top-aligned, at their measured size.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    private int childrenWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    /** Drops the children that left the view and adds the ones that came into it. */
    private void fill() {
        // Children wholly left of the view are dropped, and the next one becomes first.
        while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
            firstLeft += getChildAt(0).getMeasuredWidth();
            recycle(0);
            firstPosition++;
        }
        // The last child is dropped while the ones before it already reach the right edge.
        while (getChildCount() > 0 && firstLeft + childrenWidth() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= getWidth()) {
            recycle(getChildCount() - 1);
        }
        int right = firstLeft + childrenWidth();
        // Items are appended until the right edge is covered or the adapter runs out.
        while (right < getWidth() && firstPosition + getChildCount() < adapter.getCount()) {
            right += addItem(firstPosition + getChildCount(), -1);
        }
        // Items are put in front while a gap shows at the left. Dropping runs first, so these adds
        // can reuse the dropped views.
        while (firstLeft > 0 && firstPosition > 0) {
            firstPosition--;
            firstLeft -= addItem(firstPosition, 0);
        }
    }

    private void recycle(int index) {
        recycled.offer(getChildAt(index));
        // The "InLayout" variants do not request another layout while one is running.
        removeViewInLayout(getChildAt(index));
    }

    private int addItem(int position, int index) {
        // An empty pool gives null, so the adapter builds a new view.
        View child = adapter.getView(position, recycled.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        // Only a positive width is exact. Wrap and match parent both let the child choose its
        // width. For height, match parent takes this view's height and wrap is limited by it.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), params.height == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        return child.getMeasuredWidth();
    }
}
