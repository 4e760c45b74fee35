/*
 * Backs a three-column grid of GIF results, where each cell shows a preview image and an icon or
 * progress pie that reflects a per-title download state. getView combines two title-keyed maps
 * (the adapter's stateMap and the application-wide material state map) into one state code. It
 * stores that code, the item and the position in a ViewHolder tagged onto the clickable views.
 * onClick reads the holder back into clickedHolder, and onDownloadClicked branches on the holder
 * state and the application task map to resume, pause or start a download. A start goes through a
 * background thread that posts to handler, which checks the item with isMaterialValid and then
 * switches the cell to its progress view.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.util.Hashtable;

import org.xvideo.videoeditor.database.ConfigServer;

/**
 * 素材列表适配器
 */
public class MaterialGiphyAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private Context context;
    private com.pribelio.starmagic.model.GiphyResult page;

    private DisplayImageOptions placeholderOptions;
    private int pickMode = 0;

    private String downloadUrl;
    private Boolean fromPushMessage = false;
    /**
     * Keyed by item title. setData may replace this with the caller's table by reference, so later
     * changes the caller makes to that table show up on the next bind.
     */
    private Hashtable<String, com.pribelio.starmagic.model.DownloadTask> stateMap = new Hashtable<String, com.pribelio.starmagic.model.DownloadTask>();
    private final com.pribelio.starmagic.download.MaterialDownloadStore taskStore;
    /**
     * Holder of the most recently clicked cell. The handler reads it when the message is handled,
     * not when it is posted, so the handler acts on whichever holder was clicked last.
     */
    private ViewHolder clickedHolder;
    private SuperHeaderGridview gridView;

    /**
     * The inflater falls back in order: the given inflater, then one from the context, then one
     * from the application instance. The context is later cast to Activity in onClick, so picking
     * only works when an Activity is passed.
     */
    public MaterialGiphyAdapter(LayoutInflater inflater, Context context, int pickMode, SuperHeaderGridview mGridView, Boolean fromPushMessage,
                                com.pribelio.starmagic.download.MaterialDownloadStore taskStore) {
        this.context = context;
        this.pickMode = pickMode;
        this.gridView = mGridView;
        if (inflater != null) {
            this.inflater = inflater;
        } else {
            if (context != null) {
                this.inflater = LayoutInflater.from(context);
            } else {
                this.inflater = LayoutInflater.from(VideoEditorApplication.getInstance());
            }
        }

        placeholderOptions = com.pribelio.starmagic.util.ImageOptionsFactory.createOptions(R.drawable.ic_load_bg,
                true, true, true);

        downloadUrl = ConfigServer.getZoneUrl() + "/themeClient/downloadMaterial.htm?";
        this.fromPushMessage = fromPushMessage;
        this.taskStore = taskStore;
    }

    /**
     * A null or empty page is ignored, so the grid keeps the previous page. A null initStateMap
     * keeps the current map. Passing notifyChange false lets the caller set data without
     * redrawing.
     */
    public void setData(com.pribelio.starmagic.model.GiphyResult newPage, Hashtable<String, com.pribelio.starmagic.model.DownloadTask> initStateMap, boolean notifyChange) {
        if (newPage != null && newPage.getData().size() > 0) {
            page = newPage;
            if (initStateMap != null) {
                stateMap = initStateMap;
            }
            if (notifyChange) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns zero until setData has accepted a non-empty page, so getItem and getView, which
     * assume page is set, are not reached before that.
     */
    public int getCount() {
        int c = page != null  ? page.getData().size() : 0;
        return c;
    }

    @Override
    public Object getItem(int arg0) {
        return page.getData().get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Views are recycled, so position, item and state are rewritten on every bind. state starts as
     * the code chosen in getView and is then advanced by click handling (for example 0 to 1, or 1
     * to 5).
     */
    public class ViewHolder {
        public ImageView coverImage;
        public Button downloadButton;
        public ImageView stateIcon;
        public ProgressPieView progressView;
        public int position;
        public com.pribelio.starmagic.model.GiphyItem item;
        private LinearLayout itemLayout;
        private RelativeLayout containerLayout;
        public int state = 0;
    }

    public View getView(final int position, View arg1, ViewGroup arg2) {
        final com.pribelio.starmagic.model.GiphyItem item = (com.pribelio.starmagic.model.GiphyItem) getItem(position);
        ViewHolder holder = null;

        if (arg1 == null) {
            holder = new ViewHolder();
            arg1 = inflater.inflate(R.layout.material_giphy_listview_item, arg2, false);
            holder.itemLayout = (LinearLayout) arg1
                    .findViewById(R.id.ll_material_theme_fx_sticker_item);
            holder.containerLayout = (RelativeLayout) arg1
                    .findViewById(R.id.rl_material_material_item);
            holder.coverImage = (ImageView) arg1
                    .findViewById(R.id.iv_cover_material_item);
            holder.downloadButton = (Button) arg1
                    .findViewById(R.id.btn_download_material_item);
            // The adapter itself is the click listener for every cell. The cell is identified
            // through the holder tag rather than a per-cell listener.
            holder.downloadButton.setOnClickListener(this);
            holder.stateIcon = (ImageView) arg1
                    .findViewById(R.id.iv_download_state_material_item);
            holder.stateIcon.setOnClickListener(this);
            holder.progressView = (ProgressPieView) arg1
                    .findViewById(R.id.progressPieView_material_item);
            holder.progressView.setShowImage(false);
            // A square cell width is computed in integer pixels. For example, with a 1080-pixel
            // screen width and dpToPx returning 90, (1080 - 90) / 3 = 330, so each cell is 330 by
            // 330.
            int itemWidth = (VideoEditorApplication.getScreenWidth(context, true) - DisplayUtil.dpToPx(context, 30.0f)) / 3;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    itemWidth, itemWidth);

            holder.itemLayout.setLayoutParams(params);

            arg1.setTag(holder);
        } else {
            holder = (ViewHolder) arg1.getTag();
        }
        if (item != null) {
            com.pribelio.starmagic.tool.Logger.logDebug("MaterialGiphyAdapter", item.getMedia().getUrls().getPreview());
            VideoEditorApplication.getInstance().displayImage(item.getMedia().getUrls().getPreview(), holder.coverImage, placeholderOptions);
            // Reset first so a recycled holder never carries a previous item's state into this
            // bind.
            holder.state = 0;
            int state = 0;
            // The "" + concatenation turns a null title into the key "null", which Hashtable
            // accepts. A plain null key would throw.
            if (stateMap.get("" + item.getTitle()) != null) {
                state = stateMap.get(item.getTitle()).state;
            }

            // Any entry for this title in the application-wide map turns an unknown local state 0
            // into 7, so the cell shows the progress pie. A non-zero local state wins. For
            // example, if the local map has no entry and the global map has one, the state becomes
            // 7.
            if (VideoEditorApplication.getInstance().getMaterialStateMap().get("" + item.getTitle()) != null) {
                Logger.logDebug("MaterialGiphyAdapter", "getMaterialMap==" + state + "==" + position);
                if (state == 0) {
                    state = 7;
                }
                Logger.logDebug("MaterialGiphyAdapter", "getMaterialMap" + state);
            }

            // Codes 2, 4, 5, 6 and any other value not listed fall to default and are drawn like 0
            // with holder.state 0. Case 7 sets no holder.state, leaving the 0 from the reset
            // above, so a click on such a cell is handled as not downloaded.
            switch (state) {
                case 0: // 未下载
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon
                            .setImageResource(R.drawable.ic_store_download);
                    holder.progressView.setVisibility(View.GONE);
                    holder.state = 0;
                    break;

                case 1: // 下载中
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.stateIcon
                            .setImageResource(R.drawable.ic_store_pause);
                    holder.state = 1;
                    break;

                case 3: // 下载完毕
                    holder.state = 3;
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    //下载完成状态下才有添加按钮
                    if (pickMode == 0) {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_finish);
                    } else {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    }
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    break;

                case 7: // 临时状态
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.VISIBLE);

                    Logger.logDebug("MaterialGiphyAdapter", "777==" + position);
                    break;

                default:

                    Logger.logDebug("MaterialGiphyAdapter", "default==" + position);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon
                            .setImageResource(R.drawable.ic_store_download);
                    holder.progressView.setVisibility(View.GONE);
                    holder.state = 0;
                    break;
            }
            holder.item = item;
            holder.position = position;
            // The holder is tagged onto the clickable views so onClick can recover the item and
            // position. The progress view instead gets a string tag built from the title.
            holder.coverImage.setTag(holder);
            holder.downloadButton.setTag(holder);
            holder.stateIcon.setTag(holder);
            holder.progressView.setTag("process" + item.getTitle());
        }
        return arg1;
    }

    @Override
    public void onClick(View v) {
        // Both views were tagged with their ViewHolder in getView, so v.getTag() is always a
        // ViewHolder here.
        switch (v.getId()) {
            case R.id.btn_download_material_item:
                this.clickedHolder = (ViewHolder) v.getTag();
                onDownloadClicked();
                break;
            case R.id.iv_download_state_material_item:
                this.clickedHolder = (ViewHolder) v.getTag();
                if (pickMode == 1) {
                    Intent intent = new Intent();
                    // The returned path is the GIF directory plus title plus ".gif". The result is
                    // set before finish so the calling Activity receives it.
                    intent.putExtra("gif_path", com.pribelio.starmagic.filter.StoragePaths.getGiphyDir() + clickedHolder.item.getTitle() + ".gif");
                    ((Activity) context).setResult(Activity.RESULT_OK, intent);
                    ((Activity) context).finish();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Branch order matters. A task in the application task map with state 6 is resumed first,
     * unless the cell shows finished (3). Otherwise the holder state decides: 0 starts, 4
     * re-downloads with the stored version code, 1 pauses, 5 resumes. States 2 and 3 do nothing.
     */
    private void onDownloadClicked() {
        if(VideoEditorApplication.getInstance().getTaskMap().get("" + clickedHolder.item.getTitle()) != null) {
            Logger.logInfo("MaterialGiphyAdapter", "VideoEditorApplication.getInstance().getTaskMap().get(holder1.item.getId()).state" + VideoEditorApplication.getInstance().getTaskMap().get("" + clickedHolder.item.getTitle()).state);
        }
        // 曾经暂停的任务
        if (VideoEditorApplication.getInstance().getTaskMap().get("" + clickedHolder.item.getTitle()) != null &&
                VideoEditorApplication.getInstance().getTaskMap().get("" + clickedHolder.item.getTitle()).state
                        == 6 && clickedHolder.state != 3) {
            Logger.logInfo("MaterialGiphyAdapter", "holder1.item.getId()" + clickedHolder.item.getTitle());
            Logger.logInfo("MaterialGiphyAdapter", "holder1.state" + clickedHolder.state);
            Logger.logInfo("MaterialGiphyAdapter", "state == 6");
            // 网络正常
            if (NetworkUtil.isNetworkAvailable(context)) {
                com.pribelio.starmagic.model.DownloadTask siteInfoBean = VideoEditorApplication.getInstance()
                        .getTaskMap().get("" + clickedHolder.item.getTitle());
                // The global map is marked as downloading (1) under the task's materialGiphyId
                // before re-queuing. The pie then resumes from the task's saved percentage instead
                // of zero.
                VideoEditorApplication.getInstance().getMaterialStateMap().put(siteInfoBean.materialGiphyId, 1);
                com.pribelio.starmagic.materialdownload.DownloadUtils.addDownloadTask(siteInfoBean,
                        context);
                clickedHolder.state = 1;
                clickedHolder.stateIcon.setVisibility(View.GONE);
                clickedHolder.progressView.setVisibility(View.VISIBLE);
                clickedHolder.progressView.setProgress(siteInfoBean
                        .getDownloadPercent());
            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_connect_error,
                        -1, 0);
            }
        }
        // 未下载
        else if (clickedHolder.state == 0) {
            // 网络正常
            if (NetworkUtil.isNetworkAvailable(context)) {
                // The thread only posts a message with oldVerCode 0. The validity check and the
                // view changes run in handler on the Handler's looper thread, where views may be
                // touched.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Message msg = Message.obtain();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putInt("oldVerCode", 0);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
            }
        }
        // 需要从更新
        else if (clickedHolder.state == 4) {
            // 网络正常
            if (NetworkUtil.isNetworkAvailable(context)) {
                Logger.logInfo("MaterialGiphyAdapter", "holder1.item.getId()" + clickedHolder.item.getTitle());
                com.pribelio.starmagic.model.DownloadTask siteInfoBean = VideoEditorApplication.getInstance()
                        .getDownloadManager().database.getByGiphyId(clickedHolder.item.getTitle());
                // Falls back to version 0 when no stored record exists for this title, which is
                // the same value the not-downloaded branch sends.
                final int verCode = siteInfoBean != null ? siteInfoBean.materialVerCode : 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Message msg = Message.obtain();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putInt("oldVerCode", verCode);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
            }
        }
        // 下载中
        else if (clickedHolder.state == 1) {
            Logger.logInfo("MaterialGiphyAdapter", "设置holder1.state = 5");
            Logger.logInfo("MaterialGiphyAdapter", "holder1.item.getId()" + clickedHolder.item.getTitle());
            // Pausing switches the cell to the pause icon and records 5 both in the holder and in
            // the global map. A later click therefore takes the resume branch and a rebind keeps
            // the global entry.
            clickedHolder.state = 5;
            clickedHolder.progressView.setVisibility(View.GONE);
            clickedHolder.stateIcon.setVisibility(View.VISIBLE);
            clickedHolder.stateIcon.setImageResource(R.drawable.ic_store_pause);
            com.pribelio.starmagic.model.DownloadTask siteInfoBean = VideoEditorApplication.getInstance()
                    .getTaskMap().get("" + clickedHolder.item.getTitle());
            if(siteInfoBean != null) {
                Logger.logInfo("MaterialGiphyAdapter", "siteInfoBean.materialGiphyId " + siteInfoBean.materialGiphyId);
                Logger.logInfo("MaterialGiphyAdapter", "siteInfoBean.state " + siteInfoBean.state);

            }
            VideoEditorApplication.getInstance().getDownloadManager().pauseTask(siteInfoBean);
            VideoEditorApplication.getInstance().getMaterialStateMap().put(clickedHolder.item.getTitle(), 5);
        }
        // 暂停
        else if (clickedHolder.state == 5) {
            // 网络正常
            if (NetworkUtil.isNetworkAvailable(context)) {
                // Resuming needs the task in the application task map. Without it, nothing changes
                // even when the network is up.
                if(VideoEditorApplication.getInstance().getTaskMap().get(""+clickedHolder.item.getTitle()) != null) {
                    clickedHolder.state = 1;
                    com.pribelio.starmagic.model.DownloadTask siteInfoBean = VideoEditorApplication.getInstance()
                            .getTaskMap().get("" + clickedHolder.item.getTitle());
                    clickedHolder.stateIcon.setVisibility(View.GONE);
                    clickedHolder.progressView.setVisibility(View.VISIBLE);
                    clickedHolder.progressView.setProgress(siteInfoBean
                            .getDownloadPercent());
                    VideoEditorApplication.getInstance().getMaterialStateMap()
                            .put("" + clickedHolder.item.getTitle(), 1);
                    com.pribelio.starmagic.materialdownload.DownloadUtils.addDownloadTask(siteInfoBean, context);
                }
            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_connect_error,
                        -1, 0);
            }
        }
        else if (clickedHolder.state == 2) {
            clickedHolder.state = 2;
        }
        // 完成
        else if (clickedHolder.state == 3) {
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the adapter. In this handler, oldVerCode is only logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Logger.logInfo("MaterialGiphyAdapter", "msg.getData().getIntoldVerCode" + msg.getData().getInt("oldVerCode", 0));
                    Logger.logInfo("MaterialGiphyAdapter", "holder1.state" + clickedHolder.state);
                    // The cell switches to downloading with an empty pie only when isMaterialValid
                    // returns true. Otherwise the holder and views are left as they were.
                    boolean valid = isMaterialValid(clickedHolder.item);
                    if(valid) {
                        if (fromPushMessage) {
                            Logger.logInfoWithContext("cxs", context, "MATERIAL_DOWNLOAD_FROM_PUSH_MESSAGE");
                        }
                        clickedHolder.state = 1;
                        clickedHolder.stateIcon.setVisibility(View.GONE);
                        clickedHolder.progressView.setVisibility(View.VISIBLE);
                        clickedHolder.progressView.setProgress(0);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * First deletes a stored record for this title that has no music path, so such a record does
     * not count as an existing download. It then builds a DownloadTask from the original URL, the
     * GIF directory and the title, and asks checkDownloadState about it. Integer.parseInt throws
     * NumberFormatException when the size is null or not a decimal integer.
     */
    private boolean isMaterialValid(com.pribelio.starmagic.model.GiphyItem item) {
        if (!TextUtils.isEmpty(item.getTitle())) {
            com.pribelio.starmagic.model.DownloadTask task = VideoEditorApplication.getInstance().getDownloadManager().database.getByGiphyId(item.getTitle());
            if (task != null && TextUtils.isEmpty(task.getMusicPath())) {
                VideoEditorApplication.getInstance().getDownloadManager().database.deleteByGiphyId(item.getTitle());
            }
        }

        String downloadUrl = item.getMedia().getOriginal().getUrl();
        String saveDir = com.pribelio.starmagic.filter.StoragePaths.getGiphyDir();
        String fileName = item.getTitle() + "";
        String previewRUl = item.getMedia().getUrls().getPreview();
        String previewName = item.getTitle() ;
        String path = item.getTitle();
        String id = item.getTitle();
        String size = item.getMedia().getOriginal().getSize();
        com.pribelio.starmagic.model.DownloadTask siteInfoBean = new com.pribelio.starmagic.model.DownloadTask(1,
                id, downloadUrl, saveDir, id, 0, path, previewRUl,
                previewName, 0, 12, 0, 0, 0.0, "", "", "", 0, "", 0, "", Integer.parseInt(size), 0, 0, null, null, null);

        String[] state = com.pribelio.starmagic.materialdownload.DownloadUtils.checkDownloadState(siteInfoBean, context);
        // Valid only when the second element is exactly "0". The null check keeps a missing
        // element from throwing.
        return state[1]!= null && state[1].equals("0");
    }

}
