/*
 * Feeds a grid with background choices: each row shows the entry's image resource and shows or
 * hides a selection marker based on the entry's selected flag. setItems swaps the list and rebinds
 * every row, and a null list reports zero rows.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.BackgroundColorItem;

import java.util.List;

/**
 * Grid adapter over BackgroundColorItem entries, each shown as an image with a selection marker; the list
 * may be null, which reads as empty.
 */
public class BgSelectAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference from the constructor or setItems; a null value makes getCount return 0 and
     * getEntry return null.
     */
    private List<BackgroundColorItem> items;

    public BgSelectAdapter(Context context, List<BackgroundColorItem> feeds) {
        this.context = context;
        this.items = feeds;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public BackgroundColorItem getEntry(int index) {
        return items == null ? null : items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    public void setItems(List<BackgroundColorItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        ImageView image;
        ImageView select;

    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Builds the row and caches its two image views only for a fresh view; recycled views
        // reuse the holder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.adapter_bg_select_item, null);
            holder.image = (ImageView) convertView.findViewById(R.id.item_image);
            holder.select = (ImageView) convertView.findViewById(R.id.item_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BackgroundColorItem item = items.get(position);
        holder.image.setImageResource(item.imageResId);
        if(item.selected)
        {
            holder.select.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the marker's space, so rows stay the same size
            // whether selected or not.
            holder.select.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public Object getItem(int index) {
        return getEntry(index);
    }
}
