/*
 * Shows downloadable materials as a two-column card grid and lets the user start, pause or resume
 * each download. getView binds each MusicMaterial to a recycled holder and reads its download
 * state from the application's material state map, keyed by the string form of getStatus. A card
 * tap in onClick stores the holder in currentHolder and, for a new download or update, posts
 * message 1 to messageHandler. The handler then calls downloadMaterial, which builds the request
 * URL and a DownloadTask for DownloadUtils. In mode 1, tapping the state icon returns the material
 * id to the hosting Activity and finishes it.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.view.Gravity;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.gson.Gson;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.materialdownload.DownloadUtils;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.ImageOptionsFactory;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.ProUpgradeDialogs;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.util.ArrayList;

import org.xvideo.videoeditor.database.ConfigServer;

public class MaterialListViewAdapter extends BaseAdapter implements View.OnClickListener{

	private LayoutInflater inflater;
	private ArrayList<Object> materials;
	private SuperHeaderGridview gridView;
	private Context context;
	private DisplayImageOptions imageOptions;
	/**
	 * Server base URL plus the item action, built once here. downloadMaterial appends the query
	 * parameters to it.
	 */
	private String materialUrl;
	/**
	 * In mode 0 the state icon shows the finish image. In mode 1 it shows the add image, and
	 * tapping it hands the material id back to the Activity.
	 */
	private int mode;
	/**
	 * Used only to write an extra log entry when a download started from this list succeeds.
	 */
	private Boolean fromPushMessage = false;
	public MaterialListViewAdapter(LayoutInflater inflater, Context context, SuperHeaderGridview gridView, Boolean fromPushMessage,int mode) {
		this.context = context;
		this.gridView = gridView;

		// The inflater comes from the argument if given, otherwise from the context, otherwise
		// from the application instance when the context is null as well.
		if(inflater != null)
		{
			this.inflater = inflater;
		}
		else
		{
			if(context != null)
				this.inflater = LayoutInflater.from(context);
			else
				this.inflater = LayoutInflater.from(VideoEditorApplication.getInstance());
		}

		materials = new ArrayList<Object>();
		imageOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
		materialUrl = ConfigServer.getMaterialUrl()+"downMaterialItem&";

		this.fromPushMessage = fromPushMessage;
		this.mode =mode;
	}

    /**
     * Appends materials to the list.
     * @param newMaterials materials to append
	 * @param addFirst whether to refresh the view after appending
     */
    public void addMaterials(ArrayList<MusicMaterial> newMaterials, boolean addFirst) {
        // A null or empty list is ignored, so no refresh happens. With addFirst false the caller
        // must call notifyDataSetChanged itself.
        if (newMaterials != null && newMaterials.size() > 0){
            materials.addAll(newMaterials);
            Logger.logInfo("MaterialListViewAdapter", "setList() materialLst.size()" + materials.size());
            if(addFirst){
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does not notify the view, so the caller refreshes when ready.
     */
    public void clearMaterials() {
        materials.clear();
    }

	@Override
	public int getCount() {
		return materials != null ? materials.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		// Only MusicMaterial objects are ever added, which is what lets getView cast the result.
		return materials.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	/**
	 * Written by onClick and read later by messageHandler, so it always refers to the most
	 * recently tapped card.
	 */
	private MaterialViewHolder currentHolder;
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		MaterialViewHolder vh;
		MusicMaterial material = (MusicMaterial) getItem(position);

		// Views are only inflated and sized when no recycled view is passed. Otherwise the holder
		// is taken from the view's tag.
		if (view == null) {
			vh = new MaterialViewHolder();
			view = inflater.inflate(R.layout.material_theme_fx_listview_item, arg2, false);
			vh.containerLayout = (LinearLayout) view.findViewById(R.id.ll_material_theme_fx_sticker_item);
			vh.cardView =  (CardView) view.findViewById(R.id.fl_material_material_item);
			vh.contentLayout = (RelativeLayout) view.findViewById(R.id.rl_material_material_item);
			vh.adContentLayout = (RelativeLayout) view.findViewById(R.id.ad_rl_material_material_item);
			vh.previewFrame =  (FrameLayout) view.findViewById(R.id.fl_preview_material_item);
			vh.adPreviewFrame =  (FrameLayout) view.findViewById(R.id.ad_fl_preview_material_item);
			// The card and the state icon share this adapter as their click listener, and onClick
			// tells them apart by view id.
			vh.cardView.setOnClickListener(this);
			vh.coverView = (ImageView) view.findViewById(R.id.iv_cover_material_item);
			vh.adCoverView = (ImageView) view.findViewById(R.id.ad_iv_cover_material_item);
			vh.nameView = (TextView) view.findViewById(R.id.tv_name_material_item);
			vh.adNameView = (TextView) view.findViewById(R.id.ad_tv_name_material_item);
			vh.downloadButton = (Button) view.findViewById(R.id.btn_download_material_item);
			vh.downloadButton.setVisibility(View.GONE);
			vh.downloadStateIcon = (ImageView) view.findViewById(R.id.iv_download_state_material_item);
			vh.downloadStateIcon.setOnClickListener(this);
			vh.adDownloadIcon = (ImageView) view.findViewById(R.id.iv_download_ad_material_item);
			vh.previewButton = (Button) view.findViewById(R.id.btn_preview_material_item);
			vh.previewButton.setVisibility(View.GONE);
			vh.newBadge = (ImageView) view.findViewById(R.id.iv_new_material_item);
			vh.progressView = (ProgressPieView) view.findViewById(R.id.progressPieView_material_item);
			vh.progressView.setShowImage(false);
			vh.progressView.setVisibility(View.GONE);

			// Cell width is half the screen minus 30 dp. For example, a 1080 px screen at density
			// 3 gives (1080 - 90) / 2 = 495 px.
			int w = (VideoEditorApplication.getScreenWidth(context, true)-DisplayUtil.dpToPx(context,30))/2;
			int h = context.getResources().getInteger(R.integer.material_grid_text_height);
			AbsListView.LayoutParams rlParams = new AbsListView.LayoutParams(w, w+DisplayUtil.dpToPx(context,h));

			vh.containerLayout.setLayoutParams(rlParams);
			int margin = DisplayUtil.dpToPx(context,context.getResources().getInteger(R.integer.material_grid_margin2));
            // The preview frame is a square inset by the grid margin on both sides.
            RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(w-(margin*2), w-(margin*2));

			vh.previewFrame.setLayoutParams(rlParams2);
            vh.adPreviewFrame.setLayoutParams(rlParams2);
			// The cover is 35/47 of the cell width, using integer division. With a width of 495
			// this is 17325 / 47 = 368 px.
			FrameLayout.LayoutParams rlParams3 = new FrameLayout.LayoutParams(w*35/47, w*35/47);
			rlParams3.gravity = Gravity.CENTER;
			vh.coverView.setLayoutParams(rlParams3);
			vh.adNameTitle = (TextView) view.findViewById(R.id.tv_ad_material_name);

			view.setTag(vh);
		} else {
			vh = (MaterialViewHolder) view.getTag();
		}

		// A null material leaves the recycled view showing whatever it was last bound to.
		if (material != null) {
			// A sort order of 1 marks an ad slot. The card is hidden and the ad views are passed
			// to bindAdPlaceholder.
			if (material.getSortOrder() == 1) {
				vh.cardView.setVisibility(View.GONE);
				bindAdPlaceholder(vh.adContentLayout, vh.adCoverView, vh.adNameTitle, vh.adNameView);
			}else{
				vh.cardView.setVisibility(View.VISIBLE);
				vh.adContentLayout.setVisibility(View.GONE);

				vh.nameView.setText(material.getName());
				vh.iconUrl = material.getGenre();

				// The Pro badge takes precedence: an item with quality 1 never shows the new
				// badge, even if its count is 1.
				if(material.getQuality() == 1){// pro
					vh.newBadge.setImageResource(R.drawable.bg_store_pro);
					vh.newBadge.setVisibility(View.VISIBLE);
				}else if(material.getCount() == 1){// new
					vh.newBadge.setImageResource(R.drawable.bg_store_newtip);
					vh.newBadge.setVisibility(View.VISIBLE);
				}else{
					vh.newBadge.setVisibility(View.GONE);
				}

			VideoEditorApplication.getInstance().displayImage(vh.iconUrl, vh.coverView, imageOptions);

            // Reset because the holder may carry the state of the item it was previously bound to.
            vh.downloadState = 0;
			int i=0;
			// With no entry in the state map, i stays 0 and the item is treated as not downloaded.
			if(VideoEditorApplication.getInstance().getMaterialStateMap().get(""+material.getStatus())!=null)
			 {
				i = VideoEditorApplication.getInstance().getMaterialStateMap().get(""+material.getStatus());
				Logger.logInfo("MaterialListViewAdapter", "not null   getMaterial_name"+material.getName()+";   material_id"+material.getStatus()+";  i"+i);
			}
             else
			 {
				 Logger.logInfo("MaterialListViewAdapter", "null   getMaterial_name"+material.getName()+";   material_id"+material.getStatus()+";  i"+i);
			 }
				// Only state 3, and any value outside 0 to 5, show the state icon. Unknown values
				// are treated as state 3.
				switch(i) {
					case 0:
						Logger.logInfo("MaterialListViewAdapter", "case0   iv_new     holder.state = 0  itemposition为" + position );
						vh.downloadStateIcon.setVisibility(View.GONE);
						vh.downloadState = 0;
						break;
					case 1:
						DownloadTask oneTask=null;
						if(VideoEditorApplication.getInstance().getTaskMap().get(""+material.getStatus())!=null)
						 oneTask = VideoEditorApplication.getInstance().getTaskMap().get(""+material.getStatus());
						// A task in state 6 leaves downloadState at the 0 set above, so the next
						// tap starts a download again.
						if(oneTask!=null&&oneTask.state== 6)
						{
							Logger.logInfo("MaterialListViewAdapter", "taskList state=6");
							vh.downloadStateIcon.setVisibility(View.GONE);
						}
						else
						{
							vh.downloadStateIcon.setVisibility(View.GONE);
							vh.downloadState = 1;
						}
						break;
					case 2:
						vh.downloadState = 2;
						vh.downloadStateIcon.setVisibility(View.GONE);
						break;
					case 3:
						vh.downloadState = 3;
						vh.downloadStateIcon.setVisibility(View.VISIBLE);
						break;
					case 4:
						vh.downloadStateIcon.setVisibility(View.GONE);
						vh.downloadState = 4;
						break;
					case 5:
						Logger.logInfo("MaterialListViewAdapter", "case1  iv_pause     holder.state = 5  itemposition为" + position );
						vh.downloadStateIcon.setVisibility(View.GONE);
						vh.downloadState = 5;
						break;
					default:
						Logger.logInfo("MaterialListViewAdapter", "default  View.GONE    holder.state = 3    itemposition为" + position);
						vh.downloadState = 3;
						vh.downloadStateIcon.setVisibility(View.VISIBLE);
						break;
				}
				if(mode==0)
				vh.downloadStateIcon.setImageResource(R.drawable.ic_store_finish);
				else
					vh.downloadStateIcon.setImageResource(R.drawable.ic_store_add);
			vh.item = material;
			vh.position = position;
			// The holder is put on the card and cover so onClick can recover the material and its
			// state from the tapped view.
			vh.cardView.setTag(vh);
			vh.coverView.setTag(vh);
			// The tag is "play" followed by the material id. In mode 1, onClick strips the first
			// four characters, so "play123" yields 123.
			vh.downloadStateIcon.setTag("play"+material.getStatus());
			view.setTag(vh);
			}
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.fl_material_material_item:
				// A tap on the card starts, pauses or resumes the download, as the audio list's
				// download button does; a Pro material asks a free user to buy Pro first.
				currentHolder = (MaterialViewHolder) v.getTag();
				// Uses the same string key as getView, so the task map and state map stay aligned
				// with the card.
				String id = "" + currentHolder.item.getStatus();
				DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get(id);
				// State 0 starts a fresh download, and state 4 starts an update.
				if (currentHolder.downloadState == 0 || currentHolder.downloadState == 4) {
					// A Pro material is blocked only when sharing has not unlocked it and the app
					// is not the Pro version.
					if (!AdUtils.isShareUnlocked(context) && currentHolder.item.getQuality() == 1 && !VideoEditorApplication.isProVersion()) {
						ProUpgradeDialogs.showBuyProDialog(context, currentHolder.item.getDuration()).show();
					} else if (NetworkUtil.isNetworkAvailable(context)) {
						// An update sends the version already on the device.
						DownloadTask info = VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(currentHolder.item.getStatus());
						// The download is not started here. The handler runs downloadMaterial
						// using currentHolder once the message is processed.
						Message msg = messageHandler.obtainMessage(1);
						// For example, an update whose stored record has version 2 sends 2. A
						// fresh download, or an update with no stored record, sends 0.
						msg.getData().putInt("oldVerCode", currentHolder.downloadState == 4 && info != null ? info.materialVerCode : 0);
						messageHandler.sendMessage(msg);
					} else {
						ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
					}
				} else if (currentHolder.downloadState == 1 && task != null) {
					currentHolder.downloadState = 5;
					VideoEditorApplication.getInstance().getDownloadManager().pauseTask(task);
					VideoEditorApplication.getInstance().getMaterialStateMap().put(id, 5);
				} else if (currentHolder.downloadState == 5 && task != null) {
					if (NetworkUtil.isNetworkAvailable(context)) {
						currentHolder.downloadState = 1;
						VideoEditorApplication.getInstance().getMaterialStateMap().put(id, 1);
						DownloadUtils.addDownloadTask(task, context);
					} else {
						ToastHelperV2.showResIdWithDuration(R.string.network_connect_error, -1, 0);
					}
				}
				break;
			case R.id.iv_download_state_material_item:
				// This branch requires the context to be an Activity, because of the cast below.
				if(mode==1)
				{
					String tagName=(String) v.getTag();
					tagName=tagName.substring(4);
					Intent data = new Intent();
					// Integer.parseInt throws if the remainder of the tag is not numeric.
					data.putExtra("apply_new_material_id",Integer.parseInt(tagName));
					((Activity)context).setResult(Activity.RESULT_OK, data );
					((Activity)context).finish();
				}
				break;
		}
	}

	public void bindAdPlaceholder(View adContentLayout, ImageView adCoverView, TextView adNameTitle, TextView adNameView){
	}


	/**
	 * Returns true only when DownloadUtils.checkDownloadState reports "0" as the second element.
	 * Example URL for id 12, old version 0 and getType 3:
	 * "…downMaterialItem&lang=…&osType=1&materialId=12&verCode=0&newVerCode=3".
	 */
	private boolean downloadMaterial(MusicMaterial item, String materialName, int state, int oldVerCode) {
		String url = materialUrl+"lang="+VideoEditorApplication.language+"&osType=1&materialId="+item.getStatus()+"&verCode="+oldVerCode+"&newVerCode="+item.getType();
		String materialPath = StoragePaths.getMaterialDir();
		// Materials whose getDuration is 5 are saved under the theme directory, and all others
		// under the material directory.
		if(item.getDuration()==5)
			materialPath = StoragePaths.getThemeDir();
		String materialId = item.getStatus()+"";

		String materialName2 = item.getName();
		String iconUrl = item.getGenre();
		int type = item.getStatus();
		int duration = item.getDuration();
		int version = item.getType();
		int downloadCount = item.getLikeCount();
		double price = item.getPrice();
		String composer = item.getArtist();
		String album = item.getAlbum();
		String displayLink = item.getUrl();
		int isFree = item.getCount();
		String originFileName = item.getFileName();
		int previewCount = item.getPlayCount();
		// The file list is the JSON of getTags. The task is built only when that JSON is not
		// blank; otherwise a retry toast is shown and false is returned.
		String fileList = new Gson().toJson(item.getTags());
		Logger.logInfo("MaterialListViewAdapter","itemList为"+fileList);
		if(fileList!=null&&fileList.trim().length()>0) {
			// The task's final argument marks an update with "supdate" when state is 4.
			String[] arr = DownloadUtils.checkDownloadState(new DownloadTask(0, "", url, materialPath, materialId, 0, materialName2, iconUrl, type + "", item.music_id, duration, oldVerCode, version, price, composer, album, displayLink, isFree, originFileName, previewCount, fileList, downloadCount, state, 1, null, null, null, state == 4 ? "supdate" : ""), context);
			if (arr[1] != null && arr[1].equals("0")) {
				return true;
			}
		}else {
				ToastHelperV2.showResIdWithDuration(R.string.download_fail_try_again,-1, Toast.LENGTH_SHORT);
			}
		return false;
	}

		/**
		 * Holds the views and state of one grid item.
		 */
	    public class MaterialViewHolder {
	        public LinearLayout containerLayout;
	        public CardView cardView;
	        public RelativeLayout contentLayout;
	        public RelativeLayout adContentLayout;
	        public FrameLayout previewFrame;
	        public FrameLayout adPreviewFrame;
	        public ImageView coverView;
	        public ImageView adCoverView;
	        public TextView nameView;
	        public TextView adNameView;
	        public Button downloadButton;
	        public ImageView downloadStateIcon;
	        public ImageView adDownloadIcon;
	        public Button previewButton;
	        public ImageView newBadge;
	        public ProgressPieView progressView;
	        /**
	         * Mirrors the value from the state map at bind time, and is changed directly by
	         * onClick and by the handler.
	         */
	        public int downloadState = 0;
	        public int position;
	        public MusicMaterial item;
	        public String iconUrl;
	        public boolean isAdShown = false;
			private TextView adNameTitle;
	    }
	/**
	 * Starts the download of the current holder's material.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// On success the holder moves to state 1, so the next tap on the card pauses the
				// download instead of starting another.
				case 1:
					Logger.logInfo("MaterialListViewAdapter","msg.getData().getIntoldVerCode"+msg.getData().getInt("oldVerCode", 0));
					Logger.logInfo("MaterialListViewAdapter","holder1.state"+currentHolder.downloadState);
					boolean check = downloadMaterial(currentHolder.item, currentHolder.item.getName(), currentHolder.downloadState, msg.getData().getInt("oldVerCode", 0));
					if(check) {
						if (fromPushMessage) {
							Logger.logInfoWithContext("cxs", context, "MATERIAL_DOWNLOAD_FROM_PUSH_MESSAGE");
						}
						currentHolder.downloadState =  1;
					}
					break;
			}
		}
	};

}
