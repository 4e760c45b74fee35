/*
 * Shows TextInfo entries as a list, with each entry's text as a row title. getView reuses recycled
 * rows through a SkillViewHolder kept in the view's tag, so child views are looked up only when a
 * row is first inflated.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.bean.TextInfo;

import java.util.ArrayList;

public class SettingEditSkillAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	private ArrayList<TextInfo> skills;
	private int selectedPosition = -1;

	public SettingEditSkillAdapter(Context context, ArrayList<TextInfo> skills) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.skills = skills;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return skills == null ? 0 : skills.size();
	}

	public TextInfo getItemAt(int position) {
		return skills.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SkillViewHolder holder = null;
		if (convertView == null) {
			holder = new SkillViewHolder();
			// Inflated with a null parent, so the layout parameters of the root view in the XML
			// are not applied.
			convertView = inflater.inflate(R.layout.adapter_setting_edit_skill, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.extensionMarker = (ImageView) convertView.findViewById(R.id.extension_marker);

			convertView.setTag(holder);
		} else {
			holder = (SkillViewHolder) convertView.getTag();
		}

		TextInfo item = getItemAt(position);
		holder.titleText.setText(item.getText());

		return convertView;
	}

	private class SkillViewHolder {
		TextView titleText;
		ImageView extensionMarker;
	}
}
