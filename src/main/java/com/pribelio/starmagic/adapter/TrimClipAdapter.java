/*
 * Shows MediaClipTrim items in the same sort_clip_item cell as the sorting grid, with a thumbnail
 * bitmap taken straight from each clip and a duration label. Views are built once per position and
 * cached in clipViewMaps until notifyDataSetChanged clears them, and setClips, removeClip and
 * moveClip each trigger it. Position 0 is special: taps on its delete badge are ignored, and
 * onAddTileClicked reacts only to it. Taps go to the item click listener, with clickPosition
 * recorded, or else to TrimClipListener.onItemSelected.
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
import com.pribelio.starmagic.image.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClipTrim;

public class TrimClipAdapter extends BaseAdapter {

	private Context context;
	private FrameLayout.LayoutParams p_coverImage;
	private RelativeLayout.LayoutParams p_srcImage;
	private RelativeLayout.LayoutParams p_videoRlLayout;
	private ImageLoader iLoader;
	public List<MediaClipTrim> clips;
	private int insertPostion;
	public int selectedPos = -1;
	private boolean selectMode;
	private boolean canDelete = true;
	private int selectIndex = -1;
	private int selectMarkerResId = -1;
	/**
	 * Position of the last tap handed to onItemClickListener.
	 */
	private int clickPosition = -1;
	private DisplayMetrics dm;
	private View.OnClickListener onItemClickListener;
	/**
	 * Built cells keyed by position, reused until the next notifyDataSetChanged.
	 */
	private Map<Integer, View> clipViewMaps = new HashMap<Integer, View>();

	private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			// Position 0 is excluded, so its delete badge does nothing.
			if (pos != 0) {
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
	
	public TrimClipAdapter(Context context) {
		this.context = context;
		dm = context.getResources().getDisplayMetrics();
		iLoader = new ImageLoader(context);
		int space = context.getResources().getDimensionPixelOffset(R.dimen.sort_gridview_spacing);
		int srcImageMargin = context.getResources().getDimensionPixelOffset(R.dimen.clip_item_margin);
		// Same four-per-row sizing as the sorting grid, e.g. (720 - 5 * 8) / 4 = 170 px per cell.
		int newImageWidth = (dm.widthPixels - space*5)/4;
		
		p_coverImage = new FrameLayout.LayoutParams(newImageWidth, newImageWidth);
		p_srcImage = new RelativeLayout.LayoutParams(
					newImageWidth - srcImageMargin*2, 
					newImageWidth - srcImageMargin*2);
		p_srcImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		p_videoRlLayout = new RelativeLayout.LayoutParams(
				newImageWidth - srcImageMargin*2,
				context.getResources().getDimensionPixelOffset(R.dimen.clip_item_duration_height));
		p_videoRlLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p_videoRlLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p_videoRlLayout.bottomMargin = srcImageMargin;

		if(clipViewMaps == null)
			clipViewMaps = new HashMap<Integer, View>();
	}

	@Override
	public void notifyDataSetChanged() {
		if(clipViewMaps != null){
			// Clears the cache in place so every cell is rebuilt; unlike the sorting grid, the
			// list is not reordered here.
			clipViewMaps.clear();
		}
		super.notifyDataSetChanged();
	}

	public MediaClipTrim getClip(int position) {
		MediaClipTrim clip = null;
		if (clips != null) {
			// Negative or past-end positions give null.
			if (position >= 0 && clips.size() > 0 && clips.size() > position)
				clip = clips.get(position);
		}
		return clip;
	}

	public void setClipListener(TrimClipListener listener) {
		this.clipListener = listener;
	}

	public interface TrimClipListener {
		public void onClipMoved(TrimClipAdapter adapter, int start, int end);

		public void onItemSelected(int item);
	}

	public void setClips(List<MediaClipTrim> clips) {
		this.clips = clips;
		notifyDataSetChanged();
	}
	private boolean keepVisibleFlag = false;
	public void setKeepVisibleFlag(boolean flag) {
		keepVisibleFlag = flag;
	}

	public void removeClip(int position) {
		if (clips != null) {
			// Positions past the end are skipped, but the cache is still cleared.
			if (position < clips.size())
				clips.remove(position);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return clips == null ? 0 : clips.size();
	}

	@Override
	public Object getItem(int position) {
		return getClip(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class TrimClipHolder {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached view is returned when present; otherwise a new view is inflated and convertView
		// is not reused.
		if(!clipViewMaps.containsKey(position)){
			TrimClipHolder holder = new TrimClipHolder();  
			convertView = LayoutInflater.from(context).inflate(R.layout.sort_clip_item, null);
			holder.rl_subscribe = (RelativeLayout) convertView.findViewById(R.id.rl_subscribe);
			holder.iv_clip = (ImageView) convertView.findViewById(R.id.clip_src);
			holder.selectedMarker = (ImageView) convertView.findViewById(R.id.clip_select_marker);
			holder.iv_clipIndex = (TextView) convertView.findViewById(R.id.clip_index);
			holder.iv_deleteClip = (ImageView) convertView.findViewById(R.id.clip_del);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.clip_durations);
			holder.rl_timeBackground = (RelativeLayout) convertView.findViewById(R.id.clip_ln_video);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.clip_icon_capture);
			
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

			// Selection is read only when the cell is built.
			if(selectMode&&selectIndex == position){
				holder.selectedMarker.setSelected(true);
			}else{
				holder.selectedMarker.setSelected(false);
			}
			
			MediaClipTrim mediaClip = getClip(position);
			if (mediaClip != null) {
				try {
					// The type icon is hidden for every trim clip.
					holder.iv_icon.setVisibility(View.GONE);
					// A non-empty range shows endTime - startTime, e.g. 1000 to 4000 shows 3000
					// formatted; otherwise the full duration.
					if(mediaClip.endTime > mediaClip.startTime) {
						holder.tv_duration.setText(SystemUtility.getTimeMinSecMsFormtRound(mediaClip.endTime - mediaClip.startTime));
					}else {
						holder.tv_duration.setText(SystemUtility.getTimeMinSecMsFormtRound(mediaClip.duration));
					}				
				} catch (NumberFormatException nfe) {
					// If formatting throws NumberFormatException, the label falls back to 00:00.
					holder.tv_duration.setText("00:00");
					nfe.printStackTrace();
				}
				// Without a bitmap, the layout's own image stays.
				if (mediaClip.bitmap != null) {
					holder.iv_clip.setImageBitmap(mediaClip.bitmap);
				}
				holder.iv_clipIndex.setText(""+position);
				holder.iv_deleteClip.setTag(position);
				holder.iv_deleteClip.setOnClickListener(onDeleteClickListener);
				// The moved cell is hidden once; clearing pendingHide lets later rebuilds show it,
				// and keepVisibleFlag turns the hiding off.
				if (pendingHide && position == insertPostion && !keepVisibleFlag) {
					convertView.setVisibility(View.INVISIBLE);
					pendingHide = false;
				}
				// Only non-null clips are cached.
				clipViewMaps.put(position, convertView);
			}
		}else{
			convertView = clipViewMaps.get(position);
		}
		return convertView;
	}

	public void onAddTileClicked(int pos) {
		// Only position 0 counts, and nothing happens without a TrimClipListener; the item
		// listener gets a null view and reads clickPosition, otherwise onItemSelected(0) is
		// called.
		if (pos == 0) {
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

	/**
	 * Set by moveClip and consumed by the first getView that builds insertPostion.
	 */
	public boolean pendingHide = false;

	public void moveClip(int start, int end) {
		insertPostion = end;
		MediaClipTrim temp = null;
		temp = getClip(start);
		// Same insert-then-remove move as the sorting grid; e.g. [A,B,C] moving 2 to 0 gives
		// [C,A,B,C], then removing index 3 leaves [C,A,B].
		if (end != -1 && start >= end) {
			clips.add(end, temp);
			if(start > -1 && start < clips.size()){
				clips.remove(start + 1);
			}
		} else {
			// Downward moves insert after end and remove the original at start; e.g. [A,B,C]
			// moving 0 to 1 gives [A,B,A,C], then [B,A,C].
			clips.add(end + 1, temp);
			if(start > -1 && start < clips.size()){
				clips.remove(start);
			}
		}

		pendingHide = true;
		if (clipListener != null) {
			clipListener.onClipMoved(this, start, end);
		}
		// The refresh clears the cache so cells rebuild in the new order.
		TrimClipAdapter.this.notifyDataSetChanged();
	}

	private TrimClipListener clipListener;
}
