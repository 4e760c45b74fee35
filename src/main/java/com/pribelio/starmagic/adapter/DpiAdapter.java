/*
 * Lists resolution choices as text rows, coloring the selected one with a highlight color and the
 * rest white. The mode passed to setItems decides whether the selection is read from and saved to
 * the video or the photo settings for the given camera: 0 means video and any other value means
 * photo.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.tool.SettingsUtil;

import java.util.List;

public class DpiAdapter extends BaseAdapter {
	private final Context context;
	private List<String> items;
	private String selected;
	private int mode;
	
	public DpiAdapter(Context context, List<String> items){
		this.context = context;
		this.items = items;
	}
	
	public void applySelection(String selection, int cameraId){
		this.selected = selection;
		// An empty selection on a non-empty list is replaced by the first item before saving.
		if("".equals(this.selected) && this.items.size() > 0){
			this.selected = this.items.get(0);
		}
		if(this.mode == 0){
			SettingsUtil.saveVideoDpi(this.context, this.selected, cameraId);
		}else{
			SettingsUtil.savePhotoDpi(this.context, this.selected, cameraId);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}
	
	public String getEntry(int index){
		return this.items == null ? null : this.items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Must run before applySelection to set the mode; until it does, mode is 0 and selections are
	 * saved as video settings.
	 */
	public void setItems(List<String> items, int mode,int cameraId){
		this.items = items;
		this.mode = mode;
		
		if(this.mode == 0){
			this.selected = SettingsUtil.getVideoDpi(this.context, cameraId);
		}else{
			this.selected = SettingsUtil.getPhotoDpi(this.context, cameraId);
		}
		// The same empty-selection fallback as applySelection, but it applies in memory only:
		// nothing is saved here.
		if("".equals(this.selected) && this.items.size() > 0){
			this.selected = this.items.get(0);
		}
		
		notifyDataSetChanged();
	}
	
	public class DpiViewHolder{
		TextView label;
	}
	
	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DpiViewHolder holder = null;
		if(convertView == null){
			holder = new DpiViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.adapter_capture_hdpi, null);
			holder.label = (TextView) convertView.findViewById(R.id.tv_opera);
			
			convertView.setTag(holder);
		}else{
			holder = (DpiViewHolder) convertView.getTag();
		}
		
		String item = getEntry(position);
		// Matched by string equality, so any row whose label equals the selection is highlighted.
		if(item.equals(this.selected)){
			holder.label.setTextColor(this.context.getResources().getColor(R.color.capture_dpi_select_color));
		}else{
			holder.label.setTextColor(Color.WHITE);
		}
		
		holder.label.setText(item);
		
		return convertView;
	}

	@Override
	public Object getItem(int index) {
		return getEntry(index);
	}
}
