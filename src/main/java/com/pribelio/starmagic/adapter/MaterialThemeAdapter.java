/*
 * Backs a two-column store grid of theme materials and turns taps on each cell into download,
 * pause, resume, preview or apply actions. getView sizes each cell from the screen width and
 * paints it from the app-wide state map and task map, both keyed by the string form of the item's
 * getStatus() value. The adapter is the click listener for every cell and finds the tapped row
 * through the ViewHolder stored as a view tag. A download tap stores that holder in a shared
 * field, picks a branch in handleDownloadClick, and may post a message to downloadHandler. The
 * handler then builds the request in downloadMaterial. Because the handler reads the shared holder
 * when the message runs, a later tap can change which row it acts on.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.gson.Gson;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.AppManager;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.download.MaterialDownloadStore;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadUtils;
import com.pribelio.starmagic.slideshow.activity.EditorChooseActivityTab;
import com.pribelio.starmagic.slideshow.activity.MaterialActivity;
import com.pribelio.starmagic.slideshow.activity.MaterialCategoryActivity;
import com.pribelio.starmagic.slideshow.activity.ThemeVideoPriviewDialogActivity;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.ImageOptionsFactory;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.ProUpgradeDialogs;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.io.File;
import java.util.ArrayList;

import org.xvideo.videoeditor.database.ConfigServer;

/**
 * Serves as the OnClickListener for the download button, preview button and state icon of every
 * cell, so a single onClick handles all rows and tells them apart by view id and tag.
 */
public class MaterialThemeAdapter extends BaseAdapter implements View.OnClickListener {

	private static final String TAG = "MaterialThemeAdapter";
	/**
	 * Declared as Object, but getView casts every element to MusicMaterial, so only MusicMaterial
	 * items may be added; appendMaterials guarantees this.
	 */
	private ArrayList<Object> materials;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	private Context context;
	/**
	 * Base request address ending in "?"; downloadMaterial appends the query parameters for each
	 * download.
	 */
	private String downloadUrl;
	private Dialog buyProDialog;
	/**
	 * Only affects logging: a download that starts successfully while this is true records an
	 * extra push-origin event.
	 */
	private Boolean fromPush = false;
	boolean isLoading = false;
	boolean isLastPage = false;
	Dialog loadingDialog = null;
	/**
	 * Told through updateMaterial whenever a tap clears a material's "new" badge, so the cleared
	 * flag can be persisted outside this adapter.
	 */
	private final MaterialDownloadStore listener;
	private SuperHeaderGridview gridView;

	public MaterialThemeAdapter(LayoutInflater inflater2, Context context,
			SuperHeaderGridview gridView, Boolean fromPush, MaterialDownloadStore listener) {
		super();
		this.context = context;
		this.gridView = gridView;
		// Inflater fallback order: the one passed in, then one from the given context, then one
		// from the application instance when both are null.
		if (inflater2 != null) {
			this.inflater = inflater2;
		} else if (context != null) {
			this.inflater = LayoutInflater.from(context);
		} else {
			this.inflater = LayoutInflater.from(VideoEditorApplication
					.getInstance());
		}

		this.materials = new ArrayList<Object>();

		this.imageOptions = ImageOptionsFactory.createOptions(
				R.drawable.ic_load_bg, true, true, true);
		// Built once at construction, so a zone URL that changes afterwards is not picked up by
		// this adapter.
		this.downloadUrl = ConfigServer.getZoneUrl()
				+ "/themeClient/downloadMaterial.htm?";

		this.fromPush = fromPush;
		this.listener = listener;
	}

