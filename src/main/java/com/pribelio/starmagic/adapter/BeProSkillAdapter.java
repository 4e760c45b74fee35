/*
 * Lists SubtitleState items as rows of the adapter_be_pro_task_skill layout, showing each item's
 * text and a completion icon when SettingsUtil reports the row's position as viewed. Rows are
 * recycled through a holder kept in the view tag, so child views are looked up once per inflated
 * row.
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
import com.pribelio.starmagic.clip.SubtitleState;
import com.pribelio.starmagic.tool.SettingsUtil;

import java.util.List;

public class BeProSkillAdapter extends BaseAdapter {
	private final Context context;
	private LayoutInflater inflater;
	private List<SubtitleState> items;

	public BeProSkillAdapter(Context context, List<SubtitleState> items) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public SubtitleState getItemAt(int position) {
		// Returns null only when the list is null; an out-of-range position goes straight to
		// List.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BeProSkillHolder holder;
		if (convertView == null) {
			holder = new BeProSkillHolder();
			convertView = inflater.inflate(R.layout.adapter_be_pro_task_skill, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.accessorView = (ImageView) convertView.findViewById(R.id.iv_accessor);
			convertView.setTag(holder);
		}
		else {
			holder = (BeProSkillHolder)convertView.getTag();
		}

		SubtitleState skill = getItemAt(position);
		holder.titleView.setText(skill.getText());
		// The viewed flag is looked up by row position, not by item, so the icon belongs to the
		// slot rather than to the SubtitleState shown in it.
		boolean done = SettingsUtil.isSkillViewed(context, position);
		if(done) {
			holder.accessorView.setImageResource(R.drawable.ic_be_pro_complete);
		} else {
			// Clearing the drawable matters on recycled rows, which may still carry the icon from
			// another position.
			holder.accessorView.setImageDrawable(null);
		}

		return (convertView);
	}

	public class BeProSkillHolder {
		TextView titleView;
		ImageView accessorView;
	}
}
