/*
 * Shows sound effects (category 7), subtitle effects (category 6) and other effect items in a
 * horizontal RecyclerView, and drives their download state. bindItem picks each row's icon,
 * highlight and size. For categories 6 and 7 it also reads the application-wide material state and
 * task maps to show the download icon, cover or percentage. A click on an item still flagged as
 * not downloaded goes to onItemClicked, which stores the clicked holder in holder1 and either
 * resumes a task directly or posts a message to mHandler. The handler then calls downloadMaterial
 * to build and submit a DownloadTask and refreshes the list, while other clicks go to the
 * registered OnItemClickListener.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.materialdownload.DownloadUtils;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.ImageOptionsFactory;
import com.pribelio.starmagic.util.NetworkUtil;

import java.io.File;
import java.util.List;

import org.xvideo.videoeditor.database.ConfigServer;

/**
 * 滑动条adapter
 */
public class RecyclerViewHorizontalAdapter extends RecyclerView.Adapter<RecyclerViewHorizontalAdapter.ItemViewHolder> {

	/**
	 * Backing list. setItems swaps the reference, while replaceItems clears and refills this same
	 * list, so a caller holding the list sees the latter's changes.
	 */
	private List<ClipItem> materials;
	private Context context;
	private LayoutInflater inflater;
	private OnItemClickListener itemClickListener;
	private DisplayImageOptions displayOptions;
	// 7: 音效(fx), 6: 字幕(subtitle)
	private int category;
	/**
	 * Only created when the constructor is asked for it; while null, local items fall back to the
	 * category's default icon instead of loading a file.
	 */
	public ImageLoader imageLoader;

	/**
	 * Empty until onItemClicked sets it for category 7 or 6; downloadMaterial puts it in front of
	 * the query string.
	 */
	private String downloadUrlPrefix = "";

	/**
	 * -1 means nothing selected; each of the two setters clears the other field, so only one rule
	 * picks the highlighted row at a time.
	 */
	private int selectedPosition = -1;
	private int selectedMaterialId = -1;

	/**
	 * Gates the highlight in bindItem; when false, no row shows as selected.
	 */
	private boolean selectionEnabled = true;