	/**
	 * Items are appended and never replaced, so callers reset with clearList. A null or empty list
	 * does nothing, and the view is refreshed only when notify is true.
	 */
	public void appendMaterials(ArrayList<MusicMaterial> list, boolean notify) {
		if (list != null && list.size() > 0) {
			this.materials.addAll(list);
			Logger.logInfo(TAG, "setList() materialLst.size()"
					+ this.materials.size());
			if (notify) {
				this.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Does not call notifyDataSetChanged; callers refresh the grid themselves, for example through
	 * appendMaterials with notify set to true.
	 */
	public void clearList() {
		this.materials.clear();
	}

	@Override
	public int getCount() {
		// Returns 0 instead of failing if the list is ever null; getView still assumes position is
		// within range.
		return materials != null ? materials.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return materials.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-MusicMaterial element would throw ClassCastException here; a null element leaves
		// the recycled view untouched further down.
		final MusicMaterial item = (MusicMaterial) getItem(position);
		ViewHolder holder;

		// Views and listeners are created only for a fresh cell; a recycled cell reuses its
		// holder, so everything data-dependent must be reset in the item branch below.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(
					R.layout.material_theme_listview_item, parent, false);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_material_theme_fx_sticker_item);
			holder.cardView = (CardView) convertView.findViewById(R.id.fl_material_material_item);

			holder.materialLayout = (RelativeLayout) convertView.findViewById(R.id.rl_material_material_item);
			holder.adLayout = (RelativeLayout) convertView.findViewById(R.id.ad_rl_material_material_item);

			holder.previewFrame = (FrameLayout) convertView.findViewById(R.id.fl_preview_material_item);
			holder.adPreviewFrame = (FrameLayout) convertView.findViewById(R.id.ad_fl_preview_material_item);

			holder.cover = (ImageView) convertView
					.findViewById(R.id.iv_cover_material_item);
			holder.adCover = (ImageView) convertView.findViewById(R.id.ad_iv_cover_material_item);

			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_name_material_item);
			holder.adNameView = (TextView) convertView.findViewById(R.id.ad_tv_name_material_item);

			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.tv_description_material_item);

			holder.downloadButton = (Button) convertView
					.findViewById(R.id.btn_download_material_item);
			// Listeners are attached once per cell, not per item, which is why onClick recovers
			// the current item through the view tags rather than from a captured variable.
			holder.downloadButton.setOnClickListener(this);
			holder.downloadStateIcon = (ImageView) convertView
					.findViewById(R.id.iv_download_state_material_item);
			holder.adDownloadIcon = (ImageView) convertView.findViewById(R.id.iv_download_ad_material_item);
			holder.downloadStateIcon.setOnClickListener(this);
			holder.newIcon = (ImageView) convertView
					.findViewById(R.id.iv_new_material_item);

			holder.progressPie = (ProgressPieView) convertView
					.findViewById(R.id.progressPieView_material_item);
			holder.progressPie.setShowImage(false);
			holder.previewButton = (Button) convertView
					.findViewById(R.id.btn_preview_material_item);
			holder.previewButton.setOnClickListener(this);

			// Two columns share the screen minus 30dp of margins; with a 1080 px screen and 30dp =
			// 90 px, each cell is (1080 - 90) / 2 = 495 px wide.
			int itemWidth = (VideoEditorApplication.getScreenWidth(context, true) - DisplayUtil.dpToPx(context, 30.0F)) / 2;
			int itemHeight = context.getResources().getInteger(R.integer.material_grid_text_height) * 2;
			// Cell height is its width plus twice the material_grid_text_height integer converted
			// to pixels, leaving room for the name and description lines below the square cover.
			AbsListView.LayoutParams itemparams = new AbsListView.LayoutParams( itemWidth, itemWidth + (DisplayUtil.dpToPx(context, itemHeight)) );
			holder.itemLayout.setLayoutParams(itemparams);

			int padding = DisplayUtil.dpToPx(context, context.getResources().getInteger(R.integer.material_grid_margin2));
			// The cover frame is a square inset by material_grid_margin2 on each side; with 495 px
			// and a 15 px padding it is 465 x 465. Both the normal and ad frames share one params
			// object.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth - padding * 2, itemWidth - padding * 2);
			holder.previewFrame.setLayoutParams(layoutParams);
			holder.adPreviewFrame.setLayoutParams(layoutParams);

