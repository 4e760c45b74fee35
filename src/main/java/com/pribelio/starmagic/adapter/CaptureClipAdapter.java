/*
 * Backs a list of captured clip paths, showing for each a thumbnail, a minute-second duration and
 * a delete button inside a rotatable layout. Durations come from a static synchronized cache
 * shared by every instance and by background loaders. On a cache miss the duration is first looked
 * up synchronously; a negative result hands the path to an AsyncTask, which fills the cache and
 * writes the label only if the row still shows the same clip. Deleting a row changes the shared
 * clips list, then notifies the listener.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.util.ScreenOrientation;
import com.pribelio.starmagic.view.RotateViewGroup;
import com.xvideostudio.videoeditor.activity.Tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;

public class CaptureClipAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader loader;
    /**
     * Public and held by reference, so removals made by the delete button show up in the list the
     * caller passed in.
     */
    public List<String> clips;
    /**
     * Keyed by clip path. It is static, so durations survive adapter recreation, and synchronized
     * because DurationLoader writes to it from a worker thread.
     */
    public static Map<String, Integer> durationCache =
            Collections.synchronizedMap(new HashMap<String, Integer>());

    private OnClipActionListener listener;
    private boolean refreshing = false;
    private int rotation = 0;
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

    Handler handler = new Handler();

    public void updateOrientation(ScreenOrientation orientation, int rotation,
                                  boolean refreshing) {
        this.orientation = orientation;
        this.refreshing = refreshing;
        this.rotation = rotation;

        // The first rebind applies the new orientation with the caller's refreshing flag. The task
        // posted for 500 ms later clears the flag and rebinds again, so the rows settle in their
        // final state.
        notifyDataSetChanged();
        handler.postDelayed(new Runnable() {
            public void run() {
                CaptureClipAdapter.this.refreshing = false;
                notifyDataSetChanged();
            }
        }, 500);
    }

    public CaptureClipAdapter(Context context, List<String> clips,
                              OnClipActionListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        loader = new ImageLoader(context);
        this.clips = clips;
        this.listener = listener;
    }

    public void setListener(OnClipActionListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return this.clips != null ? this.clips.size() : 0;
    }

    public Object getItem(int position) {
        return getClip(position);
    }

    public String getClip(int index) {
        return this.clips != null ? this.clips.get(index) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    private class ClipViewHolder {
        private RotateViewGroup rotateLayout;
        RelativeLayout subscribeLayout;
        LinearLayout videoLayout;
        ImageView srcImage;
        ImageView deleteImage;
        TextView durationText;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ClipViewHolder holder = null;
        if (convertView == null) {
            holder = new ClipViewHolder();
            convertView = inflater
                    .inflate(R.layout.adapter_capture_clip, null);
            holder.rotateLayout = (RotateViewGroup) convertView
                    .findViewById(R.id.item_rotate_layout);
            holder.subscribeLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_subscribe);
            holder.srcImage = (ImageView) convertView
                    .findViewById(R.id.clip_src);
            holder.deleteImage = (ImageView) convertView
                    .findViewById(R.id.clip_del);
            holder.durationText = (TextView) convertView
                    .findViewById(R.id.clip_duration);
            holder.videoLayout = (LinearLayout) convertView
                    .findViewById(R.id.clip_ln_video);

            convertView.setTag(holder);
        } else {
            holder = (ClipViewHolder) convertView.getTag();
        }
        // Applied on every bind, not only on inflation, because a recycled row may still carry an
        // older orientation.
        holder.rotateLayout.applyOrientation(orientation, rotation, refreshing);

        final String clipPath = this.clips.get(position);
        // The path tag records which clip this label belongs to now; DurationLoader compares it
        // before writing.
        holder.durationText.setTag(clipPath);
        if (durationCache.containsKey(clipPath)) {
            int duration = durationCache.get(clipPath);
            holder.durationText.setText(SystemUtility
                    .getTimeMinSecFormt(duration));
        } else {
            int duration = BitmapProcessor.getVideoDuration(clipPath);
            // A negative result from the quick lookup counts as unknown. For example, -1 sends the
            // path to a background load, while a non-negative value is shown and cached at once.
            if (duration < 0) {
                new DurationLoader(holder.durationText).execute(clipPath);
            } else {
                holder.durationText.setText(SystemUtility
                        .getTimeMinSecFormt(duration));
                durationCache.put(clipPath, duration);
            }
        }

        // 加载资源;
        loader.displayImage(clipPath, holder.srcImage, "sortclip");

        // 删除按钮单击
        holder.deleteImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the item at the position captured when this row was bound, then rebinds,
                // so the remaining rows get fresh positions and click handlers.
                clips.remove(position);
                notifyDataSetChanged();

                if (listener != null) {
                    // The listener hears that the list changed before the removal details;
                    // onClipRemoved receives the old index and the path.
                    listener.onClipsChanged();
                    listener.onClipRemoved(position, clipPath);
                }

            }
        });

        return convertView;
    }

    private class DurationLoader extends AsyncTask<String, Integer, Integer> {
        private TextView label;
        /**
         * Snapshot of the label's tag when the task is created. If the row is recycled for another
         * clip before the load ends, the tags differ and the result is dropped.
         */
        private Object tag;

        private DurationLoader(TextView label) {
            this.label = label;
            this.tag = label.getTag();
        }

        @Override
        protected Integer doInBackground(String... clips) {
            return loadDuration(clips);
        }

        @Override
        protected void onPostExecute(Integer duration) {
            if (tag != null && tag.equals(label.getTag())) {
                showDuration(duration);
            }
        }

        protected Integer loadDuration(String... clips) {
            String clip = clips[0];
            // Takes index 3 of the array returned for the clip as its duration and caches it
            // before returning, so later binds hit the cache.
            int duration = Tools.getVideoRealWidthHeight(clip)[3];
            durationCache.put(clip, duration);
            return duration;
        }

        protected void showDuration(Integer duration) {
            try {
                String label = SystemUtility.getTimeMinSecFormt(duration);
                this.label.setText(label);
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to a zero reading when formatting throws.
                this.label.setText("00:00.0");
            }
        }
    }

    public interface OnClipActionListener {
        public void onClipRemoved(int index, String clip);

        public void onClipsChanged();
    }
}
