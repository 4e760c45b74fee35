package com.pribelio.starmagic.util.superlistviewandgridview;

/**
 * Told when a list is scrolled near its end, so the next page can be loaded.
 */
public interface OnLoadMoreListener {
    /**
     * @param itemCount           items in the list
     * @param itemsBeforeMore     how close to the end the list had to come
     * @param lastVisiblePosition position after the last item on screen
     */
    void onLoadMore(int itemCount, int itemsBeforeMore, int lastVisiblePosition);
}
