/*
 * Binds a list of MusicMaterial entries to grid cells and turns taps on a cell's download controls
 * into download, pause, resume or apply actions. getView reads each item's download state from the
 * application-wide material-state and task maps and shows a matching icon or progress pie. onClick
 * stores the tapped holder in clickedHolder. handleDownloadClick then either changes the task
 * directly or posts a message to handler, which calls downloadMaterial to build a DownloadTask and
 * start it. The holder's state field is the per-cell copy of the download state, and the click
 * logic branches on it.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.gson.Gson;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.materialdownload.DownloadUtils;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.download.MaterialRecordStore;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.ImageOptionsFactory;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.ProUpgradeDialogs;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.io.File;
import java.util.ArrayList;

import org.xvideo.videoeditor.database.ConfigServer;

/**
 * Serves as both the grid's adapter and the single click listener for every cell's download button
 * and state icon, so onClick tells them apart by view id.
 */
public class MaterialTextStyleListViewAdapter extends BaseAdapter implements
        OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Typed as Object, but getView casts every entry to MusicMaterial; addMaterials is the only
     * place entries are added, and it only adds MusicMaterial.
     */
    private ArrayList<Object> materials;
    /**
     * Holder of the most recently tapped download button. onClick sets it, and handleDownloadClick
     * and handler read it later. A message handled after another tap therefore acts on the newer
     * holder.
     */
    private MaterialViewHolder clickedHolder;
    /**
     * Value 0 picks the "finish" icon for downloaded items; any other value picks the "add" icon.
     * Value 1 also lets a tap on a downloaded item's icon return its id to the calling Activity.
     */
    private int pageType;
    /**
     * Base download endpoint without parameters. downloadMaterial appends the query string to it.
     */
    private String downloadUrl;
    /**
     * Only used to log an extra event after a download from this adapter starts.
     */
    private Boolean fromPushMessage = false;
    private DisplayImageOptions imageOptions;
    /**
     * Receives the material whose "new" badge was cleared on a download tap.
     */
    private final MaterialRecordStore materialStore;
    Dialog loadingDialog = null;
    private SuperHeaderGridview gridView;
    /**
     * Kept so the pro-upgrade dialog built in onClick stays referenced after it is shown.
     */
    private Dialog buyProDialog;

    /**
     * Any of inflater and context may be null. gridView, pageType, fromPushMessage and
     * materialStore are stored as given. The image options and the download URL are built once
     * here.
     */
    public MaterialTextStyleListViewAdapter(LayoutInflater inflater, Context context,
            SuperHeaderGridview gridView, Boolean fromPushMessage, int pageType,
            MaterialRecordStore materialStore) {
        this.context = context;
        this.gridView = gridView;
        this.pageType = pageType;
        // Inflater fallback order: the one passed in, then one from the given context, then one
        // from the application instance. getView still uses context directly for sizes and
        // resources.
        if (inflater != null) {
            this.inflater = inflater;
        } else if (context != null) {
            this.inflater = LayoutInflater.from(context);
        } else {
            this.inflater = LayoutInflater.from(VideoEditorApplication.getInstance());
        }

        materials = new ArrayList<>();

        imageOptions = ImageOptionsFactory.createOptions(
                R.drawable.ic_load_bg, true, true, true);
        // The zone URL is read once at construction, so later changes to ConfigServer do not reach
        // this adapter.
        downloadUrl = ConfigServer.getZoneUrl()
                + "/subtitleClient/downloadMaterial.htm?";
        this.fromPushMessage = fromPushMessage;
        this.materialStore = materialStore;
    }

    /**
     * Appends to the existing list rather than replacing it. A null or empty list changes nothing
     * and does not notify. Otherwise the grid is refreshed only when addAll_Refresh is true, so
     * callers adding in batches can notify once at the end.
     */
    public void addMaterials(ArrayList<MusicMaterial> materialLst,
            boolean addAll_Refresh) {
        if (materialLst != null && materialLst.size() > 0) {
            this.materials.addAll(materialLst);
            Logger.logInfo("MaterialTextStyleListViewAdapter", "setList() materialLst.size()"
                    + materials.size());
            if (addAll_Refresh) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the list without calling notifyDataSetChanged; the caller must refresh or add new
     * items so the grid does not show stale rows.
     */
    public void clear() {
        materials.clear();
    }

    /**
     * Returns 0 when the list is null.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (materials != null) {
            count = materials.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return materials.get(position);
    }

    /**
     * Uses the position as the id, so ids are not stable across inserts or removals.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or reuses a cell, then binds it. For a recycled view the holder's widgets persist, so
     * each state branch below sets the visibility of the download button, the state icon and the
     * progress pie again. This keeps a reused cell from showing another item's controls.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicMaterial musicMaterial = (MusicMaterial) getItem(position);
        MaterialViewHolder holder = null;
        // New cell: looks up every child view once and stores it in the holder. The cell sizes
        // below depend only on screen width and resources, so they are computed here and not on
        // reuse.
        if (convertView == null) {
            holder = new MaterialViewHolder();
            convertView = inflater.inflate(
                    R.layout.material_theme_fx_listview_item, parent, false);
            holder.itemLayout = (LinearLayout) convertView
                    .findViewById(R.id.ll_material_theme_fx_sticker_item);
            holder.cardLayout = (CardView) convertView
                    .findViewById(R.id.fl_material_material_item);
            holder.materialLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_material_material_item);
            holder.adLayout = (RelativeLayout) convertView
                    .findViewById(R.id.ad_rl_material_material_item);
            holder.previewFrame = (FrameLayout) convertView
                    .findViewById(R.id.fl_preview_material_item);
            holder.adPreviewFrame = (FrameLayout) convertView
                    .findViewById(R.id.ad_fl_preview_material_item);
            holder.cover = (ImageView) convertView
                    .findViewById(R.id.iv_cover_material_item);
            holder.adCover = (ImageView) convertView
                    .findViewById(R.id.ad_iv_cover_material_item);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tv_name_material_item);
            holder.adNameView = (TextView) convertView
                    .findViewById(R.id.ad_tv_name_material_item);

            holder.downloadButton = (Button) convertView
                    .findViewById(R.id.btn_download_material_item);
            holder.cover.setScaleType(ScaleType.FIT_CENTER);
            // The download button and the state icon both route to this adapter's onClick. Each
            // finds its data through its tag, which is set at the end of binding.
            holder.downloadButton.setOnClickListener(this);
            holder.downloadStateView = (ImageView) convertView
                    .findViewById(R.id.iv_download_state_material_item);
            holder.downloadStateView.setOnClickListener(this);
            holder.adDownloadStateView = (ImageView) convertView
                    .findViewById(R.id.iv_download_ad_material_item);
            holder.newTag = (ImageView) convertView
                    .findViewById(R.id.iv_new_material_item);
            holder.progressView = (ProgressPieView) convertView
                    .findViewById(R.id.progressPieView_material_item);
            // The pie is shown without its image; only the progress value is drawn.
            holder.progressView.setShowImage(false);

            holder.previewButton = (Button) convertView
                    .findViewById(R.id.btn_preview_material_item);
            // The preview button is always hidden, though its tag is still set during binding.
            holder.previewButton.setVisibility(View.GONE);
            // Two columns across the screen minus 30dp of total spacing. Example: a 1080px screen
            // where 30dp is 90px gives (1080 - 90) / 2 = 495px per cell.
            int ViewWidth = (VideoEditorApplication.getScreenWidth(context, true) -
                    DisplayUtil.dpToPx(context, 30.0F)) / 2;
            int dpHeight = context.getResources().getInteger(
                    R.integer.material_grid_text_height);
            // Cell height is the square width plus a text area whose height comes from an integer
            // resource in dp. With width 495 and 40dp at 3x density, the height is 495 + 120 =
            // 615px.
            int viewHeight = ViewWidth + DisplayUtil.dpToPx(context, dpHeight);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewWidth,
                    viewHeight);
            holder.itemLayout.setLayoutParams(params);
            int spaceMargin = DisplayUtil.dpToPx(context,
                    context.getResources().getInteger(R.integer.material_grid_margin2));
            // Both preview frames are squares inset by the grid margin on each side, so with a
            // width of 495 and a margin of 12px each side is 471px.
            RelativeLayout.LayoutParams params_left = new RelativeLayout.LayoutParams(ViewWidth - 2 * spaceMargin, ViewWidth - 2
                    * spaceMargin);
            holder.previewFrame.setLayoutParams(params_left);
            holder.adPreviewFrame.setLayoutParams(params_left);
            // The cover is centred at 35/47 of the cell width, in integer arithmetic. Example: 495
            // * 35 / 47 = 17325 / 47 = 368px.
            FrameLayout.LayoutParams cover_params = new FrameLayout.LayoutParams(ViewWidth * 35 / 47,
                    ViewWidth * 35 / 47);
            cover_params.gravity = Gravity.CENTER;
            holder.cover.setLayoutParams(cover_params);

            holder.adFrame = (FrameLayout) convertView
                    .findViewById(R.id.fl_ad_material_item);
            holder.adContainer = (RelativeLayout) convertView
                    .findViewById(R.id.rl_ad);
            holder.adImageCover = (ImageView) convertView
                    .findViewById(R.id.iv_ad_cover_material_item);
            holder.adTitleView = (TextView) convertView
                    .findViewById(R.id.tv_ad_name_material_item);
            holder.adPaperView = (TextView) convertView
                    .findViewById(R.id.tv_ad_paper_material_item);
            holder.adActionButton = (Button) convertView
                    .findViewById(R.id.btn_ad_action_material_item);
            holder.adNameLabel = (TextView) convertView
                    .findViewById(R.id.tv_ad_material_name);
            // The holder rides on the view so later calls with this convertView can skip the
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (MaterialViewHolder) convertView.getTag();
        }

        // A null item leaves the cell as it was, recycled content included.
        if (musicMaterial != null) {
            // Items with sort order 1 hide the material card and go to bindAdView. The holder's
            // material, position and tags are not updated for them, so they stay whatever the
            // recycled cell last held.
            if (musicMaterial.getSortOrder() == 1) {
                holder.cardLayout.setVisibility(View.GONE);
                bindAdView(holder.adLayout, holder.adCover,
                        holder.adNameLabel, holder.adNameView);
            } else {
                holder.cardLayout.setVisibility(View.VISIBLE);
                holder.adLayout.setVisibility(View.GONE);
                holder.nameView.setText(musicMaterial.getName());
                holder.iconUrl = musicMaterial.getGenre();

                // 显示Pro或New按钮
                if (musicMaterial.getQuality() == 1) {
                    // Quality 1 takes precedence. Such an item shows the pro badge even when its
                    // count is 1, and only non-pro items with count 1 show the "new" badge.
                    holder.newTag.setImageResource(R.drawable.bg_store_pro);
                    holder.newTag.setVisibility(View.VISIBLE);
                } else {
                    if (musicMaterial.getCount() == 1) {
                        holder.newTag.setImageResource(R.drawable.bg_store_newtip);
                        holder.newTag.setVisibility(View.VISIBLE);
                    } else {
                        holder.newTag.setVisibility(View.GONE);
                    }
                }

                // 加载封面
                VideoEditorApplication.getInstance()
                        .displayImage(holder.iconUrl, holder.cover, imageOptions);
                // Reset before the switch. Branches that do not assign state, such as the
                // paused-task case under 1, leave it at 0.
                holder.state = 0;
                // 设置状态
                int i = 0;
                // The state map is keyed by the string form of getStatus(). A missing key leaves i
                // at 0, so an unknown item is shown as not downloaded.
                if (VideoEditorApplication.getInstance().getMaterialStateMap()
                        .get(musicMaterial.getStatus() + "") != null) {
                    i = VideoEditorApplication.getInstance().getMaterialStateMap()
                            .get(musicMaterial.getStatus() + "");
                    Logger.logInfo("MaterialTextStyleListViewAdapter",
                            "not null   getMaterial_name" + musicMaterial.getName()
                                    + ";   material_id" + musicMaterial.getStatus() + ";  i" + i);
                } else {
                    Logger.logInfo("MaterialTextStyleListViewAdapter",
                            "null   getMaterial_name" + musicMaterial.getName() + ";   material_id"
                                    + musicMaterial.getStatus() + ";  i" + i);
                }
                // Maps the stored state to controls. 0 and 4 show the download icon, 1 shows
                // progress (or the pause icon when its task has state 6), 2 and 3 show the
                // finished or add icon with no button, 5 shows the pause icon, and any other value
                // is shown like 3.
                switch (i) {

                    case 0:
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadStateView.setVisibility(View.VISIBLE);
                        holder.downloadStateView.setImageResource(R.drawable.ic_store_download);
                        holder.progressView.setVisibility(View.GONE);
                        holder.state = 0;
                        break;

                    case 1:
                        // When the task for this item has state 6, the pause icon is shown instead
                        // of progress, and holder.state keeps the 0 set above. A later tap then
                        // enters the state-6 branch of handleDownloadClick.
                        if (VideoEditorApplication.getInstance().getTaskMap()
                                .get(musicMaterial.getStatus() + "") != null
                                && VideoEditorApplication.getInstance().getTaskMap()
                                .get(musicMaterial.getStatus() + "").state == 6) {
                            Logger.logInfo("MaterialTextStyleListViewAdapter",
                                    "taskList state=6");
                            holder.downloadButton.setVisibility(View.VISIBLE);
                            holder.downloadStateView.setVisibility(View.VISIBLE);
                            holder.progressView.setVisibility(View.GONE);
                            holder.downloadStateView.setImageResource(R.drawable.ic_store_pause);
                        } else {
                            holder.downloadButton.setVisibility(View.VISIBLE);
                            holder.downloadStateView.setVisibility(View.GONE);
                            // 显示进度
                            holder.state = 1;
                            holder.progressView.setVisibility(View.VISIBLE);
                            DownloadTask siteInfoBean = VideoEditorApplication.getInstance()
                                    .getTaskMap()
                                    .get(musicMaterial.getStatus() + "");
                            // Without a task or with a zero file size, the pie is set to 0, which
                            // also avoids dividing by zero below.
                            if (siteInfoBean != null
                                    && siteInfoBean.fileSize != 0) {
                                long progressInStorage = 0;
                                // Bytes already on disk are preferred over the task's own counter,
                                // so progress reflects the partial file when one exists.
                                File file = new File(
                                        siteInfoBean.sFilePath + File.separator
                                                + siteInfoBean.sFileName);
                                if (file.exists()) {
                                    progressInStorage = file.length();
                                } else {
                                    progressInStorage = siteInfoBean.downloadLength;
                                }
                                // Percentage with one decimal computed and then cut to an int.
                                // Example: 1234 of 5000 bytes gives 1234 / 5000 * 1000 = 246.8,
                                // floor 246, then integer 246 / 10 = 24.
                                int progress = (int) Math
                                        .floor(progressInStorage / (float) siteInfoBean.fileSize
                                                * 1000f) / 10;
                                holder.progressView.setProgress(progress);
                            } else {
                                holder.progressView.setProgress(0);
                            }
                        }

                        break;
                    // State 2 hides the download button, so only the state icon stays tappable for
                    // this item.
                    case 2:
                        Logger.logInfo("MaterialTextStyleListViewAdapter",
                                "case1   View.GONE holder.state = 2  itemposition为"
                                        + position);
                        holder.state = 2;
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.downloadStateView.setVisibility(View.VISIBLE);
                        // Page type 0 shows the finish mark; other page types show an add mark,
                        // which onClick uses when pageType is 1.
                        if (pageType == 0) {
                            holder.downloadStateView.setImageResource(R.drawable.ic_store_finish);
                        } else {
                            holder.downloadStateView.setImageResource(R.drawable.ic_store_add);
                        }
                        holder.progressView.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.state = 3;
                        holder.downloadStateView.setVisibility(View.VISIBLE);
                        if (pageType == 0) {
                            holder.downloadStateView
                                    .setImageResource(
                                            R.drawable.ic_store_finish);
                        } else {
                            holder.downloadStateView
                                    .setImageResource(
                                            R.drawable.ic_store_add);
                        }
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.GONE);
                        break;

                    // State 4 looks the same as state 0. handleDownloadClick tells them apart: 4
                    // fetches the stored version code before downloading again.
                    case 4:
                        holder.state = 4;
                        holder.progressView.setVisibility(View.GONE);
                        holder.downloadStateView.setVisibility(View.VISIBLE);
                        holder.downloadStateView.setImageResource(R.drawable.ic_store_download);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        break;
                    // State 5 shows the pause icon and hides progress; a tap on the button resumes
                    // the task in handleDownloadClick.
                    case 5:
                        holder.downloadStateView.setVisibility(View.VISIBLE);
                        holder.downloadStateView.setImageResource(R.drawable.ic_store_pause);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.state = 5;
                        holder.progressView.setVisibility(View.GONE);

                        break;
                    // Any unlisted state is bound like state 3, including the holder's state
                    // value.
                    default:
                        holder.progressView.setVisibility(View.GONE);
                        holder.state = 3;
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.downloadStateView.setVisibility(View.VISIBLE);
                        if (pageType == 0) {
                            holder.downloadStateView
                                    .setImageResource(R.drawable.ic_store_finish);
                        } else {
                            holder.downloadStateView
                                    .setImageResource(R.drawable.ic_store_add);
                        }
                        break;

                }
                // material and position are read by the click path through the holder stored on
                // the download button.
                holder.material = musicMaterial;
                holder.position = position;

                holder.cover.setTag(holder);
                holder.previewButton.setTag(position);
                // onClick casts this tag back to MaterialViewHolder, so the button's tag must
                // always be a holder.
                holder.downloadButton.setTag(holder);
                // The "play" prefix is four characters, and onClick strips it with substring(4).
                // Example: id 123 gives "play123", which becomes "123".
                holder.downloadStateView.setTag("play"
                        + musicMaterial.getStatus());
                holder.newTag.setTag("new_material"
                        + musicMaterial.getStatus());
                holder.progressView.setTag("process"
                        + musicMaterial.getStatus());

                convertView.setTag(holder);
            }
        }
        return convertView;
    }

    /**
     * Holds one cell's child views and the item bound to it. An instance is created per inflated
     * cell and reused with that cell's view.
     */
    public class MaterialViewHolder {
        public MusicMaterial material;
        public String iconUrl;
        public int position;

        // common controls
        public LinearLayout itemLayout;
        public CardView cardLayout;
        public RelativeLayout materialLayout;
        public RelativeLayout adLayout;
        public FrameLayout previewFrame;
        public FrameLayout adPreviewFrame;
        public ImageView cover;
        public ImageView adCover;
        public TextView nameView;
        public TextView adNameView;
        private TextView adNameLabel;
        public Button downloadButton;
        public ImageView downloadStateView;
        public ImageView adDownloadStateView;
        public ImageView newTag;
        public ProgressPieView progressView;
        public Button previewButton;
        /**
         * Per-cell download state, set while binding and updated by the click path. The same
         * numbers are used in the material-state map: 0 and 4 for download, 1 for in progress, 5
         * for paused, 2 and 3 for done.
         */
        public int state = 0;

        // ad controls
        public FrameLayout adFrame;
        public RelativeLayout adContainer;
        public ImageView adImageCover;
        public TextView adTitleView;
        public TextView adPaperView;
        public Button adActionButton;
    }

    /**
     * Two ids are handled here. The download button starts the download flow through
     * handleDownloadClick, and the state icon applies a finished material when pageType is 1.
     * Other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download_material_item:
                // Saved in the field, not a local, because the handler posted from
                // handleDownloadClick reads it later.
                clickedHolder = (MaterialViewHolder) v.getTag();
                // Blocks a new download or re-download (state 0 or 4) of a quality-1 item unless
                // sharing or an ad has unlocked it or the app is pro. In that case the buy-pro
                // dialog is shown and nothing is downloaded.
                if (!AdUtils
                        .isShareUnlocked(context)
                        &&
                        !AdUtils.isAdUnlocked(context)
                        &&
                        clickedHolder.material.getQuality() == 1
                        &&
                        !VideoEditorApplication.isProVersion()
                        &&
                        (clickedHolder.state == 0 || clickedHolder.state == 4)
                        ) {
                    Logger.logInfoWithContext("cxs", context, "DOWNLOAD_THEME_CLICK_BUY_PRO");
                    buyProDialog = com.pribelio.starmagic.util.ProUpgradeDialogs.showBuyProDialog(context, clickedHolder.material.getDuration());
                    buyProDialog.show();
                    return;
                } else if (AdUtils
                        .isShareUnlocked(context)
                        &&
                        clickedHolder.material.getQuality() == 1
                        &&
                        !VideoEditorApplication.isProVersion()
                        ) {
                    Logger.logInfoWithContext("cxs", context,
                            "SHARE_SUCCESS_MAIN_AND_DOWNLOAD_PRO_MATERIAL");
                }
                // Tapping download clears a visible "new" badge. The store is updated before the
                // count is set to 0 on the in-memory item.
                if (clickedHolder.newTag.getVisibility() == View.VISIBLE) {
                    clickedHolder.newTag.setVisibility(View.GONE);
                    materialStore.updateMaterial(clickedHolder.material);
                    clickedHolder.material.setCount(0);
                }
                handleDownloadClick();
                break;
            // Here the tag is the "play"+id string set during binding, not a holder.
            case R.id.iv_download_state_material_item:
                if (pageType == 1) {
                    String str = (String) v.getTag();
                    Integer materialState = VideoEditorApplication.getInstance()
                            .getMaterialStateMap().get(str.substring(4));
                    // Missing, not-downloaded, downloading and paused states are ignored. Only
                    // states such as 2 or 3 lead to returning the material to the caller.
                    if (materialState == null || materialState == 0 || materialState == 1
                            || materialState == 5) {
                        break;
                    }
                    // Parses the digits after the "play" prefix. Because the map lookup above was
                    // non-null, the same key string was accepted there.
                    int userThemeId = Integer.parseInt(str.substring(4));
                    Intent intent = new Intent();
                    // Returns the id under "apply_new_material_id" with result code 11 and closes
                    // the hosting Activity, which requires context to be an Activity.
                    intent.putExtra("apply_new_material_id", userThemeId);
                    ((Activity) context).setResult(11, intent);
                    ((Activity) context).finish();
                }

                break;
            default:
                break;
        }
    }

    // 点击Holder下载素材文件
    private void handleDownloadClick() {
        // Acts on clickedHolder, which onClick set. A height value of 1 stops with the update-app
        // dialog before any state is checked. The branches below are chosen in order: a task in
        // state 6, then the holder states 0, 4, 1, 5, 2 and 3.
        if (clickedHolder.material.getHeight() == 1) {
            ProUpgradeDialogs
                    .showUpdateAppDialog(context);
            return;
        }
        // 判断状态，执行具体下载还是暂停下载逻辑
        if (VideoEditorApplication.getInstance().getTaskMap()
                .get(clickedHolder.material.getStatus() + "") != null) {
            Logger.logInfo("MaterialTextStyleListViewAdapter",
                    "VideoEditorApplication.getInstance().getTaskMap().get(holder1.item.getId()).state"
                            +
                            VideoEditorApplication.getInstance().getTaskMap()
                                    .get(clickedHolder.material.getStatus()
                                            + "").state);
        }
        // A task that exists with state 6 is restarted directly as long as the holder is not in
        // state 3. This comes first, so it wins even when the holder state is 0, as getView leaves
        // it for such tasks.
        if (VideoEditorApplication.getInstance().getTaskMap()
                .get(clickedHolder.material.getStatus() + "") != null &&
                VideoEditorApplication.getInstance().getTaskMap()
                        .get(clickedHolder.material.getStatus() + "").state == 6
                &&
                clickedHolder.state != 3) {
            Logger.logInfo("MaterialTextStyleListViewAdapter",
                    "holder1.item.getId()" + clickedHolder.material.getStatus());
            Logger.logInfo("MaterialTextStyleListViewAdapter",
                    "holder1.state" + clickedHolder.state);

            Logger.logInfo("MaterialTextStyleListViewAdapter", "state == 6");
            if (NetworkUtil.isNetworkAvailable(context)) {
                DownloadTask bean = VideoEditorApplication.getInstance().getTaskMap()
                        .get(clickedHolder.material.getStatus() + "");
                // Marks the item as downloading under the task's materialID before re-queuing, so
                // a rebind during the download shows progress.
                VideoEditorApplication.getInstance().getMaterialStateMap()
                        .put(bean.materialID, 1);
                DownloadUtils.addDownloadTask(bean, context);
                clickedHolder.state = 1;
                clickedHolder.downloadStateView.setVisibility(View.GONE);
                // 显示进度
                clickedHolder.progressView.setVisibility(View.VISIBLE);
                // The pie starts from the task's stored percentage instead of 0, as work was
                // already done.
                int progress = bean.getDownloadPercent();
                clickedHolder.progressView.setProgress(progress);

            } else {
                ToastHelperV2.showResIdWithDuration(
                        R.string.network_connect_error, -1, Toast.LENGTH_SHORT);
            }

            return;
        } else if (clickedHolder.state == 0) {
            // 未下载
            if (NetworkUtil.isNetworkAvailable(context)) {
                // Posts message 1 to handler, which calls downloadMaterial. The new thread only
                // sends the message; the handling runs on the handler's looper.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            Bundle data = new Bundle();
                            // A first download reports version code 0.
                            data.putInt("oldVerCode", 0);
                            msg.setData(data);
                            handler.sendMessage(msg);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                ToastHelperV2.showResIdWithDuration(
                        R.string.network_bad, -1, Toast.LENGTH_SHORT);
            }
            return;

        }
        // 重新开始
        else if (clickedHolder.state == 4) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                Logger.logInfo("MaterialTextStyleListViewAdapter",
                        "holder1.item.getId()" + clickedHolder.material.getStatus());

                // Reads the earlier version code from the download database, or uses 0 when no
                // record exists. downloadMaterial sends it as verCode.
                DownloadTask siteInfoBean = VideoEditorApplication
                        .getInstance().getDownloadManager().database
                        .getByMaterialId(clickedHolder.material.getStatus());
                final int oldVerCode;
                if (siteInfoBean != null) {
                    oldVerCode = siteInfoBean.materialVerCode;
                } else {
                    oldVerCode = 0;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            Bundle data = new Bundle();
                            data.putInt("oldVerCode", oldVerCode);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                ToastHelperV2.showResIdWithDuration(
                        R.string.network_bad, -1, Toast.LENGTH_SHORT);
            }
            return;
        }
        // 下载中点击暂停
        else if (clickedHolder.state == 1) {
            // Pause branch: the holder's icon changes at once, before pauseTask is called.
            Logger.logInfo("MaterialTextStyleListViewAdapter", "设置holder1.state = 5");
            Logger.logInfo("MaterialTextStyleListViewAdapter", "holder1.item.getId()" + clickedHolder.material.getStatus());
            clickedHolder.state = 5;
            clickedHolder.progressView.setVisibility(View.GONE);
            clickedHolder.downloadStateView.setVisibility(View.VISIBLE);
            clickedHolder.downloadStateView.setImageResource(R.drawable.ic_store_pause);

            DownloadTask siteInfoBean = VideoEditorApplication.getInstance().getTaskMap()
                    .get(clickedHolder.material.getStatus() + "");
            Logger.logInfo("MaterialTextStyleListViewAdapter", "siteInfoBean" + siteInfoBean);
            if (siteInfoBean != null) {
                Logger.logInfo("MaterialTextStyleListViewAdapter", "siteInfoBean.materialID " + siteInfoBean.materialID);
                Logger.logInfo("MaterialTextStyleListViewAdapter", "siteInfoBean.state " + siteInfoBean.state);
            }
            // siteInfoBean may be null here; it is passed to pauseTask as is.
            VideoEditorApplication.getInstance().getDownloadManager().pauseTask(siteInfoBean);
            // Stores state 5 so later binds and the state-icon click treat the item as paused.
            VideoEditorApplication.getInstance().getMaterialStateMap()
                    .put(clickedHolder.material.getStatus() + "", 5);
            return;
        }
        // 暂停状态下点击重新开始
        else if (clickedHolder.state == 5) {
            // 重新开始下载
            if (NetworkUtil.isNetworkAvailable(context)) {
                // Resume only happens when the task is still in the task map. Otherwise a tap with
                // network available changes nothing.
                if (VideoEditorApplication.getInstance().getTaskMap()
                        .get(clickedHolder.material.getStatus() + "") != null) {

                    clickedHolder.state = 1;
                    DownloadTask siteBean;
                    siteBean = VideoEditorApplication.getInstance()
                            .getTaskMap()
                            .get(clickedHolder.material.getStatus() + "");

                    clickedHolder.downloadStateView.setVisibility(View.GONE);

                    // 显示进度
                    clickedHolder.progressView.setVisibility(View.VISIBLE);
                    int progress = siteBean.getDownloadPercent();
                    clickedHolder.progressView.setProgress(progress);

                    // The map is set to 1 before re-queuing, matching the state-6 branch, so
                    // getView shows progress during the resumed download.
                    VideoEditorApplication.getInstance().getMaterialStateMap()
                            .put(clickedHolder.material.getStatus() + "", 1);

                    DownloadUtils.addDownloadTask(siteBean, context);

                }
            } else {
                ToastHelperV2.showResIdWithDuration(
                        R.string.network_connect_error, -1, Toast.LENGTH_SHORT);
            }
            return;
        }
        // 已完成
        else if (clickedHolder.state == 2) {
            // State 2 leaves everything as it is, and state 3 returns early, so tapping a finished
            // item starts no download.
            clickedHolder.state = 2;
        } else if (clickedHolder.state == 3) {
            return;
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the adapter, and the view updates below run there. Only message 1 is acted on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    Logger.logInfo("MaterialTextStyleListViewAdapter",
                            "msg.getData().getIntoldVerCode" + msg.getData().getInt("oldVerCode", 0));
                    Logger.logInfo("MaterialTextStyleListViewAdapter",
                            "holder1.state" + clickedHolder.state);
                    // Passes the holder's current state (0 or 4) and the version code from the
                    // message. A false result leaves the cell's controls as they were.
                    if (downloadMaterial(clickedHolder.material,
                            clickedHolder.material.getName(), clickedHolder.state,
                            msg.getData().getInt("oldVerCode", 0))) {
                        if (fromPushMessage) {
                            Logger.logInfoWithContext("cxs", context,
                                    "MATERIAL_DOWNLOAD_FROM_PUSH_MESSAGE");
                        }
                        // Once downloadMaterial reports the task was accepted, the cell switches
                        // to the progress pie at 0.
                        clickedHolder.state = 1;
                        clickedHolder.downloadStateView.setVisibility(View.GONE);
                        clickedHolder.progressView.setVisibility(View.VISIBLE);
                        clickedHolder.progressView.setProgress(0);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    // 下载
    private boolean downloadMaterial(MusicMaterial item, String musicName, int state,
            int oldVerCode) {
        // Builds the request from the language, osType 1, the item's getStatus() value as
        // materialId, the old version code and getType() as the new one. Example: old code 0, id
        // 123, type 4 gives
        // "...downloadMaterial.htm?lang=<language>&osType=1&materialId=123&verCode=0&newVerCode=4".
        String para = "lang=" + VideoEditorApplication.language +
                "&osType=1&materialId=" + item.getStatus() + "&verCode=" +
                oldVerCode + "&newVerCode=" + item.getType();
        String url = downloadUrl + para;

        // Items whose getDuration() is 5 are saved to the theme directory; all others go to the
        // material directory.
        String savePath = StoragePaths.getMaterialDir();

        if (item.getDuration() == 5) {
            savePath = StoragePaths.getThemeDir();
        }

        String materialID = item.getStatus() + "";
        String materialName = item.getName();
        String materialType = item.getGenre();
        int category_id = item.getStatus();
        int is_preset = item.getDuration();
        int materialVerCode = item.getType();
        int like_count = item.getLikeCount();
        double price = item.getPrice();
        String cover = item.getArtist();
        String type_name = item.getAlbum();
        String materialPreviewDownloadUrl = item.getUrl();
        int is_new = item.getCount();
        String materialPath = item.getFileName();
        int used_count = item.getPlayCount();
        // Tags are stored as JSON text. Blank JSON aborts with a "try again" toast and returns
        // false, so no task is created.
        Gson gson = new Gson();
        String tags = gson.toJson(item.getTags());
        Logger.logInfo("MaterialTextStyleListViewAdapter", "itemList为" + tags);
        if (tags == null || tags.trim().length() <= 0) {
            ToastHelperV2.showResIdWithDuration(
                    R.string.download_fail_try_again, -1, Toast.LENGTH_SHORT);
            return false;
        }
        // Record passed to DownloadUtils. The state given by the caller is stored with it, and a
        // state of 4 adds the "supdate" marker that the other states leave empty.
        DownloadTask materialDownloadRecord = new DownloadTask(0, "", url,
                savePath,
                materialID, 0, materialName, materialType, category_id + "", item.music_id,
                is_preset, oldVerCode, materialVerCode, price, cover,
                type_name, materialPreviewDownloadUrl, is_new,
                materialPath, used_count, tags, like_count, state, 1, null, null, null,
                state == 4 ? "supdate" : "");
        // Success depends only on the second entry of the returned array. The value "0" means the
        // task was accepted, and anything else, null included, returns false.
        String[] info = DownloadUtils.checkDownloadState(materialDownloadRecord, context);

        if (info[1] != null && info[1].equals("0")) {
            return true;
        }
        return false;
    }

    public void bindAdView(View convertView, ImageView adCover, TextView adNameLabelFresco,
            TextView adNameViewFresco) {
    }
}
