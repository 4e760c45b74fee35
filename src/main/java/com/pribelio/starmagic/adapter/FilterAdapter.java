/*
 * Backs a list of capture filters, each showing the item's drawable and caption inside a rotatable
 * layout, with one position highlighted. updateOrientation stores the new orientation, rotation
 * and refreshing flag, then rebinds every row so each layout applies them.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.util.ScreenOrientation;
import com.pribelio.starmagic.view.RotateViewGroup;

import java.util.List;

public class FilterAdapter extends BaseAdapter {
    private final Context context;
    private List<ClipItem> filters;
    /**
     * -1 leaves every filter unselected until setSelectedPosition is called.
     */
    private int selected = -1;
    /**
     * Nothing in this class changes it, so the highlight depends only on selected.
     */
    private boolean showSelection = true;

    public FilterAdapter(Context context, List<ClipItem> filter) {
        this.context = context;
        this.filters = filter;
    }

    private boolean refreshing = false;
    private int rotation = 0;
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

    /**
     * Bound to the looper of the thread that creates the adapter; the delayed reset in
     * updateOrientation runs there.
     */
    Handler handler = new Handler();

    public void updateOrientation(ScreenOrientation orientation, int rotation,
                                  boolean refreshing) {
        this.orientation = orientation;
        this.refreshing = refreshing;
        this.rotation = rotation;

        notifyDataSetChanged();
        // After 500 ms the task only clears the refreshing flag; rows see the change the next time
        // they are bound.
        handler.postDelayed(new Runnable() {
            public void run() {
                FilterAdapter.this.refreshing = false;
            }
        }, 500);
    }

    public void setSelectedPosition(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters == null ? 0 : filters.size();
    }

    public ClipItem getFilter(int index) {
        return filters == null ? null : filters.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    public class FilterViewHolder {
        private RotateViewGroup rotateLayout;

        ImageView image;
        TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterViewHolder holder = null;
        if (convertView == null) {
            holder = new FilterViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.adapter_capture_filter,
                    null);
            holder.rotateLayout = (RotateViewGroup) convertView
                    .findViewById(R.id.item_rotate_layout);
            holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
            holder.text = (TextView) convertView.findViewById(R.id.itemText);
            convertView.setTag(holder);
        } else {
            holder = (FilterViewHolder) convertView.getTag();
        }
        // Runs on every bind so recycled rows pick up the current orientation and flag.
        holder.rotateLayout.applyOrientation(orientation, rotation, refreshing);

        ClipItem filter = getFilter(position);
        // type is used directly as the image resource id.
        holder.image.setImageResource(filter.type);
        holder.text.setText(filter.subtitle);

        // The icon and caption get the same selected state so both change together; other rows are
        // reset explicitly because views are recycled.
        if (this.selected == position && this.showSelection) {
            holder.image.setSelected(true);
            holder.text.setSelected(true);
        } else {
            holder.image.setSelected(false);
            holder.text.setSelected(false);
        }
        return convertView;
    }

    @Override
    public Object getItem(int index) {
        return getFilter(index);
    }
}
