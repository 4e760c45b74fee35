/*
 * Binds a list of RenameRecord entries to studio list rows and handles the actions on each row:
 * opening the file in a viewer, sharing it to another app, and deleting it or showing its path
 * from a popup menu. getView builds or recycles a row through ViewHolder and stores the row's
 * path, position and title as view tags, and the click listener classes read those tags when
 * clicked instead of holding a row. Sharing happens in two steps: ShareClickListener records
 * sharePath and fills shareTargets and packageManager, then the grid dialog's callback passes one
 * target to shareToApp. Deletions remove the RenameDao record before the list entry, then ask the
 * VideoDraftFragment to load its next page.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.slideshow.activity.MainActivity;
import com.pribelio.starmagic.sticker.VideoDraftFragment;
import com.pribelio.starmagic.tool.GridDialog;
import com.pribelio.starmagic.tool.ListItem;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SelectionListener;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.xvideostudio.videoeditor.activity.Tools;
import hl.productor.fxlib.MediaPin;
import org.xvideo.videoeditor.database.RenameDao;
import org.xvideo.videoeditor.database.RenameRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MyStudioVideosAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Created in the constructor and used for every row thumbnail; clearCache empties it.
	 */
	public ImageLoader imageLoader;

	/**
	 * Holds the list reference passed in by the caller, with no copy, so removeVideo removes
	 * entries from the caller's own list.
	 */
	private List<RenameRecord> videos;
	Context context;

	private ShareMode shareMode;
	private Boolean selectMode;
	VideoDraftFragment studioListener;
	private RenameDao videoDao;

	/**
	 * Assigned only in queryShareTargets, so it is null until the first share click;
	 * ShareClickListener uses it to load icons and labels right after that query.
	 */
	private PackageManager packageManager;
	/**
	 * The target list from the latest share click, kept so the dialog callback can map a grid
	 * index back to a ResolveInfo.
	 */
	private ArrayList<ResolveInfo> shareTargets;
	/**
	 * Set by ShareClickListener before the dialog opens and read later by shareToApp, so a share
	 * must always start from that listener.
	 */
	private String sharePath;
	private PopupMenu moreMenu;

	/**
	 * Caches a row's child views so a recycled row skips findViewById. Tag keys are view ids
	 * reused as keys: stateIcon and moreButton hold the path under their own id and the position
	 * under iv_share, while shareButton holds the path under iv_share and the position under
	 * iv_state_icon.
	 */
	class ViewHolder {
		public RelativeLayout thumbLayout;
		public ImageView thumbImage; // 缩略图显示
		public ImageView stateIcon;
		public RelativeLayout moreButton;
		public RelativeLayout shareButton;
		public TextView titleText;
		public View emptyView;
		public RelativeLayout durationLayout;
		public TextView timeText;
		public TextView durationText;
		public ImageView durationIcon; // 时间图标
		public LinearLayout selectBackView; // 选中状态的layout

		public RelativeLayout itemLayout;
		public FrameLayout adFrame;
		public RelativeLayout adLayout;
		public ImageView adCover;
		public TextView adName;
		public TextView adPaper;
	}

	public enum ShareMode {
		ClientShare, Normal
	}


	public void setSelectMode(Boolean selectMode) {
		this.selectMode = selectMode;
	}

	/**
	 * Replaces the backing list and redraws at once.
	 */
	public void setVideos(List<RenameRecord> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Swaps the list without notifying, so the caller must call notifyDataSetChanged itself before
	 * the list view reads rows that no longer exist.
	 */
	public void replaceVideos(List<RenameRecord> videos) {
		this.videos = videos;
	}

	private String defaultText = "";

	public MyStudioVideosAdapter(Context context, List<RenameRecord> videos, VideoDraftFragment studioListener, ShareMode shareMode, Boolean selectMode, RenameDao videoDao) {
		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
		this.videos = videos;

		this.context = context;
		this.studioListener = studioListener;
		this.shareMode = shareMode;
		this.selectMode = selectMode;
		this.videoDao = videoDao;


	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before any data has loaded.
		return videos == null ? 0 : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	/**
	 * Out-of-range positions are ignored, so a stale position left in a recycled view's tag after
	 * a shrink cannot throw here.
	 */
	public void removeVideo(int position) {
		if (position >= 0 && position < videos.size()) {
			videos.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0, so ids carry no row identity.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// The record is read before the view is bound, so the tags set below always describe this
		// position and not the one the recycled view last showed.
		RenameRecord video = videos.get(position);

		final String path = video.filePath;
		final String fileName = video.videoName;
		final String title = FileUtil.getFileNameWithoutExtension(fileName);
		long addedTime = video.showTime; // 添加日期
		String videosize = video.fileSize;
		final int videotype = video.adType;
		final int isSelect = video.isSelect;
		String videoduration = video.videoDuration;
		int isShowName = video.isShowName;



		// 未创建view
		if (convertView == null) {
			// First use of this row view: it finds the children once, attaches the listeners once,
			// and stores the holder as the view's tag.
			convertView = inflater.inflate(R.layout.mystudio_listview_item_new, null);
			holder = new ViewHolder();

			holder.selectBackView = (LinearLayout) convertView.findViewById(R.id.selectBackView);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.ll_my_studo);
			/**************** 设置缩略图**************/
			holder.thumbLayout = (RelativeLayout) convertView
					.findViewById(R.id.rela_thumb);
			holder.thumbImage = (ImageView) convertView.findViewById(R.id.iv_thumb);
			holder.thumbImage.setTag(R.id.iv_state_icon, path);
			holder.thumbImage.setOnClickListener(new ThumbClickListener());

			// 状态按钮
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);

			holder.stateIcon.setTag(R.id.iv_state_icon, path);
			holder.stateIcon.setTag(R.id.iv_share, position);

			holder.stateIcon.setOnClickListener(new ThumbClickListener());

			holder.moreButton = (RelativeLayout) convertView
					.findViewById(R.id.rl_more_menu);
			holder.moreButton.setTag(R.id.rl_more_menu, path);
			holder.moreButton.setTag(R.id.iv_share, position);
			holder.moreButton.setTag(R.id.tv_title, title);

			holder.moreButton.setOnClickListener(new MoreClickListener());

			holder.shareButton = (RelativeLayout) convertView.findViewById(R.id.rl_share);
			holder.shareButton.setVisibility(View.VISIBLE);
			holder.shareButton.setTag(R.id.iv_share, path);
			holder.shareButton.setTag(R.id.iv_state_icon, position);
			holder.shareButton.setOnClickListener(new ShareClickListener());

			holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			holder.emptyView = (View) convertView.findViewById(R.id.view_empty);

			holder.durationLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_duration);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			holder.durationIcon = (ImageView) convertView.findViewById(R.id.tv_duration_icon);
			holder.durationText = (TextView) convertView.findViewById(R.id.tv_duration);

			holder.adFrame = (FrameLayout) convertView.findViewById(R.id.fl_ad);
			holder.adLayout = (RelativeLayout) convertView.findViewById(R.id.rl_ad);
			holder.adCover = (ImageView) convertView.findViewById(R.id.iv_ad_cover);
			holder.adName = (TextView) convertView.findViewById(R.id.tv_ad_name);
			holder.adPaper = (TextView) convertView.findViewById(R.id.tv_ad_paper);

			convertView.setTag(holder);
		} else if (convertView != null) {
			// The view is recycled, so its listeners stay attached and only the tags they read are
			// rewritten with this row's path, position and title.
			holder = (ViewHolder) convertView.getTag();

			holder.thumbLayout = (RelativeLayout) convertView.findViewById(R.id.rela_thumb);
			holder.thumbImage.setTag(R.id.iv_state_icon, path);
			holder.stateIcon.setTag(R.id.iv_state_icon, path);
			holder.stateIcon.setTag(R.id.iv_share, position);
			holder.moreButton.setTag(R.id.rl_more_menu, path);
			holder.moreButton.setTag(R.id.iv_share, position);
			holder.moreButton.setTag(R.id.tv_title, title);
			holder.shareButton.setVisibility(View.VISIBLE);
			holder.shareButton.setTag(R.id.iv_share, path);
		}

		// Rows always show the item layout; the ad frame is hidden on every bind.
		holder.itemLayout.setVisibility(View.VISIBLE);
		holder.adFrame.setVisibility(View.GONE);

		imageLoader.displayImage(path, holder.thumbImage, "my_studio_videos");
		Date dt = new Date(addedTime);
		// Formats showTime as month/day/year, three spaces, then 24-hour hours and minutes.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
		holder.timeText.setText(df.format(dt));

		holder.titleText.setText(title);

		// Both styles rebuild the layout params, colours and text sizes on every bind, because a
		// recycled view may still carry the other style from its previous row.
		if (isShowName == 1) {// 展示视频名称

			holder.titleText.setVisibility(View.VISIBLE);
			holder.emptyView.setVisibility(View.VISIBLE);
			holder.timeText.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
			holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Places the duration block under the time text with the top margin used when a title
			// is shown.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW,R.id.tv_time);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.setMargins(0, (int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_with_title), 0, 0);
			holder.durationLayout.setLayoutParams(lp);
			holder.durationIcon.setImageResource(R.drawable.my_studio_time_icon);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.RIGHT_OF,R.id.tv_duration_icon);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.setMargins((int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_with_title), 0, 0, 0);
			holder.durationText.setLayoutParams(lp2);
			holder.durationText.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
			holder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {// 隐藏视频名称

				holder.titleText.setVisibility(View.GONE);
				holder.emptyView.setVisibility(View.GONE);
				holder.timeText.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
				holder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				// Same layout as the titled style, but with no-title margins, 14sp text and the
				// no-title clock icon.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW,R.id.tv_time);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.setMargins(0, (int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_no_title), 0, 0);
				holder.durationLayout.setLayoutParams(lp);
				holder.durationIcon.setImageResource(R.drawable.my_studio_time_icon_no_title);

				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
				lp2.addRule(RelativeLayout.RIGHT_OF,R.id.tv_duration_icon);
				lp2.addRule(RelativeLayout.CENTER_VERTICAL);
				lp2.setMargins((int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_no_title), 0, 0, 0);

				holder.durationText.setLayoutParams(lp2);
				holder.durationText.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
				holder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
		holder.durationText.setText(videoduration);
		// The selection overlay is hidden first, so it shows only when select mode is on and the
		// record's isSelect is 1.
		holder.selectBackView.setVisibility(View.GONE);

		if (selectMode) {
			if (isSelect == 1) {
				holder.selectBackView.setVisibility(View.VISIBLE);
			} else {
				holder.selectBackView.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	class ShareClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.e("PPPPP", "MyStudioVideosAdapterNew ShareOnClickListener");

			// The path comes from the button's iv_share tag, which getView rewrites on every bind.
			sharePath = (String) v.getTag(R.id.iv_share);
			Log.e("PPPPP", "MyStudioVideosAdapterNew mpath:" + sharePath);

			// Also sets packageManager, which the loop below needs for loadIcon and loadLabel.
			List<ResolveInfo> appShareTargets = queryShareTargets();
			shareTargets = (ArrayList<ResolveInfo>) appShareTargets;

			ArrayList<ListItem> simpleActivitiesItems = new ArrayList<ListItem>();
			for (ResolveInfo appShareTarget : appShareTargets) {
				ListItem listItem = new ListItem();
				// Each grid item gets code -1; the chosen target is found by index, not by code.
				listItem.code = -1;
				listItem.icon = appShareTarget.loadIcon(packageManager);
				listItem.title = appShareTarget.loadLabel(packageManager);
				simpleActivitiesItems.add(listItem);
			}
			GridDialog gDialog = null;
			gDialog = new GridDialog(context, simpleActivitiesItems, new SelectionListener() {

				@Override
				public void onSelected(int code) {

				}

				@Override
				public void onCancelled(int index) {
					// The index passed here is used as a position in shareTargets. It lines up
					// with the grid because both lists come from the same query in the same order.
					Log.e("PPPPP", "OnGridDialogClickListener index:" + index);
					ResolveInfo shareTarget = shareTargets.get(index);
					shareToApp(shareTarget);

				}

			});
			gDialog.show();

		}

	}

	class MoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_MORE_BUTTON");
			showMoreMenu(v);
		}

	}

	/**
	 * Builds a new popup on every click with item 1 for delete and item 2 for file info, anchored
	 * to the tapped more button. Its tags give the row's path and position.
	 */
	private void showMoreMenu(final View anchor) {
		moreMenu = new PopupMenu(context, anchor, Gravity.RIGHT | Gravity.BOTTOM);
		Menu menu = moreMenu.getMenu();
		menu.add(Menu.NONE, 1, 0, context.getResources().getString(R.string.delete));
		menu.add(Menu.NONE, 2, 1, context.getResources().getString(R.string.file_info_new));
		moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 1:
						Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_MORE_DELETE");
						String mpath = (String) ((RelativeLayout) anchor).getTag(R.id.rl_more_menu);
						// The position is the one tagged at the last bind, so confirmDelete works
						// on the row the button currently shows.
						int position = (Integer) ((RelativeLayout) anchor).getTag(R.id.iv_share);
						confirmDelete(context, position, mpath, MyStudioVideosAdapter.this);
						break;
					case 2:
						String ok = context.getString(R.string.ok);
						String title = context.getString(R.string.file_info_new);
						String path = context.getString(R.string.file_path);
						// The message is the file-path label followed by the row's full path.
						path += (String) ((RelativeLayout) anchor).getTag(R.id.rl_more_menu);

						Dialog dlg = DialogUtils.createTipDialogWithCancel(context, title, path, true, false, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						}, null);

						// The dialog is reused as a one-button notice: the OK button gets the OK
						// label and the cancel button is hidden.
						Button cancleBt = (Button) dlg.findViewById(R.id.bt_dialog_ok);
						cancleBt.setText(ok);
						Button cancel = (Button) dlg.findViewById(R.id.bt_dialog_cancel);
						cancel.setVisibility(View.GONE);
						break;
					default:
						break;
				}

				// Returning false reports the click as not consumed.
				return false;
			}
		});
		moreMenu.show();
	}

	class ThumbClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Proceeds only when the clicked view is an ImageView carrying both the path tag and
			// the position tag.
			if (v instanceof ImageView && ((ImageView) v).getTag(R.id.iv_state_icon) != null
					&& ((ImageView) v).getTag(R.id.iv_share) != null) {
				final String dpath = (String) ((ImageView) v).getTag(R.id.iv_state_icon);
				int position = (Integer) ((ImageView) v).getTag(R.id.iv_share);
				boolean hasVideo = new File(dpath).exists();

				// A file missing from disk is treated as deleted: the database record goes first,
				// while videos.get(position) still points at it, then the row is removed and the
				// next page is requested.
				if (!hasVideo) {
					ToastHelperV2.showResId(R.string.the_video_has_been_deleted);
					videoDao.delete(videos.get(position));
					removeVideo(position);
					studioListener.loadNextPage();
					notifyDataSetChanged();
				} else {
					// MediaPin.releaseMediaPlayer runs on its own thread, so playback starts without waiting
					// for it.
					new Thread(new Runnable() {
						public void run() {
							MediaPin.releaseMediaPlayer();
						}
					}).start();

					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW);
					// file type 0 is a video, 2 an image, anything else audio
					String mtype;
					if (Tools.getMediaType(dpath) == 0) {
						mtype = "video/*";
					} else if (Tools.getMediaType(dpath) == 2) {
						mtype = "image/*";
					} else {
						mtype = "audio/*";
					}
					if (Build.VERSION.SDK_INT >= 24) {
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try {
							Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
									new File(dpath));
							intent.setDataAndType(contentUri, mtype);
						} catch (IllegalArgumentException e) {
							Logger.logError("MYVIDEO", "IllegalArgumentException file path not add to xml config path:" + dpath);
							return;
						}

					} else {
						Uri fileUri = Uri.fromFile(new File(dpath));
						intent.setDataAndType(fileUri, mtype);
					}
					context.startActivity(intent);
				}

			}
		}
	}

	/**
	 * Starts ACTION_SEND with the file at sharePath to the chosen activity. Any Throwable is
	 * caught and only printed, so a failed share shows nothing to the user.
	 */
	public void shareToApp(ResolveInfo shareTarget) {
		Logger.logInfo("cxs", "ES_RESULT_SHARE_VIDEO_ONCLICK");

		try {
			Intent sIntent = null;
			Uri uri = Uri.fromFile(new File(sharePath));

			if (!shareTarget.activityInfo.packageName.equals("com.google.android.youtube")) {
				Logger.logDebug("shareDefault",
						"packageName" + shareTarget.activityInfo.packageName + "name" + shareTarget.activityInfo.name);
				sIntent = new Intent(Intent.ACTION_SEND);
				sIntent.setType("video/*");
				sIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sIntent.putExtra(Intent.EXTRA_TEXT, "#videoshowapp made with @videoshowapp");

				ComponentName comp = new ComponentName(shareTarget.activityInfo.packageName, shareTarget.activityInfo.name);
				sIntent.setComponent(comp);
				context.startActivity(sIntent);

			} else {
				// Add the video to the MediaStore
				ContentValues content = new ContentValues(4);
				// MediaStore expects DATE_ADDED in seconds, hence the division of the millisecond
				// clock by 1000.
				content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				Logger.logInfo("cxs", "share path = " + sharePath);
				content.put(MediaStore.Video.VideoColumns.DATA, sharePath);
				ContentResolver resolver = context.getContentResolver();
				uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
				// A null result from insert falls back to looking up the existing row for the same
				// path; if that also fails, a toast is shown and nothing is shared.
				if (uri == null) {
					// already in the MediaStore: look up its existing uri
					String videoUri = queryVideoUri(context, sharePath);
					if (videoUri == null) {
						ToastHelperV2.showWithDuration(context.getResources().getString(R.string.share_info_error), -1, 1);
						Logger.logInfo("cxs", "SHARE_VIA_YOUTUBE_FAIL");
						return;
					} else {
						uri = Uri.parse(videoUri);
					}
				}

				ActivityInfo appActivityInfo = shareTarget.activityInfo;
				// The component is built from the application's package name and the activity
				// name, and the intent carries the MediaStore content URI instead of a file URI.
				ComponentName componentName = new ComponentName(appActivityInfo.applicationInfo.packageName,
						appActivityInfo.name);

				// now implement your intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				shareIntent.setComponent(componentName);
				shareIntent.putExtra(Intent.EXTRA_TITLE, "Title");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
				shareIntent.putExtra(Intent.EXTRA_TEXT, "#videoshowapp made with @videoshowapp");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(shareIntent);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a video's MediaStore id by its DATA path and returns the external video content URI
	 * with the id appended; id 42 gives that base URI followed by "/42". It returns null when no
	 * row matches, and also after any exception, in which case it shows the share error toast and
	 * logs the failure.
	 */
	public static String queryVideoUri(Context context, String _path) {
		ContentResolver resolver = context.getContentResolver();
		String videoUri = null;
		try {
			Uri uri = MediaStore.Video.Media.getContentUri("external");
			String[] projection = { MediaStore.Video.Media._ID };

			// Specify the where clause that will match our data.
			Cursor cursor = resolver.query(uri, projection, MediaStore.Video.Media.DATA + " LIKE ?", new String[] { _path },
					null);
			// The cursor is moved before the count check; getLong only runs once the count is
			// known to be non-zero.
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(projection[0]);
			Logger.logDebug("cxs", "columnIndex=" + columnIndex);
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			long videoId = cursor.getLong(columnIndex);
			cursor.close();
			// An id of -1 leaves videoUri null, so the caller treats it as not found.
			if (videoId != -1) {
				videoUri = uri.toString() + "/" + videoId;
			}
			Logger.logInfo("cxs", "videoUriStr=" + videoUri);

			return videoUri;
		} catch (Exception e) {
			ToastHelperV2.showWithDuration(context.getResources().getString(R.string.share_info_error), -1, 1);
			Logger.logInfoWithContext("cxs", context, "SHARE_VIA_YOUTUBE_FAIL");
		}
		return null;
	}

	/**
	 * Lists activities that accept a video ACTION_SEND, leaving out YouTube and
	 * VideoEditorApplication.packageName. YouTube is excluded here, so it is reached only
	 * if shareToApp receives it from elsewhere.
	 */
	private List<ResolveInfo> queryShareTargets() {
		// Stores the PackageManager in the field for ShareClickListener, which needs it right
		// after this call.
		packageManager = context.getPackageManager();
		String type = "video/*";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(type);
		// The intent carries a stream extra so the query matches the same kind of send intent that
		// shareToApp builds.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("")));

		List<ResolveInfo> appShareTargets = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();

		// leave out YouTube and the excluded package
		Iterator<ResolveInfo> it = appShareTargets.iterator();
		// The index and the iterator advance together, one step per pass, so each pass looks at
		// the same element through both.
		for (int i = 0; i < appShareTargets.size() && it.hasNext(); i++) {
			ResolveInfo target = it.next();
			if (!target.activityInfo.packageName.equals("com.google.android.youtube")
					&& !target.activityInfo.packageName.equals(VideoEditorApplication.packageName)
					&& appShareTargets.get(i).activityInfo.packageName.equals(target.activityInfo.packageName)) {
				shareTargets.add(target);
			}
		}

		return shareTargets;

	}

	/**
	 * 确认删除文件
	 */

	public void confirmDelete(Context context, final int position, final String path, final MyStudioVideosAdapter adapter) {

		// Confirming runs the deletion steps in order: the database record is removed while
		// videos.get(position) still refers to it, then the file, then the list row. After that it
		// loads the next page, starts a media scan of the deleted path, and sets MainActivity's
		// static flags so the main screen knows the studio list changed.
		DialogUtils.createTipDialog(context, context.getString(R.string.sure_delete), context.getString(R.string.sure_delete_file),
				false, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						videoDao.delete(videos.get(position));

						// The file is deleted before MediaScanner runs so that the scan sees the
						// path as gone.
						FileUtil.deleteFile(path);

						adapter.removeVideo(position);

						studioListener.loadNextPage();

						new MediaScanner(context, new File(path));
						// Static flags shared with MainActivity; loadType is reset to an empty
						// string.
						MainActivity.studioListChanged = true;
						MainActivity.loadType = "";
					}
				});
	}

	/**
	 * Safe to call at any time; a null loader is skipped.
	 */
	public void clearCache() {
		if (imageLoader != null) {
			imageLoader.clearCache();
		}
	}

}
