/*
 * Lists installed materials in a two-column card grid, each card with a remove button. Tapping
 * remove shows a confirm dialog whose text depends on the material kind, given by getDuration.
 * Confirming deletes the material's database record and its state and task map entries on a
 * background thread, and publishes a MessageBus event with the position. It also removes the item
 * from the list and refreshes the grid. getView can also play a slide animation controlled by
 * scrollDirection, holdPosition and slideDistance.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.tool.Callback;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.ImageOptionsFactory;

import java.util.ArrayList;
import java.util.List;

public class StickerSettingAdapter extends BaseAdapter{

	private Context context;
	private List<MusicMaterial> items;
	private MusicMaterial selectedItem = null;
	private LayoutInflater inflater;
	private int viewType;
	public ImageLoader cacheManager;
	private DisplayImageOptions placeholderOptions;

	/**
	 * The position comes from the button's tag. A tap is ignored while the previous confirm dialog
	 * is still showing.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();

			if (confirmDialog == null || !confirmDialog.isShowing()) {
				showRemoveConfirm(position);
			}
		}
	};

	private Dialog confirmDialog = null;
	private List<MusicMaterial> pendingItems = new ArrayList<MusicMaterial>();
	private boolean showPlaceholder = true;
	/**
	 * A value of -1 disables sliding. With 1, items after holdPosition slide up by slideDistance;
	 * with 0, items before it slide down.
	 */
	private int scrollDirection = -1;
	private int lastPosition = -1;
	private int holdPosition = -1;
	private boolean animateItems = true;
	private int slideDistance;

	/**
	 * While false, the item at holdPosition is drawn with its icon, button and name invisible.
	 */
	private boolean holdHidden = false;

	public Callback cleanCallback = new Callback() {
	};

	private class EmojiViewHolder {
		public LinearLayout container;
		public CardView cardView;
		public RelativeLayout contentLayout;
		public FrameLayout previewLayout;
		ImageView iconView;
		Button removeButton;
		TextView nameView;

	}

	/**
	 * The list is kept by reference, so removals made after a confirmed delete also change the
	 * caller's list.
	 */
	public StickerSettingAdapter(Context cxt, List<MusicMaterial> items, int type) {
		this.inflater = LayoutInflater.from(cxt);
		this.cacheManager = new ImageLoader(cxt);
		this.items = items;
		this.context = cxt;
		this.viewType = type;
		placeholderOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
	}

	public void setItems(List<MusicMaterial> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	/**
	 * Clears only this adapter's ImageLoader cache.
	 */
	private void cleanCache() {
		Logger.logDebug("cleanCacheTest","EditListAdapter(EditorChoose)  clean");
		if (cacheManager != null) {
			cacheManager.clearCache();
		}
	}
	public void clearCache() {
		cleanCache();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		// A new view and holder are created on every call. The recycled view passed in is ignored
		// and nothing is stored in a tag.
		EmojiViewHolder vh = new EmojiViewHolder();
		View itemLayout = inflater.inflate(R.layout.emoji_setting_item, null);
		vh.container = (LinearLayout) itemLayout.findViewById(R.id.ll_material_theme_fx_sticker_item);
		vh.cardView =  (CardView) itemLayout.findViewById(R.id.fl_material_material_item);
		vh.contentLayout = (RelativeLayout) itemLayout.findViewById(R.id.rl_material_material_item);
		vh.previewLayout =  (FrameLayout) itemLayout.findViewById(R.id.fl_preview_material_item);
		vh.iconView = (ImageView) itemLayout.findViewById(R.id.iv_material_icon);
		vh.removeButton = (Button) itemLayout.findViewById(R.id.btn_remove_emoji_setting_item);
		vh.nameView = (TextView) itemLayout.findViewById(R.id.tv_material_name);
		// Uses the same cell sizing as the material download grid: half the screen minus 30 dp,
		// plus the text height.
		int w = (VideoEditorApplication.getScreenWidth(context, true)-DisplayUtil.dpToPx(context,30))/2;
		int h = context.getResources().getInteger(R.integer.material_grid_text_height);
		AbsListView.LayoutParams rlParams = new AbsListView.LayoutParams(w, w+DisplayUtil.dpToPx(context,h));

		vh.container.setLayoutParams(rlParams);
		int margin = DisplayUtil.dpToPx(context,context.getResources().getInteger(R.integer.material_grid_margin2));
		RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(w-(margin*2),w-(margin*2));

		vh.previewLayout.setLayoutParams(rlParams2);
		FrameLayout.LayoutParams rlParams3 = new FrameLayout.LayoutParams(w*35/47,w*35/47);
		rlParams3.gravity = Gravity.CENTER;
		vh.iconView.setLayoutParams(rlParams3);

		if (animateItems) {
			Logger.logInfo("EmojiSettingAdapter","position == "+position);
			Logger.logInfo("EmojiSettingAdapter","holdPosition == "+holdPosition);
			if (position == holdPosition && !holdHidden) {
				vh.iconView.setVisibility(View.INVISIBLE);
				vh.removeButton.setVisibility(View.INVISIBLE);
				vh.nameView.setVisibility(View.INVISIBLE);
			}
			if (scrollDirection != -1) {

				if (scrollDirection == 1) {
					if (position > holdPosition) {
						itemLayout.startAnimation(createSlideAnimation(0, -slideDistance));
					}
				} else if (scrollDirection == 0) {
					if (position < holdPosition) {
						itemLayout.startAnimation(createSlideAnimation(0, slideDistance));
					}
				}
			}
		}
		// Positions beyond the current list leave the name and image unbound.
		if(items!=null&&items.size()>position){
			selectedItem = items.get(position);
			vh.nameView.setText(selectedItem.getName());
			// Stores the position on the button so itemClickListener knows which item to remove.
			vh.removeButton.setTag(position);
			vh.removeButton.setOnClickListener(itemClickListener);
			VideoEditorApplication.getInstance().displayImage(selectedItem.getGenre(), vh.iconView,placeholderOptions);
		}
		return itemLayout;
	}

	/**
	 * Kinds 5, 10, 8 and 1 get theme, effect, text-style and sticker messages respectively. Any
	 * other kind gets an empty message.
	 */
	private void showRemoveConfirm(final int position) {
		if(items!=null&&position<items.size()) {
			selectedItem = items.get(position);
			String conofirmTip = "";
			if (selectedItem.getDuration() == 5) {
				conofirmTip = context.getString(R.string.material_store_theme_remove_confirm);
			} else if (selectedItem.getDuration() == 10) {
				conofirmTip = context.getString(R.string.material_store_fx_remove_confirm);
			} else if (selectedItem.getDuration() == 8) {
				conofirmTip = context.getString(R.string.material_store_text_style_remove_confirm);
			} else if (selectedItem.getDuration() == 8) {
				conofirmTip = context.getString(R.string.material_store_text_style_remove_confirm);
			} else if (selectedItem.getDuration() == 1) {
				conofirmTip = context.getString(R.string.material_store_sticker_remove_confirm);
			}
			confirmDialog = DialogUtils.createMessageDialog(context, conofirmTip, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id and kind are read before the item is removed below, which would shift
					// later positions.
					final int tag = items.get(position).getStatus();
					final int type = items.get(position).getDuration();
					// The database and map cleanup runs off the UI thread, and any exception is
					// only printed.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(tag);
								VideoEditorApplication.getInstance().getMaterialStateMap().remove("" + tag);
								VideoEditorApplication.getInstance().getTaskMap().remove("" + tag);
								// Kind 5 publishes event 7; every other kind publishes event 2.
								// Both carry the removed position.
								if (type == 5) {
									MessageBus.getInstance().publish(7, position);
								} else {
									MessageBus.getInstance().publish(2, position);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					// The list removal happens at once on the UI thread without waiting for the
					// background cleanup, and is skipped if the position is out of range.
					if(position>-1&&position<items.size()) {
						items.remove(position);
					}
					notifyDataSetChanged();
				}
			});
		}

	}





	/**
	 * Offsets are in pixels, and the start position is the view's own place.
	 */
	public Animation createSlideAnimation(int xOffset, int yOffset) {
		// Translates the item by the given absolute offsets
		TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
				xOffset, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, yOffset);
		slide.setInterpolator(new AccelerateDecelerateInterpolator());
		// fillAfter keeps the item at its shifted position after the 100 ms slide ends.
		slide.setFillAfter(true);
		slide.setDuration(100);
		// Only the last interpolator set is used, so the slide accelerates without decelerating.
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

}