			holder.adMaterialName = (TextView) convertView.findViewById(R.id.tv_ad_material_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null item returns the view as it was, so a recycled cell would keep showing its
		// previous content.
		if (item != null) {
			// A sortOrder of 1 marks an ad slot: the material card is hidden and the ad views are
			// handed to showAdItem; holder.item and the tags are not updated on this path.
			if (item.getSortOrder() == 1) {
				holder.cardView.setVisibility(View.GONE);
				showAdItem(holder.adLayout, holder.adCover, holder.adMaterialName, holder.adNameView);
			} else {
				holder.cardView.setVisibility(View.VISIBLE);
				holder.adLayout.setVisibility(View.GONE);
				int process = 0;
				holder.nameView.setText(item.getName());
				holder.descriptionView.setText(item.getArtist());
				holder.coverUrl = item.getGenre();
				// The pro badge takes precedence: an item with quality 1 and count 1 shows only
				// the pro badge, and the "new" badge shows only for non-pro items with count 1.
				if (item.getQuality() == 1) {
					holder.newIcon.setImageResource(R.drawable.bg_store_pro);
					holder.newIcon.setVisibility(View.VISIBLE);
				} else if (item.getCount() == 1) {
					holder.newIcon.setImageResource(R.drawable.bg_store_newtip);
					holder.newIcon.setVisibility(View.VISIBLE);
				} else {
					holder.newIcon.setVisibility(View.GONE);
				}
				VideoEditorApplication.getInstance().displayImage(holder.coverUrl,
						holder.cover, imageOptions);

				// A material with no entry in the state map is treated as state 0, not downloaded.
				int i = 0;
				holder.state = 0;
				if (VideoEditorApplication.getInstance()
						.getMaterialStateMap().get(item.getStatus() + "") != null) {
					i = VideoEditorApplication.getInstance()
							.getMaterialStateMap().get(item.getStatus() + "");
					Logger.logInfo(TAG, "not null   getMaterial_name"
							+ item.getName() + ";   material_id"
							+ item.getStatus() + ";  i" + i);
				} else {
					Logger.logInfo(
							TAG,
							"null   getMaterial_name" + item.getName()
									+ ";   material_id" + item.getStatus()
									+ ";  i" + 0);
				}
				// State codes as this switch paints them: 0 not downloaded, 1 downloading, 2 and 3
				// downloaded (add icon), 4 shown with the download icon again, 5 paused; any other
				// value is painted like 3.
				switch (i) {
				case 0: // default
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.downloadStateIcon.setVisibility(View.VISIBLE);
					holder.downloadStateIcon.setImageResource(R.drawable.ic_store_download);
					holder.progressPie.setVisibility(View.GONE);
					holder.state = 0;
					break;
				case 1: // downloading
					if (VideoEditorApplication.getInstance()
							.getTaskMap()
							.get(item.getStatus() + "") != null) {
						DownloadTask siteInfoBean = VideoEditorApplication
								.getInstance().getTaskMap()
								.get(item.getStatus() + "");
						// A task in state 6 is drawn as paused, but holder.state keeps the 0 set
						// above; handleDownloadClick checks the task's state 6 first, so a tap
						// resumes it instead of starting a fresh download.
						if (siteInfoBean.state == 6) {
							Logger.logInfo(TAG, "taskList state=6");
							holder.downloadButton.setVisibility(View.VISIBLE);
							holder.downloadStateIcon
									.setVisibility(View.VISIBLE);
							holder.progressPie.setVisibility(View.GONE);
							holder.downloadStateIcon
									.setImageResource(R.drawable.ic_store_pause);

							break;
						} else {
							holder.downloadButton.setVisibility(View.VISIBLE);
							holder.downloadStateIcon.setVisibility(View.GONE);
							holder.state = 1;
							holder.progressPie.setVisibility(View.VISIBLE);
							DownloadTask downloadTask = VideoEditorApplication
									.getInstance()
									.getTaskMap()
									.get(item.getStatus() + "");
							// A fileSize of 0 would divide by zero, so an unknown size shows the
							// pie at 0.
							if (downloadTask != null
									&& downloadTask.fileSize != 0) {
								File file = new File(downloadTask.sFilePath
										+ File.separator
										+ downloadTask.sFileName);
								// The on-disk file length, when the file exists, overrides the
								// task's recorded downloadLength.
								long downloadedSize = downloadTask.downloadLength;
								if (file != null && file.exists()) {
									downloadedSize = file.length();
								}
								// Percentage truncated to a whole number: 3456 of 10000 bytes
								// gives 0.3456 * 1000 = 345.6, floor 345, / 10 = 34.5, cast to 34.
								process = (int) (Math.floor((((float)downloadedSize) / downloadTask.fileSize) * 1000) / 10);
								holder.progressPie.setProgress(process);
							} else {
								holder.progressPie.setProgress(0);
							}
						}

					} else {
						// No task is registered for this material, so the lookup below finds
						// nothing and the pie is shown at 0 until progress arrives.
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.downloadStateIcon.setVisibility(View.GONE);
						holder.state = 1;
						holder.progressPie.setVisibility(View.VISIBLE);
						final DownloadTask downloadTask = VideoEditorApplication
								.getInstance().getTaskMap()
								.get(item.getStatus() + "");
						if (downloadTask != null
								&& downloadTask.fileSize != 0) {
							File file = new File(downloadTask.sFilePath
									+ File.separator + downloadTask.sFileName);
							long downloadedSize = downloadTask.downloadLength;
							if (file != null && file.exists()) {
								downloadedSize = file.length();
							}
							process = (int) (Math.floor((((float)downloadedSize) / downloadTask.fileSize) * 1000) / 10);
							holder.progressPie.setProgress(process);
						} else {
							holder.progressPie.setProgress(0);
						}
					}
					break;
				// Once downloaded, the download button is hidden and the state icon becomes the
				// add icon, which onClick uses to apply the theme.
				case 2: // downloaded
					Logger.logInfo(
							TAG,
							"case1   View.GONE holder.state = 2  itemposition为"
									+ position);
					holder.state = 2;
					holder.downloadButton.setVisibility(View.GONE);
					holder.downloadStateIcon.setVisibility(View.VISIBLE);
					holder.downloadStateIcon.setImageResource(R.drawable.ic_store_add);
					holder.progressPie.setVisibility(View.GONE);
					break;
				case 3:
					holder.state = 3;
					holder.downloadStateIcon.setVisibility(View.VISIBLE);
					holder.downloadStateIcon.setImageResource(R.drawable.ic_store_add);
					holder.downloadButton.setVisibility(View.GONE);
					holder.progressPie.setVisibility(View.GONE);
					break;
				// State 4 looks like a fresh download, but a tap on it goes through the branch
				// that sends the old version code, and downloadMaterial marks that task "supdate".
				case 4:
					holder.state = 4;
					holder.progressPie.setVisibility(View.GONE);
					holder.downloadStateIcon.setVisibility(View.VISIBLE);
					holder.downloadStateIcon
							.setImageResource(R.drawable.ic_store_download);
					holder.downloadButton.setVisibility(View.VISIBLE);
					break;
				// Paused: pie hidden, pause icon shown; a tap in this state resumes the existing
				// task.
				case 5:
					holder.downloadStateIcon.setVisibility(View.VISIBLE);
					holder.downloadStateIcon
							.setImageResource(R.drawable.ic_store_pause);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.state = 5;
					holder.progressPie.setVisibility(View.GONE);
					break;
				// Unknown codes are treated like state 3, so the row can be applied but not
				// downloaded.
				default:
					holder.progressPie.setVisibility(View.GONE);
					holder.state = 3;
					holder.downloadButton.setVisibility(View.GONE);
					holder.downloadStateIcon.setVisibility(View.VISIBLE);
					holder.downloadStateIcon
							.setImageResource(R.drawable.ic_store_add);
					break;
				}
				// The holder is placed on the clickable views so onClick can find this row's item
				// and state; it is set only for non-ad items.
				holder.item = item;
				holder.position = position;
				holder.cover.setTag(holder);
				holder.previewButton.setTag(holder);
				holder.downloadButton.setTag(holder);
				// onClick parses the material id back out of this "play" prefix tag, so the prefix
				// and the numeric id must stay in this form.
				holder.downloadStateIcon.setTag("play" + item.getStatus());
				holder.newIcon.setTag("new_material" + item.getStatus());
				holder.progressPie.setTag("process" + item.getStatus());
				convertView.setTag(holder);
			}

		}

		return convertView;

	}

