/*
 * Lists font materials from the font SDK, showing each name in its preview typeface, with a
 * download control that mirrors the font's download state. Each row holder of a non-local font
 * registers with FontCenter as the download listener for its font, and listenerHolders keeps one
 * holder per font id so that rebinding unregisters the older one first. FontClickListener switches
 * a download between paused and running and redraws the row to match. In mode 1, tapping the state
 * icon of a downloaded font returns its name to the calling activity as the result and closes it.
 * addFonts and clearFonts change the list without refreshing, while addFontsAndRefresh refreshes
 * only when asked.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.FontNameUtil;
import com.pribelio.starmagic.view.ProgressPieView;
import com.xinmei365.fontsdk.FontCenter;
import com.xinmei365.fontsdk.bean.FailureInfo;
import com.xinmei365.fontsdk.bean.Font;
import com.xinmei365.fontsdk.bean.FontStatus;
import com.xinmei365.fontsdk.callback.FontTypefaceCallBack;
import com.xinmei365.fontsdk.download.DownloadInfo;
import com.xinmei365.fontsdk.download.DownloadListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FontListAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<MusicMaterial> fonts = new ArrayList<MusicMaterial>();
	/**
	 * Maps a font id to the holder currently registered as that font's download listener, so at
	 * most one holder per id receives callbacks.
	 */
	private HashMap<String, DownloadItemHolder> listenerHolders = new HashMap<String, DownloadItemHolder>();
	private Activity activity;
	private FontCenter fontCenter;
	/**
	 * With 0, a local font shows the finished icon; any other value shows the add icon, and only 1
	 * makes the state icon return a result.
	 */
	private int mode;

	public FontListAdapter(Activity activity, int mode) {
		this.activity = activity;
		fontCenter = FontCenter.getInstance();
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return fonts.size();
	}

	@Override
	public Object getItem(int position) {
		return fonts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, so each bind gets a
		// fresh holder that can be registered as a listener without being shared with another
		// font.
		MusicMaterial material = fonts.get(position);
		Font font = material.getFont();
		DownloadItemHolder holder = new DownloadItemHolder();
		convertView = View.inflate(activity, R.layout.adapter_font_list_item, null);
		holder.itemLayout = (FrameLayout) convertView.findViewById(R.id.fl_material_material_item);
		holder.title = (TextView) convertView.findViewById(R.id.tv_title);
		holder.downloadButton = (Button) convertView.findViewById(R.id.btn_download_material_item);
		holder.stateIcon = ((ImageView) convertView.findViewById(R.id.iv_download_state_material_item));
		// The adapter handles state-icon clicks itself, and finds the row through the holder
		// stored as the icon's tag further down.
		holder.stateIcon.setOnClickListener(this);
		holder.progressView = ((ProgressPieView) convertView
				.findViewById(R.id.progressPieView_material_item));
		holder.progressView.setShowImage(false);
		holder.adFrame = ((FrameLayout) convertView.findViewById(R.id.fl_ad_material_item));
		holder.adLayout = ((RelativeLayout) convertView.findViewById(R.id.rl_ad));
		holder.adCover = ((ImageView) convertView.findViewById(R.id.iv_ad_cover_material_item));
		holder.adName = ((TextView) convertView.findViewById(R.id.tv_ad_name_material_item));
		holder.adPaper = ((TextView) convertView.findViewById(R.id.tv_ad_paper_material_item));
		holder.adAction = ((Button) convertView.findViewById(R.id.btn_ad_action_material_item));
		holder.setFont(font);
		// A sortOrder of 1 marks an ad row; showAd does nothing, so such rows end up with the item
		// hidden and ad frame as laid out.
		if (material.getSortOrder() == 1) {
			holder.itemLayout.setVisibility(View.GONE);
			showAd(holder.adFrame, holder.adCover, holder.adName,
					holder.adPaper);
		} else {
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.adFrame.setVisibility(View.GONE);

			loadPreview(holder, font, holder.title);
			FontStatus fontStatus = font.getFontState();
			// Unregisters the holder from an earlier bind of this font, so only the newest row
			// gets download callbacks; a local font is left with no registered holder.
			DownloadItemHolder oldHolder = listenerHolders.remove(font.getFontIdNo());
			if (oldHolder != null) {
				FontCenter.getInstance().removeDownloadFontListener(oldHolder.getFont(), oldHolder);
			}
			holder.setFont(font);
			// LOCAL hides the button and shows the mode's icon; PREPARE or PROCESS shows the
			// progress pie at 0 until processing callbacks send the real percent; PAUSE shows the
			// pause icon; any other state shows the download icon.
			if (fontStatus == FontStatus.LOCAL) {

				holder.downloadButton.setVisibility(View.GONE);
				holder.stateIcon.setVisibility(View.VISIBLE);
				if (mode == 0) {
					holder.stateIcon.setImageResource(R.drawable.ic_store_finish);
				} else {
					holder.stateIcon.setImageResource(R.drawable.ic_store_add);
				}

				holder.progressView.setVisibility(View.GONE);
			} else {
				FontCenter.getInstance().addDownloadFontListener(font, holder);
				listenerHolders.put(font.getFontIdNo(), holder);
				if ((fontStatus == FontStatus.PREPARE) || (fontStatus == FontStatus.PROCESS)) {
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.progressView.setVisibility(View.VISIBLE);
					holder.progressView.setProgress(0);
				} else {
					if (fontStatus == FontStatus.PAUSE) {
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.stateIcon.setVisibility(View.VISIBLE);
						holder.stateIcon.setImageResource(R.drawable.ic_store_pause);
						holder.progressView.setVisibility(View.GONE);
					} else {
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.stateIcon.setVisibility(View.VISIBLE);
						holder.stateIcon.setImageResource(R.drawable.ic_store_download);
						holder.progressView.setVisibility(View.GONE);
					}
				}
			}
			holder.stateIcon.setTag(holder);

			// The listener keeps its own copy of the state as it was at bind time, and changes
			// that copy only when it pauses.
			FontClickListener clickListener = new FontClickListener(holder, font, fontStatus);
			holder.downloadButton.setOnClickListener(clickListener);
			String fontName = font.getFontName();
			// Concatenating with "" turns a null font name into the text "null" instead of
			// throwing.
			holder.title.setText("" + fontName);
		}
		return convertView;
	}

	/**
	 * Appends without notifying, so the caller must call notifyDataSetChanged; a null or empty
	 * list is ignored.
	 */
	public void addFonts(ArrayList<MusicMaterial> fontsList) {
		if ((fontsList != null) && (fontsList.size() > 0)) {
			fonts.addAll(fontsList);
		}
	}

	/**
	 * 添加字体
	 * 
	 * @param fontsList
	 * @param isNotify
	 *            是否刷新数据
	 */
	public void addFontsAndRefresh(ArrayList<MusicMaterial> fontsList, boolean isNotify) {
		// Notifies only when isNotify is true and the list was non-empty.
		if ((fontsList != null) && (fontsList.size() > 0)) {
			fonts.addAll(fontsList);
			Logger.logInfo("MaterialFontListAdapter", "setList() materialLst.size()" + fonts.size());
			if (isNotify) {
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears without notifying, so the list view keeps showing the old rows until the next
	 * refresh.
	 */
	public void clearFonts() {
		fonts.clear();
	}

	/**
	 * Holds the views of one row and doubles as the download listener for its font, so every
	 * callback redraws only this row.
	 */
	class DownloadItemHolder implements DownloadListener {
		public FrameLayout itemLayout;
		public Font font;
		public Button downloadButton;
		public ImageView stateIcon;
		public ProgressPieView progressView;
		public RelativeLayout adLayout;
		public FrameLayout adFrame;
		public ImageView adCover;
		public TextView title;
		public TextView adName;
		public TextView adPaper;
		public Button adAction;

		public Font getFont() {
			return font;
		}

		public void setFont(Font font) {
			this.font = font;
		}

		@Override
		public void prepared(DownloadInfo info) {
			downloadButton.setVisibility(View.VISIBLE);
			stateIcon.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(0);
		}

		@Override
		public void waited(DownloadInfo info) {
			downloadButton.setVisibility(View.VISIBLE);
			stateIcon.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(0);
		}

		@Override
		public void processing(DownloadInfo info) {
			// The SDK's percent goes straight to the pie view.
			int percent = info.getPercent();
			downloadButton.setVisibility(View.VISIBLE);
			stateIcon.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(percent);
		}

		@Override
		public void paused(DownloadInfo info) {
			downloadButton.setVisibility(View.VISIBLE);
			stateIcon.setVisibility(View.VISIBLE);
			stateIcon.setImageResource(R.drawable.ic_store_pause);
			progressView.setVisibility(View.GONE);
		}

		/**
		 * Cancelling leaves the row's views as they are.
		 */
		@Override
		public void canceled(DownloadInfo info) {
		}

		@Override
		public void failed(DownloadInfo info, int code) {

			downloadButton.setVisibility(View.VISIBLE);
			stateIcon.setVisibility(View.VISIBLE);
			stateIcon.setImageResource(R.drawable.ic_store_download);
			progressView.setVisibility(View.GONE);
		}

		@Override
		public void successed(DownloadInfo info) {

			// Two analytics events are logged for each successful font download.
			Logger.logInfoWithContext("cxs", activity, "UBA_FONTS_DOWNLOAD_SUCCESS");

			Logger.logInfoWithContext("cxs", activity, "DOWNLOAD_MATERIAL_FONT_SUCCESS");

			downloadButton.setVisibility(View.GONE);
			stateIcon.setVisibility(View.VISIBLE);

			// Uses the same mode-based icon choice as a LOCAL font in getView, so the row looks
			// the same after a rebind.
			if (mode == 0) {
				stateIcon.setImageResource(R.drawable.ic_store_finish);
			} else {
				stateIcon.setImageResource(R.drawable.ic_store_add);
			}
			progressView.setVisibility(View.GONE);
		}
	}

	class FontClickListener implements View.OnClickListener {
		Font font;
		DownloadItemHolder holder;
		FontStatus status;

		public FontClickListener(DownloadItemHolder holder, Font font, FontStatus fontStatus) {
			this.holder = holder;
			this.font = font;
			this.status = fontStatus;
		}

		@Override
		public void onClick(View v) {
			// Pauses if the bind-time status was PREPARE or PROCESS, or if the progress pie is
			// visible because a download began after binding; otherwise it starts the download
			// with the holder as listener. Example: bound as PAUSE, a first tap finds the pie
			// hidden and starts the download, and a second tap finds it visible and pauses.
			if (v == holder.downloadButton) {
				if ((this.status == FontStatus.PREPARE) || (this.status == FontStatus.PROCESS)
						|| (holder.progressView.getVisibility() == View.VISIBLE)) {
					fontCenter.pauseDownloadFont(this.font);
					// After the first pause the stored status is PAUSE, so later taps rely only on
					// the pie's visibility.
					this.status = FontStatus.PAUSE;
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.stateIcon.setImageResource(R.drawable.ic_store_pause);
					holder.progressView.setVisibility(View.GONE);
				} else {
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.progressView.setVisibility(View.VISIBLE);
					holder.progressView.setProgress(0);
					FontCenter.getInstance().downloadFont(this.font, holder);
				}
			}
		}
	}

	protected void loadPreview(final DownloadItemHolder holder, final Font font, final TextView title) {
		// Local fonts load their preview through the Font itself and check that the callback id
		// matches this font; online fonts go through FontCenter without an id check. Failures keep
		// the default typeface.
		if (font.isLocalFont()) {
			// 本地字体
			font.getPreviewTypeface(new FontTypefaceCallBack() {

				@Override
				public void onSuccess(String id, Typeface typeface) {
					if (typeface != null && font.getFontIdNo().equals(id)) {
						title.setTypeface(typeface);

					}
				}

				@Override
				public void onFailure(FailureInfo info) {

				}
			});
		} else {
			// 在线字体
			FontCenter.getInstance().getPreviewTypeface(font, new FontTypefaceCallBack() {

				@Override
				public void onSuccess(String id, Typeface typeface) {
					if (typeface != null) {
						title.setTypeface(typeface);

					}
				}

				@Override
				public void onFailure(FailureInfo failinfo) {

				}
			});
		}
	}

	/**
	 * 没有用到广告
	 */
	public void showAd(View adFrame, ImageView adCover, TextView adName, TextView adPaper) {
	}

	/**
	 * Handles only the state icon, and only in mode 1 while the download button is hidden, that is
	 * for a downloaded or local font; it returns the name derived from the font's local path with
	 * result code 12 and finishes the activity.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.iv_download_state_material_item:
			if (mode == 1) {
				DownloadItemHolder holder = (DownloadItemHolder) v.getTag();
				if (holder.downloadButton.getVisibility() != View.GONE) {
					break;
				}
				Intent intent = new Intent();

				intent.putExtra("apply_new_material_id", FontNameUtil.getFontName(holder.getFont().getFontLocalPath()));
				activity.setResult(12, intent);
				activity.finish();
			}
			break;
		}
	}

}