	public static interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		bindItem(holder, position);
	}

	/**
	 * useImageLoader decides whether local icon files are shown at all; category chooses icons,
	 * backgrounds and whether download state is tracked.
	 */
	public RecyclerViewHorizontalAdapter(Context context, List<ClipItem> materials, boolean useImageLoader,
			int category) {
		this.context = context;
		this.materials = materials;
		this.category = category;
		displayOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
		if (useImageLoader) {
			this.imageLoader = new ImageLoader(context);
		}
		inflater = LayoutInflater.from(context);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * 设置显示内容
	 */
	public void setItems(List<ClipItem> items) {
		this.materials = items;
		notifyDataSetChanged();
	}

	/**
	 * The item view's tag is set to the holder here and again in bindItem; onItemClicked reads it
	 * back to find the clicked row.
	 */
	public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.conf_text_subtitle_effect_slidingview_item, parent, false);
		ItemViewHolder holder = new ItemViewHolder(itemView);
		itemView.setTag(holder);
		return holder;
	}

	/**
	 * Every branch sets visibility, size and background explicitly, because holders are recycled
	 * and would otherwise keep the previous row's look.
	 */
	public void bindItem(ItemViewHolder holder, int position) {
		final ClipItem item = materials.get(position);
		holder.material = item.getEffect();
		// Tags join a fixed prefix with the item's order, e.g. "iv_down12" for order 12, so each
		// material's views carry distinct tags.
		holder.downIcon.setTag("iv_down" + item.getOrder());
		holder.lockIcon.setTag("iv_lock" + item.getOrder());
		holder.coverView.setTag("view_down_cover" + item.getOrder());
		holder.progressText.setTag("tv_process" + item.getOrder());
		holder.itemText.setTag(item);
		bindClickListener(holder, item);

		holder.itemImage.setTag(holder);
		holder.itemView.setTag(holder);

		// Type 0 means the icon comes from title: an http URL is loaded through the application's
		// image loader, and anything else is treated as a path prefix on disk. Any other type is
		// used directly as a drawable resource id.
		if (item.type == 0) {
			if (item.title != null && item.title.startsWith("http://")) {
				VideoEditorApplication.getInstance().displayImage(item.title, holder.itemImage, displayOptions);
			} else { // 本地数据加载
				if (imageLoader != null) {
					// Two file names are tried, e.g. for title "/x/fx1/" first "/x/fx1/icon.png"
					// then "/x/fx1/_icon.png"; if neither exists, the category's default drawable
					// is shown.
					File file = new File(item.title + "icon.png");
					if (!file.exists()) {
						file = new File(item.title + "_icon.png");
					}
					if (file.exists()) {
						imageLoader.displayImage(file.getAbsolutePath(), holder.itemImage, "hsview");
					} else {
						if (category == 7) {
							holder.itemImage.setImageResource(R.drawable.icon_fx_sound_default);
						} else {
							holder.itemImage.setImageResource(R.drawable.icon__subtitle_effect_none);
						}
					}
				} else {
					if (category == 7) {
						holder.itemImage.setImageResource(R.drawable.icon_fx_sound_default);
					} else {
						holder.itemImage.setImageResource(R.drawable.icon__subtitle_effect_none);
					}
				}
			}
		} else {// 资源配置的icon地址
			holder.itemImage.setImageResource(item.type);
		}
		holder.itemText.setText(item.subtitle);
		// A row is highlighted when either its position or its order matches, so
		// setSelectedMaterialId can select an item without knowing where it sits in the list.
		if (selectionEnabled && (selectedPosition == position || selectedMaterialId == item.order)) {
			holder.itemLayout.setSelected(true);
			holder.itemText.setSelected(true);
		} else {
			holder.itemLayout.setSelected(false);
			holder.itemText.setSelected(false);
		}
		// The first row is a fixed 60x60 dp download tile with no label or padding. Every other
		// row gets a 60x39.5 dp image inside 1 dp of padding and the category's selector
		// background.
		if (position == 0) {
			holder.itemImage.setBackgroundResource(R.drawable.ic_text_style_download_selector);
			holder.itemImage.setImageResource(R.drawable.transparent_background);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(context, 60),
					DisplayUtil.dpToPx(context, 60));
			holder.itemImage.setLayoutParams(lp);
			holder.itemText.setVisibility(View.GONE);
			holder.itemLayout.setPadding(0, 0, 0, 0);
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(context, 60),
					DisplayUtil.dpToPx(context, 39.5f));
			holder.itemImage.setLayoutParams(lp);
			holder.itemImage.setBackgroundResource(R.color.bottom_pop_list_item_border_color);

			holder.itemText.setVisibility(View.VISIBLE);
			holder.itemLayout.setPadding(DisplayUtil.dpToPx(context, 1), DisplayUtil.dpToPx(context, 1),
					DisplayUtil.dpToPx(context, 1), DisplayUtil.dpToPx(context, 1));
			if (category == 7) {
				holder.itemLayout.setBackgroundResource(R.drawable.effect_bg_fx_selector);
			} else {
				holder.itemLayout.setBackgroundResource(R.drawable.effect_bg_subtitle_effect_selector);
			}
		}

		// For sound and subtitle effects, start == 1 marks an item not yet downloaded. Its view
		// state comes from the shared material state map keyed by the order as a string, and
		// defaults to 0 when there is no entry.
		if (category == 7 || category == 6) {// 音效和花字的
			if (item.start == 1) {// 未下载
				holder.downIcon.setVisibility(View.VISIBLE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.coverView.setVisibility(View.VISIBLE);
				int state = 0;

				holder.state = 0;
				if (VideoEditorApplication.getInstance().getMaterialStateMap().get("" + item.getOrder()) != null) {
					state = VideoEditorApplication.getInstance().getMaterialStateMap().get("" + item.getOrder());
					// A state of 3 for a local item whose config.json is gone is reset to 0. The
					// database record is deleted and a finished task is dropped from the task map,
					// so the item shows as downloadable again.
					if (state == 3) {
						if (!(item.title.startsWith("http://"))) {
							if (!FileUtil.exists(item.title + "config.json")) {
								state = 0;
								VideoEditorApplication.getInstance().getDownloadManager().database
										.deleteByMaterialId(item.getOrder());
								if (VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder()) != null) {
									if (VideoEditorApplication.getInstance().getTaskMap()
											.get("" + item.getOrder()).state == 3) {
										VideoEditorApplication.getInstance().getTaskMap().remove("" + item.getOrder());
									}
								}
							}
						}
					}
				}

				switch (state) {
				case 0:
					holder.downIcon.setVisibility(View.VISIBLE);
					holder.coverView.setVisibility(View.VISIBLE);
					holder.progressText.setVisibility(View.GONE);
					holder.state = 0;
					break;
				case 1:
					// A task with state 6 is drawn like an undownloaded item, and holder.state
					// keeps the 0 set above rather than being marked as downloading.
					if (VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder()) != null) {
						if (VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder()).state == 6) {
							Logger.logInfo("RecyclerViewHorizontalAdapter", "taskList state=6");
							holder.downIcon.setVisibility(View.VISIBLE);
							holder.coverView.setVisibility(View.VISIBLE);
							holder.progressText.setVisibility(View.GONE);
							break;
						}
					}
					holder.state = 1;
					holder.progressText.setVisibility(View.VISIBLE);
					holder.downIcon.setVisibility(View.GONE);
					holder.coverView.setVisibility(View.VISIBLE);
					if (VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder()) != null) {
						DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder());
						if (task != null) {
							// Progress uses the size of the partly written file when it exists,
							// and otherwise the task's recorded downloadLength.
							File f = new File(task.sFilePath + File.separator + task.sFileName);
							long length = 0;
							if (f.exists()) {
								length = f.length();
							} else {
								length = task.downloadLength;
							}
							// Computed in tenths of a percent and truncated twice: 1234 of 10000
							// bytes gives floor(123.4) = 123, then 123 / 10 = 12, shown as "12%".
							int process = (int) Math.floor(((float) length) / ((float) task.fileSize) * 1000.f) / 10;
							holder.progressText.setText(process + "%");
						}
					} else {
						holder.progressText.setText("0%");
					}

					break;
				case 2:
					Logger.logInfo("RecyclerViewHorizontalAdapter", "case1   View.GONE holder.state = 2  itemposition为"
							+ position);
					holder.state = 2;
					holder.downIcon.setVisibility(View.GONE);
					holder.coverView.setVisibility(View.GONE);
					holder.progressText.setVisibility(View.VISIBLE);
					break;
				// Once finished, the flag is cleared so later clicks go to the item listener.
				case 3:
					holder.state = 3;
					holder.downIcon.setVisibility(View.GONE);
					holder.coverView.setVisibility(View.GONE);
					holder.progressText.setVisibility(View.GONE);
					// 下载完成后将数据里边的flag 置为 0
					materials.get(position).start = 0;
					item.start = 0;
					bindClickListener(holder, item);
					break;
				// Upgrade state only records the state, keeping the download icon and cover made
				// visible at the top of this branch.
				case 4:
					holder.state = 4;
					break;
				case 5:
					holder.state = 5;
					holder.downIcon.setVisibility(View.VISIBLE);
					holder.coverView.setVisibility(View.VISIBLE);
					holder.progressText.setVisibility(View.GONE);
					break;
				// Unrecognised state codes are recorded as 3 but still show the download icon and
				// cover.
				default:
					Logger.logInfo("RecyclerViewHorizontalAdapter",
							"default  View.GONE    holder.state = 3    itemposition为" + position);
					holder.state = 3;
					holder.downIcon.setVisibility(View.VISIBLE);
					holder.coverView.setVisibility(View.VISIBLE);
					holder.progressText.setVisibility(View.GONE);
					break;
				}

			} else {
				// Effects already downloaded show no overlay at all.
				holder.downIcon.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.coverView.setVisibility(View.GONE);
				holder.progressText.setVisibility(View.GONE);
			}
		} else if (category == 0) {
			// In category 0, end == 1 shows only the lock icon.
			if (item.end == 1) {
				holder.coverView.setVisibility(View.GONE);
				holder.downIcon.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.GONE);
			} else {
				holder.downIcon.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.coverView.setVisibility(View.GONE);
				holder.progressText.setVisibility(View.GONE);
			}
		} else {
			holder.downIcon.setVisibility(View.GONE);
			holder.lockIcon.setVisibility(View.GONE);
			holder.coverView.setVisibility(View.GONE);
			holder.progressText.setVisibility(View.GONE);
		}
	}

	/**
	 * A listener is attached only when one is registered, so setOnItemClickListener must be called
	 * before rows are bound for them to respond. The position comes from getAdapterPosition and
	 * item.start is read at click time, not at bind time.
	 */
	protected void bindClickListener(final ItemViewHolder holder, final ClipItem item) {
		if (itemClickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = holder.getAdapterPosition();
					if ((category == 7 || category == 6) && item.start == 1) {
						onItemClicked(v);
					} else {
						itemClickListener.onItemClick(holder.itemView, position);
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return materials == null ? 0 : materials.size();
	}

	/**
	 * If newModels is empty or null the list is cleared, and a null current list with new items
	 * throws.
	 */
	public void replaceItems(List<ClipItem> newModels) {
		if (materials != null) {
			materials.clear();
		}

		if (newModels != null && newModels.size() > 0) {
			materials.addAll(newModels);
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike setSelectedMaterialId, this refreshes the list itself.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		this.selectedMaterialId = -1;
		notifyDataSetChanged();
	}

	/**
	 * The highlight appears only on the next notifyDataSetChanged or rebind.
	 */
	public void setSelectedMaterialId(int materialID) {
		this.selectedPosition = -1;
		this.selectedMaterialId = materialID;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Holder of the last download click, read later by mHandler; a second click before the message
	 * is handled replaces it.
	 */
	private ItemViewHolder holder1;
	/**
	 * Bound to the creating thread's looper. For message 1 it starts a download for holder1, using
	 * the holder's current state and the bundle's oldVerCode. It marks the holder as downloading
	 * when downloadMaterial reports success, then refreshes the list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (holder1 != null && holder1.material != null && msg.getData() != null) {
					Logger.logInfo("RecyclerViewHorizontalAdapter", "holder1.state" + holder1.state);
					if (downloadMaterial(holder1.material, holder1.material.getName(), holder1.state, msg.getData()
							.getInt("oldVerCode", 0))) {
						holder1.state = 1;
					}

					notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reached only for undownloaded sound or subtitle effects, and keys the task map by the
	 * material's getStatus value as a string. A paused task (state 6) is resumed directly unless
	 * the holder is finished. Otherwise holder.state picks the action: 0 starts a fresh download,
	 * 4 downloads an upgrade with the stored version code, 1 just refreshes, 5 resumes from the
	 * task map, and 2 and 3 do nothing.
	 */
	private void onItemClicked(View view) {
		holder1 = (ItemViewHolder) view.getTag();

		if (holder1 == null || holder1.material == null) {
			return;
		}

		// The prefix must be set before downloadMaterial runs, which happens after this method
		// returns, because the request goes through a queued message.
		if (category == 7) {
			downloadUrlPrefix = ConfigServer.getZoneUrl() + "/fxClient/downloadMaterial.htm?";
		} else if (category == 6) {
			downloadUrlPrefix = ConfigServer.getZoneUrl() + "/subtitleClient/downloadMaterial.htm?";
		}
		if (VideoEditorApplication.getInstance().getTaskMap().get("" + holder1.material.getStatus()) != null) {
			Logger.logInfo("RecyclerViewHorizontalAdapter",
					"VideoEditorApplication.getInstance().getTaskMap().get(holder1.item.getId()).state"
							+ VideoEditorApplication.getInstance().getTaskMap()
									.get("" + holder1.material.getStatus()).state);
		}
		if (VideoEditorApplication.getInstance().getTaskMap().get("" + holder1.material.getStatus()) != null
				&& VideoEditorApplication.getInstance().getTaskMap().get("" + holder1.material.getStatus()).state == 6
				&& holder1.state != 3) {// 表示暂停
			Logger.logInfo("RecyclerViewHorizontalAdapter", "holder1.item.getId()" + holder1.material.getStatus());
			Logger.logInfo("RecyclerViewHorizontalAdapter", "holder1.state" + holder1.state);
			Logger.logInfo("RecyclerViewHorizontalAdapter", "state == 6");
			if (NetworkUtil.isNetworkAvailable(context)) {
				DownloadTask task = VideoEditorApplication.getInstance().getTaskMap()
						.get("" + holder1.material.getStatus());
				VideoEditorApplication.getInstance().getMaterialStateMap().put(task.materialID, 1);
				DownloadUtils.addDownloadTask(task, context);
				holder1.state = 1;
				// getDownloadPermille is in tenths of a percent, so 457 shows as "45%".
				holder1.progressText.setText(task.getDownloadPermille() / 10 + "%");
				holder1.downIcon.setVisibility(View.GONE);
				holder1.coverView.setVisibility(View.VISIBLE);
			} else {
				ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
			}
		} else if (holder1.state == 0) {// 未下载可以下载
			if (NetworkUtil.isNetworkAvailable(context)) {
				if (holder1.material != null) {

					// The row shows 0% at once; the actual request is made when mHandler handles
					// the queued message.
					holder1.downIcon.setVisibility(View.GONE);
					holder1.coverView.setVisibility(View.VISIBLE);
					holder1.progressText.setVisibility(View.VISIBLE);
					holder1.progressText.setText("0%");
					Message msg2 = Message.obtain();
					msg2.what = 1;
					Bundle data2 = new Bundle();
					data2.putInt("oldVerCode", 0);
					msg2.setData(data2);
					mHandler.sendMessage(msg2);
				}
			} else {
				ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
			}
		} else if (holder1.state == 4) {// 徽标显示，有升级
			if (NetworkUtil.isNetworkAvailable(context)) {
				if (holder1.material != null) {

					holder1.downIcon.setVisibility(View.GONE);
					holder1.coverView.setVisibility(View.VISIBLE);
					holder1.progressText.setVisibility(View.VISIBLE);
					holder1.progressText.setText("0%");
					Logger.logInfo("RecyclerViewHorizontalAdapter", "holder1.item.getId()" + holder1.material.getStatus());
					// The stored task supplies the old version code sent as verCode; with no
					// record, it stays 0.
					DownloadTask task = VideoEditorApplication.getInstance().getDownloadManager().database
							.getByMaterialId(holder1.material.getStatus());
					int versionCode = 0;
					if (task != null) {
						versionCode = task.materialVerCode;
					}

					Message msg = Message.obtain();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putInt("oldVerCode", versionCode);
					msg.setData(data);
					mHandler.sendMessage(msg);

				}
			} else {
				ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
			}
		} else if (holder1.state == 1) { // 表示正在下载
			notifyDataSetChanged();
		} else if (holder1.state == 5) {// 表示暂停
			if (NetworkUtil.isNetworkAvailable(context)) {

				if (VideoEditorApplication.getInstance().getTaskMap().get("" + holder1.material.getStatus()) != null) {
					holder1.state = 1;
					DownloadTask task = VideoEditorApplication.getInstance().getTaskMap()
							.get("" + holder1.material.getStatus());
					holder1.progressText.setVisibility(View.VISIBLE);
					holder1.progressText.setText(task.getDownloadPermille() / 10 + "%");
					holder1.downIcon.setVisibility(View.GONE);
					holder1.coverView.setVisibility(View.VISIBLE);
					VideoEditorApplication.getInstance().getMaterialStateMap().put("" + holder1.material.getStatus(), 1);
					DownloadUtils.addDownloadTask(
							VideoEditorApplication.getInstance().getTaskMap().get("" + holder1.material.getStatus()),
							context);
					notifyDataSetChanged();
				}
			} else {
				ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
			}
		} else if (holder1.state == 2) {

		} else if (holder1.state == 3) {// 下载完成

		}
	}

	/**
	 * 下载素材
	 */
	private boolean downloadMaterial(MusicMaterial item, String categoryName, int status, int versionCode) {
		// With lang "en", getStatus 12, versionCode 3 and getType 4, the URL ends
		// "lang=en&osType=1&materialId=12&verCode=3&newVerCode=4".
		String clientDownloadUrl = downloadUrlPrefix + "lang=" + VideoEditorApplication.language
				+ "&osType=1&materialId=" + item.getStatus() + "&verCode=" + versionCode + "&newVerCode="
				+ item.getType();
		// Sound effects and the default go to the fx directory; subtitle effects go to the path
		// from getSubtitleDownloadUrl.
		String saveFileDir = StoragePaths.getFxDir();
		if (category == 7) {
			saveFileDir = StoragePaths.getFxDir();
		} else if (category == 6) {
			saveFileDir = StoragePaths.getSubtitleDownloadUrl();
		}

		String changeID = item.getStatus() + "";
		String changeName = item.getName();
		String itemPicUrl = item.getGenre();
		String itemUrl = item.getStatus() + "";
		int singer = item.getDuration();
		int newVerCode = item.getType();
		int up_downType = item.getLikeCount();
		double price = item.getPrice();
		String ext = item.getArtist();
		String operatorId = item.getAlbum();
		String categoryId = item.getUrl();
		int menuPartId = item.getCount();
		String priority = item.getFileName();
		int materialCheckSum = item.getPlayCount();

		// The material's tags are sent as JSON; a blank result shows a "try again" toast instead
		// of creating a task.
		String _itemList = new Gson().toJson(item.getTags());
		Logger.logInfo("RecyclerViewHorizontalAdapter", "itemList为" + _itemList);
		if (_itemList != null && _itemList.trim().length() > 0) {
			// Status 4 (upgrade) tags the task with "supdate"; every other status passes an empty
			// string there.
			DownloadTask task = new DownloadTask(0, "", clientDownloadUrl, saveFileDir, changeID, 0, changeName,
					itemPicUrl, "" + itemUrl, item.music_id, singer, versionCode, newVerCode, price, ext,
					operatorId, categoryId, menuPartId, priority, materialCheckSum, _itemList, up_downType, status,
					1, null, null, null, status == 4 ? "supdate" : "");
			// Returns true only when checkDownloadState reports "0" as its second element; the
			// handler then marks the holder as downloading.
			String[] result = DownloadUtils.checkDownloadState(task, context);
			if (result[1] != null && result[1].equals("0")) {
				return true;
			}
		} else {
			ToastHelperV2.showResIdWithDuration(R.string.download_fail_try_again, -1, 0);
		}
		return false;
	}

	/**
	 * Inner class so the constructor can read the adapter's category: sound effects stretch the
	 * image with FIT_XY, and others centre it. State 2 in bindItem shows progress without the
	 * cover.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public MusicMaterial material;
		public int state = 0;// 0 默认状态, 1 下载中, 3 下载完成, 4 有升级, 5 暂停状态

		public LinearLayout itemLayout;
		public ImageView itemImage;
		public ImageView markerImage;
		public TextView itemText;
		public ImageView downIcon;
		public ImageView lockIcon;
		public View coverView;
		public TextView progressText;

		public ItemViewHolder(View itemView) {
			super(itemView);
			itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item);
			itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
			if (category == 7) {
				itemImage.setScaleType(ImageView.ScaleType.FIT_XY);
				itemLayout.setBackgroundResource(R.drawable.effect_bg_fx_selector);
			} else {
				itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				itemLayout.setBackgroundResource(R.drawable.effect_bg_subtitle_effect_selector);
			}
			markerImage = (ImageView) itemView.findViewById(R.id.iv_marker);
			itemText = (TextView) itemView.findViewById(R.id.itemText);
			downIcon = (ImageView) itemView.findViewById(R.id.itemDown);
			lockIcon = (ImageView) itemView.findViewById(R.id.itemLock);
			coverView = itemView.findViewById(R.id.view_down_cover);
			progressText = (TextView) itemView.findViewById(R.id.tv_process);
		}
	}
}
