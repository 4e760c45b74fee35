/*
 * Shows MusicInfo entries in a list, filling both a preload section (name and time) and a local
 * section (name plus artist and time) of each row from the same item. Rows are recycled through a
 * MusicViewHolder kept in the view's tag, and setMusicList swaps the backing list and redraws.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.MusicInfo;

import java.util.ArrayList;

public class SingleMusicAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	private ArrayList<MusicInfo> musicList;

	private int listMode;

	public SingleMusicAdapter(Context context, ArrayList<MusicInfo> musicList, int listMode) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.musicList = musicList;
		this.listMode = listMode;
	}

	/**
	 * Keeps the given reference rather than copying it, so later changes to that list show on the
	 * next redraw.
	 */
	public void setMusicList(ArrayList<MusicInfo> musicList) {
		this.musicList = musicList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return musicList != null ? musicList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when no list is set, matching getCount's 0.
		return musicList != null ? musicList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MusicViewHolder holder = null;
		if (convertView == null) {
			holder = new MusicViewHolder();
			convertView = inflater.inflate(R.layout.adapter_single_music, null);

			holder.playMarkerButton = (Button) convertView.findViewById(R.id.bt_music_item_play_marker);
			holder.preloadLayout = (LinearLayout) convertView.findViewById(R.id.preload_lay);
			holder.preloadName = (TextView) convertView.findViewById(R.id.tx_music_item_preload_name);
			holder.preloadTime = (TextView) convertView.findViewById(R.id.tx_music_item_preload_time);

			holder.localLayout = (LinearLayout) convertView.findViewById(R.id.local_lay);
			holder.localName = (TextView) convertView.findViewById(R.id.tx_music_item_local_name);
			holder.localArtistTime = (TextView) convertView.findViewById(R.id.tx_music_item_local_artist_time);
			// The play marker is hidden once, when the row is first inflated; recycled rows keep
			// that visibility because binding never changes it.
			holder.playMarkerButton.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (MusicViewHolder) convertView.getTag();
		}

		MusicInfo musicInfo = musicList.get(position);

		// Both sections are filled on every bind, whichever of them the layout shows.
		holder.preloadName.setText(musicInfo.name);
		holder.preloadTime.setText(musicInfo.time);

		holder.localName.setText(musicInfo.name);
		// Artist and time are joined with two spaces, e.g. "Artist  03:20".
		holder.localArtistTime.setText(String.format("%s  %s", musicInfo.artist, musicInfo.time));

		holder.playMarkerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		return convertView;
	}

	private class MusicViewHolder {
		Button playMarkerButton;

		LinearLayout preloadLayout;
		TextView preloadName;
		TextView preloadTime;

		LinearLayout localLayout;
		TextView localName;
		TextView localArtistTime;
	}
}
