/*
 * Drives a grid of MediaClip thumbnails that can be reordered, selected and deleted, with an
 * add-clip tile marked by addMadiaClip == 1. Each position's view is built once and cached in
 * clipViewMaps; notifyDataSetChanged drops that cache, moves the add tile to the end and pulls
 * selectIndex back off the last slot, and setClips, removeClip, moveClip and addSelectIndex all go
 * through it. Delete-badge and add-tile taps are routed to the item click listener, with
 * clickPosition recorded, or to SortClipListener.onItemSelected. A drag reports each move through
 * onClipMoved and then one onMoveFinished when finishMove is called.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.image.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.VideoEditData;

public class SortClipAdapter extends BaseAdapter
{
	private Context context;
	private DisplayMetrics dm;

	private FrameLayout.LayoutParams p_coverImage;
	private RelativeLayout.LayoutParams p_srcImage;
	private RelativeLayout.LayoutParams p_videoRlLayout;
	private ImageLoader iLoader;
	public List<MediaClip> clips;
	private View.OnClickListener onItemClickListener;
	/**
	 * Target slot of the latest move; getView hides the cell built there once while needHide is
	 * set.
	 */
	private int insertPostion;
	public boolean needHide = false;
	public int selectedPos = -1;
	private boolean selectMode;
	private boolean canDelete = true;
	private int selectIndex = -1;
	/**
	 * Mode 1 changes how image and video cells show the duration strip and type icon.
	 */
	private int thumbMode = 0;
	/**
	 * -1 keeps the layout's own marker background.
	 */
	private int selectMarkerResId = -1;
	/**
	 * Position of the last tap handed to onItemClickListener, which may receive a null view and
	 * reads the position through getClickPosition.
	 */
	private int clickPosition = -1;
	/**
	 * Views built by getView, keyed by position; dropping an entry forces that cell to be rebuilt
	 * with current state.
	 */
	private Map<Integer, View> clipViewMaps = new HashMap<Integer, View>();

	public MediaClip getSelected() {
		MediaClip clip = null;
		// Returns null when nothing is selected (-1) or the index is past the end.
		if(selectIndex >= 0 && selectIndex < clips.size()){
			clip = getClip(selectIndex);
		} 
		return clip;
	}

	public void setClickPosition(int pos) {
		this.clickPosition = pos;
	}

	public int getClickPosition() {
		return clickPosition;
	}

	public void setSelectMarkerResId(int resId) {
		this.selectMarkerResId = resId;
	}

	public SortClipAdapter(Context context)
	{
		this.context = context;
		dm = context.getResources().getDisplayMetrics();
		iLoader = new ImageLoader(context);
		
		int space = context.getResources().getDimensionPixelOffset(R.dimen.sort_gridview_spacing);
		int srcImageMargin = context.getResources().getDimensionPixelOffset(R.dimen.clip_item_margin);
		// Four square cells per row with five gaps, e.g. width 1080 and spacing 12 give (1080 -
		// 60) / 4 = 255 px.
		int newImageWidth = (dm.widthPixels - space*5)/4;
		
		p_coverImage = new FrameLayout.LayoutParams(newImageWidth, newImageWidth);

		// Thumbnail and selection marker are inset by the item margin on each side, e.g. 255 - 2 *
		// 8 = 239 px square.
		p_srcImage = new RelativeLayout.LayoutParams(
				newImageWidth - srcImageMargin*2,
				newImageWidth - srcImageMargin*2);
		p_srcImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The duration strip spans the inset width at the bottom, lifted by the same margin so it
		// sits inside the thumbnail.
		p_videoRlLayout = new RelativeLayout.LayoutParams(
				newImageWidth - srcImageMargin*2,
				context.getResources().getDimensionPixelOffset(R.dimen.clip_item_duration_height));
		p_videoRlLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p_videoRlLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p_videoRlLayout.bottomMargin = srcImageMargin;

		if(clipViewMaps == null)
			clipViewMaps = new HashMap<Integer, View>();
	}

	public void setClickItemListener(View.OnClickListener listener)
	{
		this.onItemClickListener = listener;
		this.notifyDataSetChanged();
	}

	public void setCanDelete(boolean state)
	{
		this.canDelete = state;
		// Refresh needed because delete-badge visibility is applied only when a cell is built.
		this.notifyDataSetChanged();
	}

	public void setSelectMode(boolean select) {
		// No refresh here; cached cells keep their old marker state until they are rebuilt.
		selectMode = select;
	}

	public int getSelectedIndex()
	{
		return selectIndex;
	}

	public void setSelectedIndex(int item)
	{
		if(clipViewMaps != null){
			// Only the old and new selected cells are evicted; calling super.notifyDataSetChanged
			// skips this class's override, so other cached cells stay and the add-tile pass does
			// not run.
			clipViewMaps.remove(selectIndex);
			clipViewMaps.remove(item);
		}
		this.selectIndex = item;
		super.notifyDataSetChanged();
	}

	public void setThumbMode(int mode) { 
		this.thumbMode = mode;
	}

	@Override
	public void notifyDataSetChanged() {

		if(clipViewMaps != null){
			// A new map replaces the cache, so every cell is rebuilt on the next getView.
			clipViewMaps = new HashMap<Integer, View>();
		}
		if (clips != null && clips.size() > 0) {
			// The first add tile found is removed and a fresh one appended; setting i to the size
			// ends the loop, e.g. [A, add, B] becomes [A, B, add].
			for (int i = 0; i < clips.size(); i++) {
				MediaClip clip = clips.get(i);
				// addMadiaClip == 1 marks the "add clip" tile, which is kept at the end
				if (clip.addMadiaClip == 1) {
					clips.remove(i);
					MediaClip addClip = new MediaClip(null, null);
					addClip.addMadiaClip = 1;
					clips.add(addClip);
					i = clips.size();
				}
			}
			// A selection on the last slot, which holds the add tile when one exists, moves back
			// one; e.g. three clips plus the tile with selectIndex 3 becomes 2.
			if(selectIndex == clips.size()-1) {
				selectIndex--;
			}
		}
		super.notifyDataSetChanged();
	}

	public void addSelectIndex(int i) {
		// Shifts the selection by i and clamps at 0; the refresh may then pull it back off the
		// last slot.
		selectIndex += i;
		if(selectIndex < 0){
			selectIndex = 0;
		}
		this.notifyDataSetChanged();
	}

	public MediaClip getClip(int position)
	{
		MediaClip clip = null;
		if (clips != null)
		{
			// Out-of-range or negative positions give null instead of throwing.
			if (position >= 0 && clips.size() > 0 && clips.size() > position)
				clip = clips.get(position);
		}

		return clip;
	}

	public List<MediaClip> getClips()
	{
		return clips;
	}

	public void setClips(List<MediaClip> clips)
	{
		this.clips = clips;
		
		notifyDataSetChanged();
	}

	private boolean keepVisibleFlag = false;
	public void setKeepVisibleFlag(boolean flag) {
		keepVisibleFlag = flag;
	}
	public void removeClip(int position)
	{
		if (clips != null)
		{
			// Positions past the end are skipped, but the cache is still cleared.
			if (position <  clips.size())
				clips.remove(position);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return clips == null ? 0 : clips.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getClip(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private class sortclipHolder
	{
		ImageView iv_clip;
		RelativeLayout rl_subscribe;
		ImageView iv_icon;
		ImageView iv_deleteClip;
		TextView iv_clipIndex;
		TextView tv_duration;
		RelativeLayout rl_timeBackground;

		ImageView selectedMarker;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A cached view for the position is returned as is; otherwise a new view is inflated, so
		// the list's convertView is not reused.
		if(!clipViewMaps.containsKey(position)){
			sortclipHolder holder = new sortclipHolder();  
			convertView = LayoutInflater.from(context).inflate(R.layout.sort_clip_item, null);
			holder.rl_subscribe = (RelativeLayout) convertView.findViewById(R.id.rl_subscribe);
			holder.iv_clip = (ImageView) convertView.findViewById(R.id.clip_src);
			holder.selectedMarker = (ImageView) convertView.findViewById(R.id.clip_select_marker);
			holder.iv_clipIndex = (TextView) convertView.findViewById(R.id.clip_index);
			holder.iv_deleteClip = (ImageView) convertView.findViewById(R.id.clip_del);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.clip_durations);
			holder.rl_timeBackground = (RelativeLayout) convertView.findViewById(R.id.clip_ln_video);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.clip_icon_capture);

			// Every cell shares the LayoutParams objects built in the constructor.
			holder.rl_subscribe.setLayoutParams(p_coverImage);
			holder.iv_clip.setLayoutParams(p_srcImage);
			holder.selectedMarker.setLayoutParams(p_srcImage);
			holder.rl_timeBackground.setLayoutParams(p_videoRlLayout);
			
			if(selectMarkerResId != -1){
				holder.selectedMarker.setBackgroundResource(selectMarkerResId);
			}

			if (canDelete) {
				holder.iv_deleteClip.setVisibility(View.VISIBLE);
			} else {
				holder.iv_deleteClip.setVisibility(View.GONE);
			}

			// Selection state is fixed when the cell is built; setSelectedIndex evicts the
			// affected cells so they pick up the change.
			if(selectMode&&selectIndex == position){
				holder.selectedMarker.setSelected(true);
			}else{
				holder.selectedMarker.setSelected(false);
			}

			MediaClip mediaClip = getClip(position);
			if (mediaClip!=null)
			{
				// The add tile shows the add icon with no badge or duration and is never cached,
				// so it is rebuilt on every getView.
				if (mediaClip.addMadiaClip == 1) {
					holder.iv_clip.setImageResource(R.drawable.ic_clipedit_add);

					holder.iv_deleteClip.setVisibility(View.GONE);
					holder.tv_duration.setVisibility(View.GONE);
					holder.rl_timeBackground.setVisibility(View.GONE);

				}else{

					String path = mediaClip.path;
					// Images show the source file, or video_rotate after a rotation; in thumbMode
					// 1 the duration strip is hidden.
					if (mediaClip.mediaType == VideoEditData.IMAGE_TYPE)
					{
						if (!mediaClip.rotate_changed) {
							BitmapProcessor.display(BitmapProcessor.toUri(path), holder.iv_clip);
						}else {
							BitmapProcessor.display(mediaClip.video_rotate, holder.iv_clip);
						}
						if(thumbMode == 1) {
							holder.rl_timeBackground.setVisibility(View.GONE);
						}else {
							holder.iv_icon.setImageResource(R.drawable.bg_sort_clip_photo);
						}
						holder.tv_duration.setText(SystemUtility.getTimeMinSecMsFormtRound(mediaClip.duration));
					}
					else if (mediaClip.mediaType==VideoEditData.VIDEO_TYPE)
					{
						try{
							if(thumbMode == 1) {
								holder.rl_timeBackground.setVisibility(View.VISIBLE);
								holder.iv_icon.setVisibility(View.GONE);
							}else {
								holder.iv_icon.setImageResource(R.drawable.bg_sort_clip_video);
							}
							// A trimmed range shows endTime - startTime, e.g. 2000 to 7500 shows
							// 5500 formatted; otherwise the full duration.
							if(mediaClip.endTime > mediaClip.startTime) {
								holder.tv_duration.setText(SystemUtility.getTimeMinSecMsFormtRound(mediaClip.endTime - mediaClip.startTime));
							}else {
								holder.tv_duration.setText(SystemUtility.getTimeMinSecMsFormtRound(mediaClip.duration));
							}
						}catch(NumberFormatException nfe){
							// If formatting throws NumberFormatException, the label falls back to
							// 00:00.
							holder.tv_duration.setText("00:00");
							nfe.printStackTrace();
						}
					}				

					// Load the clip thumbnail
					if (!(mediaClip.mediaType == VideoEditData.IMAGE_TYPE && mediaClip.rotate_changed)) {
						// Rotated images skip the loader so the video_rotate image set above
						// stays.
						iLoader.displayImage(path, mediaClip.startTime, holder.iv_clip, "sortclip");
					}
					holder.iv_clipIndex.setText(""+position);

					// The position tag tells the shared delete listener which clip was tapped.
					holder.iv_deleteClip.setTag(position);
					holder.iv_deleteClip.setOnClickListener(onDeleteClickListener);

					// The cell just moved is hidden once; clearing needHide lets later rebuilds
					// show it, and keepVisibleFlag turns the hiding off.
					if (needHide && position == insertPostion && !keepVisibleFlag) {
						convertView.setVisibility(View.INVISIBLE);
						needHide = false;
					}
					
					// Only real clips are cached; a null clip returns the bare inflated view.
					clipViewMaps.put(position, convertView);
				}
			}
		}else{
			convertView = clipViewMaps.get(position);
		}

		return convertView;
	}

	/**
	 * Forwards only when pos is the add tile and a clip listener is set. The item listener takes priority and
	 * receives a null view; clickPosition records the tap.
	 */
	public void onAddTileClicked(int pos) {	
		if (getClip(pos) != null && getClip(pos).addMadiaClip == 1) {
			if(clipListener != null) {
				if(onItemClickListener != null){
					clickPosition = pos;
					onItemClickListener.onClick(null);
				} else {
					if (clipListener != null) {
						clipListener.onItemSelected(pos);
					}
				}
			}
		}
	}

	private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			// Delete taps on the add tile are ignored.
			if (getClip(pos).addMadiaClip != 1) {
				// The item listener takes priority and reads the tapped position through
				// getClickPosition.
				if(onItemClickListener != null){
					clickPosition = pos;
					onItemClickListener.onClick(v);
				} else {
					if (clipListener != null) {
						clipListener.onItemSelected(pos);
					}
				}
			}
		}
	};

	private boolean isDragFinished = false;
	public void moveClip(int start, int end) {
		// A drop onto the add tile is refused, which keeps that tile last.
		MediaClip addClip = getClip(end);
		if (addClip != null && addClip.addMadiaClip == 1) {
			return;
		}

		needHide = true;
		insertPostion = end;

		MediaClip temp = getClip(start);
		// Moving up or in place: insert at end, then remove the original, now at start + 1; e.g.
		// [A,B,C,D] moving 3 to 1 gives [A,D,B,C,D], then [A,D,B,C].
		if (end != -1 && start >= end) {
			clips.add(end, temp);
			if(start > -1 && start < clips.size()){
				clips.remove(start + 1);
			}
		}else{
			// Moving down, or end -1: insert after end, then remove the original at start; e.g.
			// [A,B,C,D] moving 0 to 2 gives [A,B,C,A,D], then [B,C,A,D].
			clips.add(end + 1, temp);
			if(start > -1 && start < clips.size()){
				clips.remove(start);
			}
		}
		
		// Marks that a move happened so finishMove reports onMoveFinished once for a drag with at
		// least one move.
		isDragFinished = true;
		if (clipListener != null) {
			clipListener.onClipMoved(this, start, end);
		}			
		// The refresh clears the cache and re-anchors the add tile.
		SortClipAdapter.this.notifyDataSetChanged();
	}
	public void finishMove() {
		if (isDragFinished && clipListener != null) {
			clipListener.onMoveFinished();
		}
		// Reset so a later drag with no moves reports nothing.
		isDragFinished = false;
	}

	public interface SortClipListener
	{
		public void onClipMoved(SortClipAdapter adapter, int start, int end);
		public void onItemSelected(int item);
		public void onMoveFinished();
	}
	private SortClipListener clipListener;
	public void setClipListener(SortClipListener listener)
	{
		this.clipListener = listener;
	}
}
