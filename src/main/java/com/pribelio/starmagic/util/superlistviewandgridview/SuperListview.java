package com.pribelio.starmagic.util.superlistviewandgridview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list inside a pull-to-refresh layout, with a progress bar at the bottom while more items load.
 * The load-more listener hears once the list is scrolled to within itemsBeforeMore items of its
 * end; it is not told again until hideMoreProgress.
 */
public class SuperListview extends FrameLayout implements AbsListView.OnScrollListener {
    private final SwipeRefreshLayout swipeToRefresh;
    private final AbsListView list;
    private final ProgressBar moreProgress;
    private OnLoadMoreListener loadMoreListener;
    private int itemsBeforeMore;
    /**
     * Blocks repeated load-more calls. Set when the listener fires or on showMoreProgress; cleared
     * only by hideMoreProgress.
     */
    private boolean loadingMore;

    public SuperListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeToRefresh = new SwipeRefreshLayout(context);
        // Pull to refresh stays off until setRefreshListener, so a pull does nothing before then.
        swipeToRefresh.setEnabled(false);
        // createList runs here, before any subclass fields are set; overrides must rely only on
        // their arguments.
        list = createList(context, attrs);
        list.setOnScrollListener(this);
        swipeToRefresh.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(swipeToRefresh, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        moreProgress = new ProgressBar(context);
        moreProgress.setVisibility(View.GONE);
        // The progress bar lies over the bottom of the list rather than below it.
        addView(moreProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    protected AbsListView createList(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    public AbsListView getList() {
        return list;
    }

    public SwipeRefreshLayout getSwipeToRefresh() {
        return swipeToRefresh;
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeToRefresh.setEnabled(true);
        swipeToRefresh.setOnRefreshListener(listener);
    }

    public void setRefreshColors(int color1, int color2, int color3, int color4) {
        swipeToRefresh.setColorSchemeColors(color1, color2, color3, color4);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener, int itemsBeforeMore) {
        loadMoreListener = listener;
        this.itemsBeforeMore = itemsBeforeMore;
    }

    public void showMoreProgress() {
        loadingMore = true;
        moreProgress.setVisibility(View.VISIBLE);
    }

    public void hideMoreProgress() {
        loadingMore = false;
        moreProgress.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position: first 10 with 5 visible gives 15.
        int lastVisible = firstVisibleItem + visibleItemCount;
        // With 20 items, lastVisible 15 and itemsBeforeMore 5, 5 <= 5 fires. An empty list never
        // fires.
        if (loadMoreListener != null && !loadingMore && totalItemCount > 0
                && totalItemCount - lastVisible <= itemsBeforeMore) {
            // Set before calling the listener, so scrolls during the load don't fire again. Until
            // hideMoreProgress is called, the listener is not told again.
            loadingMore = true;
            loadMoreListener.onLoadMore(totalItemCount, itemsBeforeMore, lastVisible);
        }
    }
}