	/**
	 * Hook for ad cells; getView calls it only for items whose sortOrder is 1.
	 */
	public void showAdItem(View adMaterialLayout, ImageView adThemeCover,
						   TextView adMaterialText, TextView adMaterialText2) {
	}

	/**
	 * Per-cell view cache plus the row's current item, position and state code, shared through
	 * view tags between getView and the click handlers.
	 */
	public class ViewHolder {
		public LinearLayout itemLayout;
		public MusicMaterial item;
		public ImageView cover;
		public TextView nameView;
		public TextView descriptionView;
		public Button downloadButton;
		/**
		 * Mirrors the state-map code the row was last painted with, but click handlers also change
		 * it directly while a download starts, pauses or resumes.
		 */
		public int state = 0;
		public Button previewButton;
		public int position;
		public CardView cardView;
		public String coverUrl;
		public ProgressPieView progressPie;
		public RelativeLayout materialLayout;
		public RelativeLayout adLayout;
		public FrameLayout previewFrame, adPreviewFrame;
		public ImageView adCover, adDownloadIcon, downloadStateIcon, newIcon;
		public TextView adNameView;
		private TextView adMaterialName;
	}

	/**
	 * The holder of the last tapped download or preview button; handleDownloadClick and
	 * downloadHandler read it later instead of taking it as a parameter.
	 */
	private ViewHolder holder;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_download_material_item:
			holder = (ViewHolder) v.getTag();

