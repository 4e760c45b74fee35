/*
 * Lists categories as rows with a title, a cover image and a marker icon. setCategories replaces
 * the list and appendCategories either adds to it or adopts the passed list when none is set yet.
 * Both methods refresh the view. getView draws the title from getThumbnail, loads the cover using
 * getName as its address and decides the marker from the item's width and height. Any row with a
 * height of 0 is reported to the CategoryListener every time it is bound.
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
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.download.CategoryListener;
import com.pribelio.starmagic.util.ImageOptionsFactory;

import java.util.List;

/**
 * 在线音乐分类Adapter
 */
public class MaterialFxCategoryAdapter extends BaseAdapter {

    private Context context;
    private List<ResourceItem> categories;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions; 
    private int type;
    private Boolean showNew = false;
    /**
     * Receives saveVersion calls from getView for categories whose height is 0.
     */
    private CategoryListener listener;

    public MaterialFxCategoryAdapter(Context context,Boolean showNew,int type,CategoryListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.type = type;
        this.showNew = showNew;
        this.listener = listener;
        imageOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg,true,true,true);
    }

    public void setCategories(List<ResourceItem> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    public void appendCategories(List<ResourceItem> categories) {
        if (categories != null) {
            if (this.categories == null) {
                // The caller's list is adopted by reference, so later appends also add to that
                // same list object.
                this.categories = categories;
                notifyDataSetChanged();
                return;
            }
            this.categories.addAll(categories);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    public ResourceItem getCategory(int position) {
        // Returns null when no list is set; getView relies on getCount being 0 in that case.
        return categories != null ? categories.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    static class CategoryViewHolder {
        ImageView marker;
        TextView title;
        ImageView cover;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            holder = new CategoryViewHolder();
            convertView = inflater.inflate(R.layout.adapter_music_category, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.marker = (ImageView) convertView.findViewById(R.id.marker);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        ResourceItem category = getCategory(position);
        holder.title.setText(category.getThumbnail());
        VideoEditorApplication.getInstance().displayImage(category.getName(), holder.cover, imageOptions);
        
        // A height of 0 hides the marker and calls saveVersion, which repeats each time the row
        // scrolls back into view. Otherwise the marker shows only when width is greater than
        // height: 3 × 2 shows it, 2 × 2 hides it.
        if (category.getHeight() == 0) {
        	holder.marker.setVisibility(View.GONE);
            
        	listener.saveVersion(category);
		} else if (category.getWidth() > category.getHeight()) {
			holder.marker.setVisibility(View.VISIBLE);
		} else {
			holder.marker.setVisibility(View.GONE);
		}
        
        
        return convertView;
    }
}
