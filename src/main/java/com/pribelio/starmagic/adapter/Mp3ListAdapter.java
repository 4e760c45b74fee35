/*
 * Backs a list of audio files, each an ImageDetailInfo, with one row per entry. Tapping a row
 * opens a player dialog. The row's more button opens a popup menu for delete or rename. Each row's
 * more button carries the path, position and shown name as view tags, and the menu actions read
 * them back. Delete and rename change the file on disk, the adapter's list and the MediaStore
 * audio table. Playback goes through the shared DownloadManager instance, which the play dialog
 * drives through a listener and stops when the dialog is dismissed.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.ImageDetailInfo;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.DownloadManager;
import com.pribelio.starmagic.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.stagex.danmaku.helper.SystemUtility;

/**
 * The adapter holds the caller's list itself. removeItem, updateItem and rename change that same
 * list in place and then refresh the view.
 */
public class Mp3ListAdapter extends BaseAdapter {
	private List<ImageDetailInfo> items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Called only from removeItem, when the last row is removed. Setting an empty list does not
	 * call it.
	 */
	private OnEmptyListener emptyListener;
	private PopupMenu mpPopupMenu;
	private String currentPath;
	private DownloadManager player;

	public Mp3ListAdapter(Context context, OnEmptyListener emptyListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.emptyListener = emptyListener;
		// A single shared player. Each play dialog replaces its listener, so only the most recent
		// dialog gets progress and buffering callbacks.
		this.player = DownloadManager.getInstance();
	}
	