			// When neither share nor ad unlock is active, a pro item on the free version in state
			// 0 or 4 opens the buy-pro dialog instead of continuing; getDuration() is passed as
			// the dialog argument.
			if (!AdUtils.isShareUnlocked(context) && !AdUtils.isAdUnlocked(context)) {
				// pro material that is not unlocked: offer to buy pro
				if (holder.item.getQuality() == 1 &&
						!VideoEditorApplication.isProVersion() &&
						(holder.state == 0 || holder.state == 4)) {
					Logger.logInfoWithContext("cxs", context, "DOWNLOAD_THEME_CLICK_BUY_PRO");
					buyProDialog =
							com.pribelio.starmagic.util.ProUpgradeDialogs.showBuyProDialog(context, holder.item.getDuration());
					buyProDialog.show();
					return;
				}
			}

			// pro material downloaded for free after a successful share
			if (AdUtils.isShareUnlocked(context)) {
				if (holder.item.getQuality() == 1 &&
						!VideoEditorApplication.isProVersion()) {
					Logger.logInfoWithContext("cxs", context, "SHARE_SUCCESS_MAIN_AND_DOWNLOAD_PRO_MATERIAL");
				}
			}

			// The first download tap on a "new" item hides the badge, reports it through the
			// listener and clears the count, so the badge does not come back on the next repaint.
			if (holder.newIcon.getVisibility() == View.VISIBLE &&
					holder.item.getCount() == 1) {
				holder.newIcon.setVisibility(View.GONE);
				listener.updateMaterial(holder.item);
				holder.item.setCount(0);
			}

