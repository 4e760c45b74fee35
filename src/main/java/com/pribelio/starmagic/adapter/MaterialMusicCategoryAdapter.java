/*
 * Backs a list of music categories. Each row shows the text from an item's getThumbnail, loads a
 * cover image from its getName through the application's image loader, and shows a marker when the
 * item's version is newer than its saved version. setItems replaces the list and addItems appends
 * to it, and both refresh the list. Rows whose saved version is 0 hide the marker and pass the
 * item to the MusicCategoryStore given at construction, through saveVersion.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.download.MusicCategoryStore;
import com.pribelio.starmagic.util.ImageOptionsFactory;

import java.util.List;

public class MaterialMusicCategoryAdapter extends BaseAdapter {
    private List<com.pribelio.starmagic.model.ResourceItem> items;
    private LayoutInflater inflater;
    private Context context;
    private int mode = 0;
    private Boolean enabled = false;
    private DisplayImageOptions imageOptions;
    private MusicCategoryStore listener;

    public MaterialMusicCategoryAdapter(Context context, Boolean isThemeEnable, int mode, MusicCategoryStore listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.enabled = isThemeEnable;
        this.listener = listener;
        // Built once and reused for every row's cover load.
        this.imageOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
    }

    public void setItems(List<com.pribelio.starmagic.model.ResourceItem> items) {
        // Keeps the caller's list itself, so later addItems calls append into that same list.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<com.pribelio.starmagic.model.ResourceItem> items) {
        // A null batch is ignored and the list is not refreshed.
        if(items != null) {
            if(this.items == null) {
                // With no list yet, the given list is adopted as is rather than copied.
                this.items = items;
                notifyDataSetChanged();
                return;
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        // Reports 0 rows until a list has been set.
        return items != null ? items.size() : 0;
    }

    public com.pribelio.starmagic.model.ResourceItem getMusicItem(int position) {
        // Returns null when no list is set; an out-of-range position throws from List.get.
        return items != null ? items.get(position) : null;
    }

    public Object getItem(int position) {
        return getMusicItem(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;

        // Inflates a row only when no recycled view is offered and caches its three views in the
        // tag, so recycled rows skip the findViewById lookups.
        if(convertView == null) {
            holder = new CategoryViewHolder();
            convertView = inflater.inflate(R.layout.adapter_music_category, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.marker = (ImageView) convertView.findViewById(R.id.marker);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        com.pribelio.starmagic.model.ResourceItem item = getMusicItem(position);
        holder.title.setText(item.getThumbnail());
        VideoEditorApplication.getInstance().displayImage(item.getName(), holder.cover, imageOptions);
        // Example: version 3 with saved version 0 hides the marker and saves, version 3 with saved
        // version 2 shows the marker, and version 3 with saved version 3 hides it.
        if(item.getSavedVersion() == 0) {
            holder.marker.setVisibility(View.GONE);
            listener.saveVersion(item);
        } else if(item.getVersion() > item.getSavedVersion()){
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            holder.marker.setVisibility(View.GONE);
        }
        return convertView;
    }

    class CategoryViewHolder {
        TextView title;
        ImageView cover;
        ImageView marker;
    }
}
