/*
 * Lists EffectState items as task rows, using each item's path as the title and marking a row
 * complete by one of four SettingsUtil checks chosen by its position. As in the skill list,
 * children are found once per inflated view and kept in a holder in the view tag. The icon child
 * is hidden as soon as a row is created, so only the title and the completion icon show.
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
import com.pribelio.starmagic.clip.EffectState;
import com.pribelio.starmagic.tool.SettingsUtil;

import java.util.List;

public class BeProTaskAdapter extends BaseAdapter {
	private final Context context;
	private LayoutInflater inflater;
	private List<EffectState> items;

	public BeProTaskAdapter(Context context, List<EffectState> items) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public EffectState getItemAt(int position) {
		// Null only when the list is null; out-of-range positions go straight to List.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BeProTaskHolder holder;
		if (convertView == null) {
			holder = new BeProTaskHolder();
			convertView = inflater.inflate(R.layout.adapter_be_pro_task, null);
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.accessorView = (ImageView) convertView.findViewById(R.id.iv_accessor);
			holder.iconView.setVisibility(View.GONE);
			convertView.setTag(holder);
		}
		else {
			holder = (BeProTaskHolder)convertView.getTag();
		}

		EffectState task = getItemAt(position);
		holder.titleView.setText(task.getPath());
		boolean done = false;
		// Positions 0 to 3 map to the editing-skill, share, follow and watch-ad checks; any other
		// position keeps done false and shows no icon.
		switch (position) {
			case 0:
				done = SettingsUtil.isEditingSkillTaskDone(context);
				break;
			case 1:
				done = SettingsUtil.isShareTaskDone(context);
				break;
			case 2:
				done = SettingsUtil.isFollowTaskDone(context);
				break;
			case 3:
				done = SettingsUtil.isWatchAdTaskDone(context);
				break;
		}
		if(done) {
			holder.accessorView.setImageResource(R.drawable.ic_be_pro_complete);
		} else {
			// Reset needed because a recycled row may carry the completion icon from another
			// position.
			holder.accessorView.setImageDrawable(null);
		}

		return (convertView);
	}

	public class BeProTaskHolder {
		ImageView iconView;
		TextView titleView;
		ImageView accessorView;
	}
}