	public void setItems(List<ImageDetailInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as no rows, so the adapter can exist before setItems is called.
		return items == null ? 0 : items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * An out-of-range position does nothing. The position is the one stored on the row when it was
	 * last bound.
	 */
	public void removeItem(int position) {
		if ((position >= 0) && (position < items.size())) {
			items.remove(position);
			notifyDataSetChanged();
			if (items.size() == 0) {
				emptyListener.onEmpty();
			}
			return;
		}
	}
	
	/**
	 * The fourth argument is not read.
	 */
	public void updateItem(int position, String name, String path, int unused) {
		if ((position >= 0) && (position < items.size())) {
			items.get(position).displayName = name;
			items.get(position).path = path;
			notifyDataSetChanged();
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final ImageDetailInfo info = items.get(position);
		String path = info.path;
		// Tagged onto the more button for the rename dialog, while the title text below shows the
		// full displayName.
		String displayName = FileUtil.getFileNameWithoutExtension(info.displayName);
		// Rows are inflated once and then reused. The ViewHolder stored in the view's tag avoids
		// repeated findViewById lookups.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.my_new_mp3_listview_item, null);
			holder = new ViewHolder();
			holder.selectBackView = (LinearLayout) convertView.findViewById(R.id.selectBackView);
			holder.studioLayout = ((RelativeLayout) convertView.findViewById(R.id.ll_my_studo));
			holder.thumbLayout = ((RelativeLayout) convertView.findViewById(R.id.rela_thumb));
			holder.emptyView = convertView.findViewById(R.id.view_empty);
			holder.titleView = ((TextView) convertView.findViewById(R.id.tv_title));
			holder.timeView = ((TextView) convertView.findViewById(R.id.tv_time));
			holder.durationView = ((TextView) convertView.findViewById(R.id.tv_duration));
			holder.moreMenu = ((RelativeLayout) convertView.findViewById(R.id.rl_more_menu));
			holder.moreMenu.setTag(R.id.rl_more_menu, path);
			holder.moreMenu.setTag(R.id.iv_share, Integer.valueOf(position));
			holder.moreMenu.setTag(R.id.tv_title, displayName);
			holder.moreMenu.setOnClickListener(new MoreMenuClickListener());
			convertView.setTag(holder);
		} else if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		// The more-menu view carries path, position and display name for the popup menu actions
		holder.moreMenu.setTag(R.id.rl_more_menu, path);
		holder.moreMenu.setTag(R.id.iv_share, Integer.valueOf(position));
		holder.moreMenu.setTag(R.id.tv_title, displayName);
		// A new listener is set on each bind, so a reused row opens the item it now shows, not the
		// one it was created for.
		holder.studioLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfoWithContext("cxs", Mp3ListAdapter.this.context, "CLICK_MP3_LIST_PLAYING");
				Mp3ListAdapter.this.showPlayDialog(info);
			}
		});
		// displayName is the shown name. Rename writes it, the duplicate check
		// reads it, and the play dialog shows it as the title.
		holder.titleView.setText(info.displayName);
		// info.duration is taken as seconds and multiplied by 1000 to give epoch milliseconds for
		// the date text. info.modifiedTime is passed as an int to SystemUtility for the duration
		// text.
		Date modifiedDate = new Date(1000L * info.duration);
		holder.timeView.setText(new SimpleDateFormat("MM/dd/yyyy   HH:mm").format(modifiedDate));
		holder.durationView.setText(SystemUtility.getMinSecFormtTime((int) info.modifiedTime));
		return convertView;
	}

	private void showMoreMenu(final View anchor) {
		// Each tap builds a fresh popup, so mpPopupMenu only refers to the latest one.
		this.mpPopupMenu = new PopupMenu(this.context, anchor, 85);
		Menu menu = this.mpPopupMenu.getMenu();
		// Item ids 2 and 3 select delete and rename in the switch below.
		menu.add(0, 2, 1, this.context.getResources().getString(R.string.delete));
		menu.add(0, 3, 2, this.context.getResources().getString(R.string.rename));
		this.mpPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The menu item id chooses the action. The row data comes from the tags on the
				// anchor, which is the tapped more button.
				int position = item.getItemId();
				switch (position) {
				
				case 1:
					Logger.logInfoWithContext("PPPPP", Mp3ListAdapter.this.context, "CLICK_MP3_LITE_SHARE");
					Mp3ListAdapter.this.currentPath = ((String) ((RelativeLayout) anchor).getTag(R.id.rl_more_menu));
					Log.e("PPPPP", "MyStudioVideosAdapterNew mpath:" + Mp3ListAdapter.this.currentPath);
					Intent intent = new Intent("android.intent.action.SEND");
					if (Build.VERSION.SDK_INT >= 24) {
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Uri resultUri;
						try {
							 resultUri = FileProvider.getUriForFile(Mp3ListAdapter.this.context, Mp3ListAdapter.this.context.getPackageName() + ".fileprovider", new File(Mp3ListAdapter.this.currentPath));
							intent.setDataAndType(resultUri, "audio/*");
						} catch (IllegalArgumentException e) {
							Logger.logError("MYVIDEO", "IllegalArgumentException file path not add to xml config path:" + Mp3ListAdapter.this.currentPath);
							break;
						}
					} else {
						intent.setDataAndType(Uri.fromFile(new File(Mp3ListAdapter.this.currentPath)), "audio/*");
					}
					Mp3ListAdapter.this.context.startActivity(intent);
					break;
				case 2:
					Logger.logInfoWithContext("cxs", Mp3ListAdapter.this.context, "CLICK_MP3_LITE_DELETE");
					String deletePath = (String) ((RelativeLayout) anchor).getTag(R.id.rl_more_menu);
					// The position tag was stored as an Integer in getView, so it is unboxed here.
					int index = ((Integer) ((RelativeLayout) anchor).getTag(R.id.iv_share)).intValue();
					Mp3ListAdapter.this.confirmDelete(Mp3ListAdapter.this.context, index, deletePath, Mp3ListAdapter.this);
					break;
				case 3:
					Logger.logInfoWithContext("cxs", Mp3ListAdapter.this.context, "CLICK_MP3_LITE_RENAME");
					String renamePath = (String) ((RelativeLayout) anchor).getTag(R.id.rl_more_menu);
					int id = ((Integer) ((RelativeLayout) anchor).getTag(R.id.iv_share)).intValue();
					String displayName = (String) ((RelativeLayout) anchor).getTag(R.id.tv_title);
					Mp3ListAdapter.this.showRenameDialog(Mp3ListAdapter.this.context, id, renamePath, Mp3ListAdapter.this, displayName);
					break;
				}
				// Returns false for every item.
				return false;
			}
		});
		this.mpPopupMenu.show();
	}
	
	/**
	 * The file is deleted only after the user confirms the tip dialog. The order is: remove the
	 * file, remove the row, which may fire onEmpty, then delete the MediaStore audio row whose
	 * _data column equals the path.
	 */
	public void confirmDelete(final Context context, final int position, final String path, final Mp3ListAdapter adapter) {
		DialogUtils.createTipDialog(context, context.getString(R.string.sure_delete), context.getString(R.string.sure_delete_file), false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfoWithContext("cxs", Mp3ListAdapter.this.context, "CLICK_MP3_LITE_DELETE_SUCCEED");
				FileUtil.deleteFile(path);
				adapter.removeItem(position);
				Mp3ListAdapter.this.context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data= ?", new String[] { String.valueOf(path) });
			}
		});
	}

	public void showRenameDialog(final Context context, final int position, final String path, final Mp3ListAdapter adapter, String displayName) {
		// The edit field starts filled with the shown name and fully selected, so typing replaces
		// it.
		final Dialog dialog = DialogUtils.createInputWithTitleDialog(context, context.getString(R.string.rename_dialog_title), null, null, null);
		final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edit);
		editText.setText(displayName);
		editText.selectAll();
		editText.requestFocus();
		editText.setFocusable(true);
		// Toggling the soft keyboard 200 ms later gives the dialog time to show and take focus, so
		// the keyboard can open over it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((InputMethodManager) Mp3ListAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200L);
		((Button) dialog.findViewById(R.id.bt_dialog_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes on an empty name, special characters, an unchanged name or a
				// successful rename. Only a duplicate name returns early and leaves it open for
				// another try.
				String modifyName = editText.getText().toString();
				if (!TextUtils.isEmpty(modifyName)) {
					if (FileUtil.hasSpecialChars(modifyName)) {
						ToastHelperV2.show(Mp3ListAdapter.this.context.getResources().getString(R.string.special_symbols_not_supported));
					} else if (!displayName.equals(modifyName)) {
						// hasDuplicateName compares against every item's displayName, so a name
						// used by any listed row is refused.
						if (Mp3ListAdapter.this.hasDuplicateName(modifyName)) {
							ToastHelperV2.show(Mp3ListAdapter.this.context.getResources().getString(R.string.rename_used_before));
							return;
						}

						Logger.logInfoWithContext("cxs", Mp3ListAdapter.this.context, "CLICK_MP3_LITE_RENAME_SUCCEED");
						String extension = FileUtil.getExtension(path);
						// The file keeps its folder and extension. If FileUtil gives parent "/m"
						// and extension "mp3" for "/m/a.mp3", renaming to "b" gives "/m/b.mp3".
						String filePath = FileUtil.getParentPath(path) + File.separator + modifyName + "." + extension;
						FileUtil.renameFile(path, filePath);
						// The item is updated directly and then again through updateItem, which
						// also refreshes the list.
						ImageDetailInfo info = Mp3ListAdapter.this.items.get(position);
						info.path = filePath;
						info.displayName = modifyName;
						adapter.updateItem(position, modifyName, filePath, 1);
						// The new file is handed to MediaScanner, and the MediaStore row for the
						// old path is deleted, so the media table lists the file only under its
						// new name.
						new MediaScanner(context, new File(filePath));
						Mp3ListAdapter.this.context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data= ?", new String[] { String.valueOf(path) });
					}
				} else {
					ToastHelperV2.show(Mp3ListAdapter.this.context.getResources().getString(R.string.rename_no_text));
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * The dialog cannot be closed by an outside touch. The close button and any dismiss stop the
	 * shared player. The play button's selected state tracks playing versus paused.
	 */
	private void showPlayDialog(final ImageDetailInfo info) {
		final AdjustableDialog dialog = new AdjustableDialog(this.context, R.style.fade_dialog_style);
		View pView = LayoutInflater.from(this.context).inflate(R.layout.dialog_play_music, null);
		final TextView musicTitle = (TextView) pView.findViewById(R.id.tv_music_title);
		final TextView loading = (TextView) pView.findViewById(R.id.tv_loading);
		final Button buttonClose = (Button) pView.findViewById(R.id.bt_close);
		final TextView start = (TextView) pView.findViewById(R.id.tv_start);
		final TextView to = (TextView) pView.findViewById(R.id.tv_end);
		final SeekBar progressbar = (SeekBar) pView.findViewById(R.id.progressbar);
		final android.widget.Button buttonPlay = (Button) pView.findViewById(R.id.bt_play);

		dialog.setContentView(pView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Mp3ListAdapter.this.player.stop();
			}
		});
		dialog.show();
		musicTitle.setText(info.displayName);
		start.setText(SystemUtility.formatMsecToMinuteAndMsec(0));
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selected means playing, so a tap pauses a playing track and resumes a paused
				// one.
				if (buttonPlay.isSelected()) {
					buttonPlay.setSelected(false);
					Mp3ListAdapter.this.player.pause();
				} else {
					buttonPlay.setSelected(true);
					Mp3ListAdapter.this.player.start();
				}
			}
		});

		progressbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The SeekBar is read as 0 to 100 here. For example, progress 40 seeks to fraction
				// 0.4, and the button then shows playing.
				float fraction = progressbar.getProgress() / 100.0F;
				Mp3ListAdapter.this.player.seekTo(fraction);
				buttonPlay.setSelected(true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		this.player.setListener(new DownloadManager.MusicPlayerListener() {
			@Override
			public void onProgressUpdate(MediaPlayer mediaPlayer, float fraction) {
				// A zero fraction is ignored, so the labels keep their last value. With a 200000
				// ms track and fraction 0.25, the elapsed label shows 50000 ms and the bar shows
				// 25.
				if (fraction != 0.0F) {
					String elapsedText = SystemUtility.formatMsecToMinuteAndMsec((int) (mediaPlayer.getDuration() * fraction));
					start.setText(elapsedText);
					progressbar.setProgress((int) (100.0F * fraction));
				}
			}

			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				// onLoadingStart sets the end label to "--/--". The first buffering update after
				// that replaces it with the track duration, and later updates leave it alone.
				if ("--/--".equals(to.getText().toString())) {
					String durationText = SystemUtility.formatMsecToMinuteAndMsec(mediaPlayer.getDuration());
					to.setText(durationText);
				}


				if (loading.getVisibility() == View.VISIBLE) {
					loading.setVisibility(View.GONE);
				}
				// Only percentages from 0 to 100 are applied, matching the bar's scale.
				if ((percent >= 0) && (percent <= 100)) {
					progressbar.setSecondaryProgress(percent);
				}

			}

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Playback starts as soon as the player reports it is prepared.
				player.start();
			}

			@Override
			public void onLoadingStart(MediaPlayer mediaPlayer) {
				// Resets the end label, shows the loading text and clears the buffer bar, ready
				// for the next buffering updates.
				to.setText("--/--");
				if (loading.getVisibility() == View.GONE) {
					loading.setVisibility(View.VISIBLE);
				}
				progressbar.setSecondaryProgress(0);
			}
		});
		String path = info.path;
		// A missing file is not played, but the play button is still set to selected below.
		if (new File(path).exists()) {
			player.playFile(path, false);
		}
		buttonPlay.setSelected(true);
	}

	/**
	 * Checks every item, with a case-sensitive exact match, and keeps looping after a match. An
	 * empty list returns false.
	 */
	private boolean hasDuplicateName(String newName) {
		boolean found = false;
		int i = 0;
		while (true) {
			if (i >= this.items.size()) {
				return found;
			}
			if (newName.equals(this.items.get(i).displayName)) {
				found = true;
			}
			i += 1;
		}
	}

	public static abstract interface OnEmptyListener {
		public abstract void onEmpty();
	}

	/**
	 * Shared by all rows. The row's data comes from the tags on the clicked view, not from fields.
	 */
	class MoreMenuClickListener implements View.OnClickListener {
		MoreMenuClickListener() {

		}

		@Override
		public void onClick(View v) {
			Logger.logInfoWithContext("cxs", Mp3ListAdapter.this.context, "CLICK_MP3_LIST_DELETE_OR_RENAME_WINDOW");
			Mp3ListAdapter.this.showMoreMenu(v);
		}
	}

	/**
	 * Caches the row's child views, which are looked up once when the row is inflated.
	 */
	class ViewHolder {
		public RelativeLayout moreMenu;
		public RelativeLayout studioLayout;
		public RelativeLayout thumbLayout;
		public View emptyView;
		public TextView durationView;
		public TextView timeView;
		public TextView titleView;
		public LinearLayout selectBackView;
		
		ViewHolder() {

		}
	}
}