			// Must come after holder is assigned above, since handleDownloadClick works on that
			// field.
			handleDownloadClick();
			break;
		case R.id.btn_preview_material_item:
			// Preview also clears the "new" badge, then opens the preview dialog activity for a
			// result with request code 8; context must be an Activity or the cast fails.
			holder = (ViewHolder) v.getTag();
			final MusicMaterial musicItem = holder.item;
			if (musicItem != null) {
				if (holder.newIcon.getVisibility() == View.VISIBLE && holder.item.getCount() == 1) {
					holder.newIcon.setVisibility(View.GONE);
					listener.updateMaterial(holder.item);
					holder.item.setCount(0);
				}

				Intent intent = new Intent(context, ThemeVideoPriviewDialogActivity.class);
				intent.putExtra("material", musicItem);
				((Activity) context).startActivityForResult(intent, 8);
			}
			break;
		case R.id.iv_download_state_material_item:
			// apply the downloaded theme
			String tag = (String) v.getTag();
			// For tag "play123", indexOf("play") + 4 skips the prefix and leaves "123", giving id
			// 123.
			int theme_id = Integer.parseInt(tag
					.substring(tag.indexOf("play") + 4));
			Integer themeState = VideoEditorApplication.getInstance().getMaterialStateMap().get(theme_id + "");
			// Only finished states apply a theme; null, 0, 1 and 5 (missing, not downloaded,
			// downloading, paused) make the tap do nothing.
			if (themeState == null || themeState == 0 || themeState == 1
					|| themeState == 5) {
				break;
			}
			// Opened from the editor: returns the theme id with result code 14 and closes this
			// screen so the editor applies it.
			if (MaterialCategoryActivity.isFromEditor) {
				Intent intent = new Intent();
				intent.putExtra("apply_new_theme_id", theme_id);
				((Activity) context).setResult(14, intent);
				((Activity) context).finish();
				return;
			}
			// Otherwise starts the editor chooser with the theme id, then closes this screen and
			// any open MaterialActivity.
			Intent intent = new Intent();
			intent.setClass(context, EditorChooseActivityTab.class);
			intent.putExtra("type", "input");
			intent.putExtra("load_type", "image/video");
			intent.putExtra("bottom_show", "true");
			intent.putExtra("editortype", "editor_video");
			intent.putExtra("apply_new_theme_id", theme_id);
			((Activity) context).startActivity(intent);
			((Activity) context).finish();
			AppManager.getInstance().finishActivity(MaterialActivity.class);
			break;
		}

	}

	/**
	 * process click download button;
	 */
	private void handleDownloadClick() {
		// Any item with quality 1 only gets the buy-pro dialog with argument 5 here, so it never
		// reaches the download branches below, even when share or ad unlock let onClick through.
		if (holder.item.getQuality() == 1) {// 是pro主题
			ProUpgradeDialogs.showBuyProDialog(context, 5);
		} else {
			if (VideoEditorApplication.getInstance()
					.getTaskMap()
					.get(holder.item.getStatus() + "") != null) {
				Logger.logInfo(
						TAG,
						"VideoEditorApplication.getInstance().getTaskMap().get(holder1.item.getId()).state"
								+ (VideoEditorApplication.getInstance().getTaskMap()
										.get(holder.item.getStatus()
												+ "")).state);
			}
			// A task in state 6 is resumed before holder.state is checked, except when the row is
			// state 3; this covers rows that getView drew as paused while leaving holder.state at
			// 0.
			if (VideoEditorApplication.getInstance()
					.getTaskMap()
					.get(holder.item.getStatus() + "") != null
					&& (VideoEditorApplication.getInstance()
							.getTaskMap()
							.get(holder.item.getStatus() + "")).state == 6
					&& holder.state != 3) {
				Logger.logInfo(TAG, "holder1.item.getId()" + holder.item.getStatus());
				Logger.logInfo(TAG, "holder1.state" + holder.state);
				Logger.logInfo(TAG, "state == 6");
				if (NetworkUtil.isNetworkAvailable(context)) {
					DownloadTask siteInfoBean = VideoEditorApplication.getInstance().getTaskMap()
							.get(holder.item.getStatus() + "");
					// Marks the material as downloading under the task's materialID before queuing
					// it, so a repaint shows the pie rather than the pause icon.
					VideoEditorApplication.getInstance().getMaterialStateMap().put(
							siteInfoBean.materialID, 1);
					DownloadUtils.addDownloadTask(siteInfoBean, context);
					holder.state = 1;
					holder.downloadStateIcon.setVisibility(View.GONE);
					holder.progressPie.setVisibility(View.VISIBLE);
					holder.progressPie.setProgress(siteInfoBean.getDownloadPercent());
				} else {
					ToastHelperV2.showResIdWithDuration(R.string.network_connect_error, -1, 0);
				}
			} else if (holder.state == 0) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					new Thread(new Runnable() {
						public void run() {
							try {
								Message msg = Message.obtain();
								msg.what = 1;
								Bundle b = new Bundle();
								b.putInt("oldVerCode", 0);
								msg.setData(b);
								MaterialThemeAdapter.this.downloadHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				} else {
					ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
				}
			} else if (holder.state == 4) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					Logger.logInfo(TAG, "holder1.item.getId()" + holder.item.getStatus());
					// For state 4 the previous version code comes from the download database, or 0
					// when there is no stored record, and is sent to the server as verCode.
					DownloadTask siteInfoBean = VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(holder.item.getStatus());
					final int oldVerCode = (siteInfoBean != null) ? siteInfoBean.materialVerCode : 0;
					new Thread(new Runnable() {
						public void run() {
							try {
								Message msg = Message.obtain();
								msg.what = 1;
								Bundle b = new Bundle();
								b.putInt("oldVerCode", oldVerCode);
								msg.setData(b);
								MaterialThemeAdapter.this.downloadHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				} else {
					ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
				}
			} else if (holder.state == 1) {
				Logger.logInfo(TAG, "设置holder1.state = 5");
				Logger.logInfo(TAG, "holder1.item.getId()" + holder.item.getStatus());
				holder.state = 5;
				holder.progressPie.setVisibility(View.GONE);
				holder.downloadStateIcon.setVisibility(View.VISIBLE);
				holder.downloadStateIcon
						.setImageResource(R.drawable.ic_store_pause);
				DownloadTask siteInfoBean = VideoEditorApplication.getInstance()
						.getTaskMap().get(holder.item.getStatus() + "");
				if (siteInfoBean != null) {
					Logger.logInfo(TAG, "siteInfoBean.materialID " + siteInfoBean.materialID);
					Logger.logInfo(TAG, "siteInfoBean.state " + siteInfoBean.state);
				}
				VideoEditorApplication.getInstance().getDownloadManager()
						.pauseTask(siteInfoBean);
				VideoEditorApplication.getInstance().getMaterialStateMap().put(holder.item.getStatus() + "", 5);
			} else if (holder.state == 5) {
				if (NetworkUtil.isNetworkAvailable(context)) {
					if (VideoEditorApplication.getInstance()
							.getTaskMap()
							.get(holder.item.getStatus() + "") != null) {
						holder.state = 1;
						DownloadTask siteInfoBean = VideoEditorApplication
								.getInstance().getTaskMap()
								.get(holder.item.getStatus() + "");
						holder.downloadStateIcon.setVisibility(View.GONE);
						holder.progressPie.setVisibility(View.VISIBLE);
						holder.progressPie.setProgress(siteInfoBean.getDownloadPercent());
						VideoEditorApplication.getInstance().getMaterialStateMap()
								.put(holder.item.getStatus() + "", 1);
						DownloadUtils.addDownloadTask(siteInfoBean, context);
					}
				} else {
					ToastHelperV2.showResIdWithDuration(R.string.network_connect_error, -1, 0);
				}
			} else if (holder.state == 2) {
				holder.state = 2;
			} else if (holder.state == 3) {
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so its messages run on the looper of the thread
	 * that constructed the adapter.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				Logger.logInfo(TAG, "msg.getData().getIntoldVerCode"
						+ msg.getData().getInt("oldVerCode", 0));
				Logger.logInfo(TAG, "holder1.state" + holder.state);
				// Uses the holder field as it stands when the message is handled, not when it was
				// posted; the message carries only oldVerCode.
				boolean flag = downloadMaterial(holder.item, holder.item.getName(), holder.state, msg.getData().getInt("oldVerCode", 0));
				if (flag) {
					if (fromPush) {
						Logger.logInfoWithContext("cxs", context, "MATERIAL_DOWNLOAD_FROM_PUSH_MESSAGE");
					}
					// Only a started download flips the row to downloading with an empty pie; on
					// failure the row is left as it was.
					holder.state = 1;
					holder.downloadStateIcon.setVisibility(View.GONE);
					holder.progressPie.setVisibility(View.VISIBLE);
					holder.progressPie.setProgress(0);
				}
				break;
			}
		}
	};

	/**
	 * Builds the download URL and a DownloadTask for the material and passes it to
	 * DownloadUtils.checkDownloadState; returns true only when that reports the download as
	 * started.
	 */
	private boolean downloadMaterial(MusicMaterial music, String musicName, int state, int oldVerCode) {
		// isMusic flag: when music_id is positive, "0" if a stored task has a file path, "1" if no
		// task exists or the stored one has an empty path (that record is deleted first);
		// otherwise "0".
		String str = "0";
		if (music.music_id > 0) {
			DownloadTask task = VideoEditorApplication
					.getInstance().getDownloadManager().database
					.getByMaterialId(music.music_id);
			if (task != null) {
				if (TextUtils.isEmpty(task.sFilePath)) {
					VideoEditorApplication.getInstance().getDownloadManager().database
							.deleteByMaterialId(music.music_id);
					str = "1";
				} else {
					str = "0";
				}
			} else {
				str = "1";
			}
		}

		// Example: materialId 12, oldVerCode 0, getType() 3 and no stored record give base +
		// "lang=<language>&osType=1&materialId=12&verCode=0&newVerCode=3&isMusic=1".
		String downloadUrl2 = this.downloadUrl + "lang=" + VideoEditorApplication.language
				+ "&osType=1" + "&materialId=" + music.getStatus() + "&verCode="
				+ oldVerCode + "&newVerCode=" + music.getType()
				+ "&isMusic=" + str;
		String str3 = StoragePaths.getMaterialDir();
		// Items whose getDuration() is 5 are saved to the theme directory; all others go to the
		// general material directory.
		if (music.getDuration() == 5) {
			str3 = StoragePaths.getThemeDir();
		}
		String name = music.getStatus() + "";
		String musicNametemp = music.getName();
		String musicTypetemp = music.getGenre();
		String serverSongIdtemp = music.getStatus() + "";
		int music_duration = music.getDuration();
		int verCode = music.getType();
		int likeCount = music.getLikeCount();
		double tag = music.getPrice();
		String artist = music.getArtist();
		String album = music.getAlbum();
		String thumbnail = music.getThumbnail();
		int isNew = music.getCount();
		String fileName = music.getFileName();
		int downloadCount = music.getPlayCount();
		// The tags are stored on the task as a JSON string; the task is built only when that
		// string is not blank, otherwise a retry toast is shown and false is returned.
		String itemlist = new Gson().toJson(music.getTags());
		Logger.logInfo(TAG,"itemList为"+ itemlist);
		if (itemlist != null && itemlist.trim().length() > 0) {
			// State 4 marks the task "supdate"; the current state code and the old and new version
			// codes also travel with the task.
			String[] result = DownloadUtils.checkDownloadState(
					new DownloadTask(0, "", downloadUrl2, str3, name, 0, musicNametemp, musicTypetemp, serverSongIdtemp,
							music.music_id, music_duration, oldVerCode, verCode, tag, artist, album, thumbnail, isNew, fileName, downloadCount, itemlist, likeCount, state, 1,
							null, null, null,
							state == 4 ? "supdate" : ""), context);
			// Only a second result element equal to "0" counts as success; any other value,
			// including null, returns false.
			if (result[1] != null && result[1].equals("0")) {
				return true;
			}
		} else {
			ToastHelperV2.showResIdWithDuration(R.string.download_fail_try_again, -1, 0);
		}

		return false;
	}
}
