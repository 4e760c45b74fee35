package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List adapter over rows of named values, bound to views as SimpleAdapter binds them; a value
 * bound to an ImageView is an image URL, fetched off the UI thread and kept in memory. While the
 * list flings no fetch starts; when it comes to rest the rows are bound again.
 */
public class GridImageAdapter<T> extends SimpleAdapter implements AbsListView.OnScrollListener {
    /**
     * Cached bitmaps are never evicted. This map and the loading set are only touched on the main
     * thread: in setViewImage and in the runnable posted to the main looper.
     */
    private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    private final Set<String> loading = new HashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so fetches run one at a time in the order they were asked for.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private boolean flinging = false;

    public GridImageAdapter(Context context, List<? extends Map<String, T>> rows, int layout, String[] from,
            int[] to) {
        super(context, rows, layout, from, to);
    }

    @Override
    public void setViewImage(final ImageView view, final String url) {
        // The tag records the URL this view wants now. The result is checked against it, so a
        // recycled view never shows a stale image.
        view.setTag(url);
        Bitmap bitmap = images.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // Clears the previous row's bitmap while this one loads.
        view.setImageDrawable(null);
        // add returns false when a fetch for this URL is already pending, so each URL has at most
        // one fetch in flight. During a fling the view stays blank until the next rebind.
        if (flinging || !loading.add(url)) {
            return;
        }
        loader.execute(new Runnable() {
            public void run() {
                Bitmap fetched = null;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        fetched = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = fetched;
                handler.post(new Runnable() {
                    public void run() {
                        // Removed even on failure, so a later bind of the same URL fetches it
                        // again.
                        loading.remove(url);
                        if (result != null) {
                            images.put(url, result);
                            if (url.equals(view.getTag())) {
                                view.setImageBitmap(result);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than fling, idle or touch scrolling, rebinds all rows. Rows left blank
        // during the fling then start their fetches.
        flinging = scrollState == SCROLL_STATE_FLING;
        if (!flinging) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
