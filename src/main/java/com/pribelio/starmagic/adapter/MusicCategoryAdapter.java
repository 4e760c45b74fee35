/*
 * Feeds ResourceItem categories into adapter_music_category cells: the title comes from
 * getThumbnail, the cover is loaded through the application's displayImage from getName, and a
 * marker shows when width exceeds height. The list starts null and is filled by setCategories or
 * grown by appendCategories, each of which refreshes the view. Binding a category whose height is
 * 0 also passes it to the MusicCategoryListener through saveVersion, so that call happens each
 * time such a cell is bound, not once per category.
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
import com.pribelio.starmagic.download.MusicCategoryListener;
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.util.ImageOptionsFactory;

import java.util.List;

public class MusicCategoryAdapter extends BaseAdapter {
	private DisplayImageOptions coverOptions;
	private List<ResourceItem> categories;
	private LayoutInflater inflater;
	private Context context;
	private Boolean checkable = false;
	private int columnLimit;
	private MusicCategoryListener categoryListener;

	public MusicCategoryAdapter(Context context, Boolean checkable, int columnLimit, MusicCategoryListener categoryListener) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.columnLimit = columnLimit;
		this.checkable = checkable;
		this.categoryListener = categoryListener;

		// One options object is shared by every cell, with ic_load_bg as the placeholder while a
		// cover loads.
		coverOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
	}

	public void setCategories(List<ResourceItem> categories) {
		// Replaces the list outright; passing null empties the grid.
		this.categories = categories;
		notifyDataSetChanged();
	}

	public void appendCategories(List<ResourceItem> categories) {
		// Null input is ignored and no refresh happens.
		if(categories != null) {
			if (this.categories == null) {
				// With no list yet, the incoming list itself is adopted, so later appends add into
				// the caller's list object.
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
		return categories != null ? categories.get(position) : null;
	}

	@Override
	public long getItemId(int i) {
		// Every cell reports id 0, so ids cannot tell categories apart.
		return 0;
	}

	public View getView(int i, View view, ViewGroup viewGroup) {
		MusicCategoryHolder holder = null;
		if (view == null) {
			holder = new MusicCategoryHolder();
			view = inflater.inflate(R.layout.adapter_music_category, null);
			holder.titleText = (TextView) view.findViewById(R.id.tv_title);
			holder.coverImage= (ImageView)view.findViewById(R.id.cover);
			holder.markerImage= (ImageView)view.findViewById(R.id.marker);
			view.setTag(holder);
		}
		else {
			// A recycled cell reuses the holder stored when it was first inflated.
			holder = (MusicCategoryHolder)view.getTag();
		}

		ResourceItem category = getCategory(i);

		holder.titleText.setText(category.getThumbnail());
		VideoEditorApplication.getInstance().displayImage(category.getName(), holder.coverImage, coverOptions);

		// Height 0 is tested first and hides the marker; otherwise width 300 with height 200 shows
		// it, while 200 by 200 or 200 by 300 hides it.
		if(category.getHeight() == 0){
			holder.markerImage.setVisibility(View.GONE);
			categoryListener.saveVersion(category);
		}
		else if(category.getWidth() > category.getHeight()) {
			holder.markerImage.setVisibility(View.VISIBLE);
		}
		else {
			holder.markerImage.setVisibility(View.GONE);
		}

		return (view);
	}

	class MusicCategoryHolder {
		TextView titleText;
		ImageView coverImage;
		ImageView markerImage;
	}
}
