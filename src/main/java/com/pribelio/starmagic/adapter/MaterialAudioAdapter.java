/*
 * Backs a list of downloadable music materials, where each row shows a name, a pro or new badge, a
 * download control and a tap-to-preview player. getView reads each material's download code from
 * the application-wide state map, keyed by getStatus() as a string, and from the per-id
 * DownloadTask map, and turns that code into a row appearance. A download-button tap goes through
 * onClick, which records the row in currentHolder. New downloads and update downloads are posted
 * from a worker thread to downloadHandler, which calls downloadMaterial to build and submit a
 * DownloadTask. A row tap stops the preview of the previously tapped position and starts a new
 * AudioPlayTask, and playTasks keeps each material's task so recycled rows can rebind to it.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.audio.AudioPlayTask;
import com.pribelio.starmagic.download.LocalMaterialStore;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadUtils;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.view.ProgressPieView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.xvideo.videoeditor.database.ConfigServer;

public class MaterialAudioAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Store used to persist a material once its new badge is cleared by a preview tap or a
     * download tap.
     */
    private LocalMaterialStore materialStore;
    /**
     * Receives stateIcon taps, but only when mode is not 0.
     */
    private OnMaterialActionListener itemListener;
    private ArrayList<MusicMaterial> materialList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Zone URL plus the download endpoint ending in '?'; every query built from it appends
     * parameters that start with '&'.
     */
    private String downloadBaseUrl;
    // 点击项的位置
    private int selectedPosition = -1;
    /**
     * Holder of the last tapped download button. onClick sets it, and the worker threads and
     * downloadHandler read it later, so a second tap before the message is handled makes the
     * handler act on the newer row.
     */
    private ViewHolder currentHolder;
    /**
     * In mode 0, downloaded rows show the finished icon and stateIcon taps are ignored; any other
     * value shows the add icon and forwards taps to itemListener.
     */
    private int mode;
    private Dialog dialog;
    /**
     * One AudioPlayTask per material, replaced on each row tap; getView looks tasks up here to
     * bind a running task to whichever recycled views now show its material.
     */
    private Map<MusicMaterial, AudioPlayTask> playTasks;
    /**
     * Only adds an analytics event when a download actually starts.
     */
    private Boolean fromPushMessage=false;
    /**
     * Cached views of one row plus that row's download state, material and position. The same
     * holder object is the download button's tag, which is how onClick finds its row.
     */
    public class ViewHolder {
        public FrameLayout itemLayout;
        public ImageView icon;
        public TextView nameView;
        public Button downloadButton;
        public ImageView stateIcon;
        public ImageView playIcon;
        public ImageView newTag;
        public ProgressPieView progressView;
        /**
         * Mirrors the shared state code: 0 not downloaded, 1 downloading, 2 and 3 shown as
         * downloaded, 4 download again with the stored version code, 5 paused.
         */
        public int state = 0;
        public MusicMaterial material;
        public String iconUrl;
        /**
         * Written by the onClick worker threads; downloadMaterial builds its own URL from the same
         * parameters.
         */
        public String downloadUrl;
        public FrameLayout adLayout;
        public RelativeLayout adContainer;
        public ImageView adCover;
        public TextView adName;
        public TextView adPaper;
        public Button adAction;
        public int position;
    }

    /**
     * 开始下载handler
     */
    private Handler downloadHandler = new Handler() {
        // The no-arg Handler binds to the looper of the thread that built the adapter, so
        // downloadMaterial and the view changes run there rather than on the worker thread. Only
        // what == 1 is handled, using currentHolder as it is at handling time and the bundle's
        // "oldVerCode", which defaults to 0.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Logger.logError("MaterialAudioAdapterNew", "msg.getData().getIntoldVerCode" + msg.getData().getInt("oldVerCode", 0));
                    Logger.logError("MaterialAudioAdapterNew", "holder1.state" + currentHolder.state);
                    boolean boolFlag = downloadMaterial(currentHolder.material, currentHolder.material.getName(), currentHolder.state, msg.getData().getInt("oldVerCode", 0));
                    // Only when checkDownloadState reports "0" does the row switch to state 1 with
                    // an empty progress pie; otherwise the row keeps its old state.
                    if (boolFlag) {
                        //点推送消息下载
                        if(fromPushMessage){
                            Logger.logInfoWithContext("cxs",context,"MATERIAL_DOWNLOAD_FROM_PUSH_MESSAGE");
                        }
                        currentHolder.state = 1;
                        currentHolder.stateIcon.setVisibility(View.GONE);
                        currentHolder.progressView.setVisibility(View.VISIBLE);
                        currentHolder.progressView.setProgress(0); // 进度
                    }
                    break;
            }
        }

    };

    /**
     * Stops the preview task of the last tapped row, if there is one. selectedPosition stays -1
     * until a row is tapped, and the range check guards against a list shrunk by clearList since
     * then. The task is looked up by material, so it is the task stored for whatever material now
     * sits at that position.
     */
    public void stopPlaying() {
        if (selectedPosition < 0) {
            return; // 如果点击的项不存在（如在更新列表时），同样不处理
        }
        if (selectedPosition >= 0 && selectedPosition < getCount()) { // 确保点击的项在有效范围内
            MusicMaterial md = getMaterial(selectedPosition);
            AudioPlayTask task = playTasks.get(md);
            if (task != null) task.stop();
        }
    }

    /**
     * Callback for stateIcon taps when mode is not 0; the tapped view is disabled while the
     * listener runs.
     */
    public interface OnMaterialActionListener {
        void onMaterialAction(MaterialAudioAdapter adapter, MusicMaterial material);
    }

    /**
     * Starts with an empty list and no play tasks; rows arrive through appendList or setList2.
     */
    public MaterialAudioAdapter(Context context,Boolean fromPushMessage, int mode, LocalMaterialStore materialStore, OnMaterialActionListener listener) {
        this.context = context;
        this.mode = mode;
        this.materialStore = materialStore;
        this.itemListener = listener;
        this.inflater = LayoutInflater.from(context);
        this.materialList = new ArrayList<MusicMaterial>();
        this.downloadBaseUrl = ConfigServer.getZoneUrl() + "/soundClient/downloadMaterial.htm?";
        this.fromPushMessage=fromPushMessage;
        playTasks = new HashMap<>();
    }

    /**
     * Appends only a non-null, non-empty list. notifyDataSetChanged runs only when isunblock is
     * true, so a caller passing false must refresh the view itself.
     */
    public void appendList(ArrayList<MusicMaterial> list, boolean isunblock) {
        if (list != null && list.size() > 0) {
            this.materialList.addAll(list);
            Logger.logError("MaterialAudioAdapterNew", "setList() materialLst.size()" + materialList.size());
            if (isunblock) {
                notifyDataSetChanged();
            }
        }
    }
    /**
     * 设置列表数据
     */
    public void setList2(ArrayList<MusicMaterial> list) {
        // Null input is ignored. A null list field takes the given list object itself, otherwise
        // its items are appended; both paths refresh the view.
        if (list == null) {
            return;
        }
        if (this.materialList == null) {
            this.materialList = list;
            notifyDataSetChanged();
        } else {
            this.materialList.addAll(list);
            Logger.logError("MaterialAudioAdapterNew", "setList() materialLst.size()" + materialList.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list without notifyDataSetChanged, and selectedPosition keeps its value, which
     * is why stopPlaying checks its range.
     */
    public void clearList(){
        materialList.clear();
    }

    @Override
    public int getCount() {
        return this.materialList != null ? this.materialList.size() : 0;
    }
    public MusicMaterial getMaterial(int position) {
        return this.materialList.get(position);
    }
    @Override
    public Object getItem(int position) {
        return getMaterial(position);
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the slot, not the material.
        return position;
    }

    /**
     * Inflates or reuses a row, then sets the ad and material layouts, the badge and the download
     * controls from the shared state maps. Click listeners are installed afresh on each call
     * because the captured material and position change when a view is recycled.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MusicMaterial material = getMaterial(position);
        final ViewHolder holder;
        //第一次加载进来的时候为空的
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.material_listview_audio, parent, false);
            //material Item
            holder.itemLayout = (FrameLayout) convertView.findViewById(R.id.fl_material_material_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_sound_icon);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.iv_sound_play_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name_material_item);
            holder.downloadButton = (Button) convertView.findViewById(R.id.btn_download_material_item);
            // This listener survives recycling, so every download-button click reaches this
            // adapter's onClick with the holder as the view's tag.
            holder.downloadButton.setOnClickListener(this);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_download_state_material_item);
            // Replaced by the anonymous listener installed later in every getView call, so this
            // adapter's onClick never receives stateIcon clicks.
            holder.stateIcon.setOnClickListener(this);
            holder.newTag = (ImageView) convertView.findViewById(R.id.iv_new_material_item);
            holder.progressView = (ProgressPieView) convertView.findViewById(R.id.progressPieView_material_item);
            holder.progressView.setShowImage(false);
            //ad Item
            holder.adLayout = (FrameLayout) convertView.findViewById(R.id.fl_ad_material_item);
            holder.adContainer = (RelativeLayout) convertView.findViewById(R.id.rl_ad);
            holder.adCover = (ImageView) convertView.findViewById(R.id.iv_ad_cover_material_item);
            holder.adName = (TextView) convertView.findViewById(R.id.tv_ad_name_material_item);
            holder.adPaper = (TextView) convertView.findViewById(R.id.tv_ad_paper_material_item);
            holder.adAction = (Button) convertView.findViewById(R.id.btn_ad_action_material_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (material != null) {
            // Sort order 1 marks an ad row: the material layout is hidden and adLayout's
            // visibility is left as it was. Any other value shows the material layout and hides
            // the ad layout.
            if (material.getSortOrder() == 1) {//广告内容
                holder.itemLayout.setVisibility(View.GONE);
            } else {
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.adLayout.setVisibility(View.GONE);
            }

            String nameStr = material.getName();
            holder.nameView.setText(nameStr);
            String iconUrl = material.getGenre();
            holder.iconUrl = iconUrl;

            // The pro badge wins over the new badge: quality 1 shows the pro image even when count
            // is 1.
            if (material.getQuality() == 1) {
                holder.newTag.setImageResource(R.drawable.bg_store_pro);
                holder.newTag.setVisibility(View.VISIBLE);
            } else if (material.getCount() == 1) {
                holder.newTag.setImageResource(R.drawable.bg_store_newtip);
                holder.newTag.setVisibility(View.VISIBLE);
            } else {
                holder.newTag.setVisibility(View.GONE);
            }

            // The code is looked up under getStatus() as a string, and a missing entry counts as
            // 0.
            holder.state = 0;
            int j = 0;
            // 下载状态: 0 未下载, 1 下载中
            if (VideoEditorApplication.getInstance().getMaterialStateMap().get(material.getStatus() + "") != null) {
                j = VideoEditorApplication.getInstance().getMaterialStateMap().get(material.getStatus() + "");
                Logger.logError("MaterialAudioAdapterNew", "not null   getMaterial_name" + material.getName() + ";   material_id" + material.getStatus() + ";  i" + j);
            } else {
                j = 0;
                Logger.logError("MaterialAudioAdapterNew", "null   getMaterial_name" + material.getName() + ";   material_id" + material.getStatus() + ";  i" + j);
            }
            switch (j) {
                case 0: //未开始下载
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(R.drawable.ic_store_download);
                    holder.progressView.setVisibility(View.GONE);
                    holder.state = 0;
                    break;
                case 1: //下载中
                    if (VideoEditorApplication.getInstance().downloadMap.get(material.getStatus() + "") != null) {
                        // A download-map entry in state 6 shows the paused icon but leaves
                        // holder.state at the 0 set above. onClick checks the map entry for 6
                        // before it looks at the row state, so a tap resumes that task instead of
                        // starting a fresh download.
                        if (VideoEditorApplication.getInstance().downloadMap.get(material.getStatus() + "").state == 6) {
                            Logger.logError("MaterialAudioAdapterNew", "taskList state=6");
                            holder.downloadButton.setVisibility(View.VISIBLE);
                            holder.stateIcon.setVisibility(View.VISIBLE);
                            holder.progressView.setVisibility(View.GONE);
                            holder.stateIcon.setImageResource(R.drawable.ic_store_pause);
                            break;
                        }
                    }
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.state = 1;
                    holder.progressView.setVisibility(View.VISIBLE);
                    // With no task, or a fileSize of 0, the pie shows 0, which also keeps the
                    // division below from dividing by zero.
                    DownloadTask task = VideoEditorApplication.getInstance().downloadMap.get(material.getStatus() + "");
                    if (task == null || task.fileSize == 0) {
                        holder.progressView.setProgress(0); // 进度
                    } else {
                        // Bytes already in the target file take precedence; the task's own
                        // downloadLength is used only when that file does not exist.
                        File taskTemp = new File(task.sFilePath + File.separator + task.sFileName);
                        long ismFileProgress = 0;
                        if (taskTemp.exists()) {
                            ismFileProgress = taskTemp.length();
                        } else {
                            ismFileProgress = task.downloadLength;
                        }
                        // The percent is truncated to a whole number. For 512 of 1000 bytes: 0.512
                        // × 1000 = 512.0, floored and cast to 512, then integer division by 10
                        // gives 51. A complete file gives 100.
                        int i = (int) Math.floor(ismFileProgress / (float) (task.fileSize) * 1000) / 10;
                        holder.progressView.setProgress(i); // 进度
                    }
                    break;
                case 2: //下载完成
                    holder.state = 2;
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    holder.progressView.setVisibility(View.GONE);
                    // Mode 0 overrides the add icon just set with the finished icon.
                    if (mode == 0) {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_finish);
                    } else {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    }
                    break;
                case 3:
                    holder.state = 3;
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    if (mode == 0) {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_finish);
                    } else {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    }
                    break;
                case 4:
                    holder.state = 4;
                    holder.progressView.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(R.drawable.ic_store_download);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    break;
                // Paused rows show the pause icon with the button visible, so the next tap reaches
                // the state 5 resume branch of onClick.
                case 5:
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(R.drawable.ic_store_pause);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.state = 5;
                    holder.progressView.setVisibility(View.GONE);
                    break;
                // Any unknown code is drawn like state 3, and holder.state becomes 3, so a
                // download tap on it only clears its badge.
                default:
                    holder.progressView.setVisibility(View.GONE);
                    holder.state = 3;
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    if (mode == 0) {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_finish);
                    } else {
                        holder.stateIcon.setImageResource(R.drawable.ic_store_add);
                    }
                    break;
            }
            // The holder is re-tagged on both the button and the row so that onClick and later
            // getView calls see the current material and position. The string tags on the other
            // views carry the material id.
            holder.material = material;
            holder.position = position;
            holder.downloadButton.setTag(holder);
            holder.stateIcon.setTag("play" + material.getStatus());
            holder.newTag.setTag("new_material" + material.getStatus());
            holder.progressView.setTag("process" + material.getStatus());
            convertView.setTag(holder);
        }
        // Installed on every bind so the captured material matches the row. In mode 0 taps are
        // ignored; otherwise the view is disabled around the listener call, which blocks repeat
        // taps only while that call runs.
        holder.stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 0) {
                    v.setEnabled(false);
                    if (itemListener != null) {
                        itemListener.onMaterialAction(MaterialAudioAdapter.this, material);
                    }
                    v.setEnabled(true);
                }
            }
        });
        // The play icon starts hidden. A task already stored for this material is attached to the
        // recycled views, and the task itself (or null) becomes the play icon's tag.
        holder.playIcon.setVisibility(View.GONE);
        AudioPlayTask task = playTasks.get(material);
        holder.playIcon.setTag(task);
        if (task != null) task.bindViews(holder.playIcon, holder.icon);
        // Final copies captured by the row click listener below.
        ImageView playIconRef=holder.playIcon;
        ImageView iconRef=holder.icon;
        ImageView newTagRef=holder.newTag;
        View itemViewRef=convertView;
        // Stops the previous preview, records this position and starts a new AudioPlayTask on the
        // serial executor, so previews run one after another. The new task replaces any earlier
        // task for the same material in playTasks.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfoWithContext("cxs",context,"CLICK_AUDIO_PLAY");
                stopPlaying();
                selectedPosition = position;
                // The row view is disabled here and is not re-enabled anywhere in this adapter.
                v.setEnabled(false);
                AudioPlayTask task = new AudioPlayTask(context, material,itemViewRef, playIconRef, iconRef);
                playTasks.put(material, task);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
                //点击播放试听，认为已查看
                if (newTagRef.getVisibility() == View.VISIBLE) {
                    // The material is persisted through the store and its count is reset to 0, so
                    // the new badge stays off on later binds.
                    newTagRef.setVisibility(View.GONE);
                    materialStore.updateMaterial(material);
                    material.setCount(0);
                }
            }
        });
        return convertView;
    }

    /**
     * Handles only download-button clicks, with the button's tag as the row's holder. The steps
     * run in order: the pro gate first, then badge clearing, then resuming a paused task (map
     * state 6), and only after that does the row state choose between start, update, pause and
     * resume.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download_material_item:
                // 点击下载
                currentHolder = (ViewHolder) v.getTag();
                // 付费（1、不显示激励，点击下载显示弹窗，2、显示激励，点击下载直接下载）
                if (!AdUtils.isShareUnlocked(context) && currentHolder.material.getQuality() == 1 && !VideoEditorApplication.isProVersion()
                        && (currentHolder.state == 0 || currentHolder.state == 4)) {
                    Logger.logInfoWithContext("cxs", context, "DOWNLOAD_THEME_CLICK_BUY_PRO");
                    // The buy dialog is built from the material's duration value and kept in the
                    // dialog field; the click ends here and nothing is downloaded.
                    dialog = com.pribelio.starmagic.util.ProUpgradeDialogs.showBuyProDialog(context, currentHolder.material.getDuration());
                    dialog.show();
                    break;
                }
                // With share unlock the same pro material downloads normally, and only this
                // analytics event marks it.
                if (AdUtils.isShareUnlocked(context) && currentHolder.material.getQuality() == 1 && !VideoEditorApplication.isProVersion()) {
                    Logger.logInfoWithContext("cxs", context, "SHARE_SUCCESS_MAIN_AND_DOWNLOAD_PRO_MATERIAL");
                }
                if (currentHolder.newTag.getVisibility() == View.VISIBLE) {
                    currentHolder.newTag.setVisibility(View.GONE);
                    materialStore.updateMaterial(currentHolder.material);
                    currentHolder.material.setCount(0);
                }
                // The application's download map is created on first use so the lookups below
                // never see a null map.
                if (VideoEditorApplication.getInstance().downloadMap == null) {
                    VideoEditorApplication.getInstance().downloadMap = new Hashtable<String, DownloadTask>();
                }
                if (VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "") != null) {
                    Logger.logError("MaterialAudioAdapterNew", "VideoEditorApplication.getInstance().downloadMap.get(holder1.item.getId()).state" + VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "").state);
                }
                if (VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "") != null) {
                    // A task in map state 6 is resumed unless the row is in state 3. With network,
                    // the state map entry for task.materialID becomes 1, the task is queued again
                    // and the pie shows its saved percent; without network only a toast appears.
                    // Either way the click ends here.
                    if (VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "").state == 6 && currentHolder.state != 3) {
                        Logger.logError("MaterialAudioAdapterNew", "holder1.item.getId()" + currentHolder.material.getStatus());
                        Logger.logError("MaterialAudioAdapterNew", "holder1.state" + currentHolder.state);
                        Logger.logError("MaterialAudioAdapterNew", "state == 6");
                        if (NetworkUtil.isNetworkAvailable(context)) {
                            DownloadTask siteInfoBean = VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "");
                            VideoEditorApplication.getInstance().getMaterialStateMap().put(siteInfoBean.materialID, 1);
                            DownloadUtils.addDownloadTask(siteInfoBean, context);
                            currentHolder.state = 1;
                            currentHolder.stateIcon.setVisibility(View.GONE);
                            currentHolder.progressView.setVisibility(View.VISIBLE);
                            currentHolder.progressView.setProgress(siteInfoBean.getDownloadPercent());
                        } else {
                            ToastHelperV2.showResIdWithDuration(R.string.network_connect_error, -1, 0);
                        }
                        break;
                    }
                }
                // State 0: a worker thread builds the URL and posts what 1 with oldVerCode 0, and
                // the download itself starts later in downloadHandler.
                if (currentHolder.state == 0) {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    currentHolder.downloadUrl = downloadBaseUrl + "&lang=" + VideoEditorApplication.language + "&osType=1&materialId=" + currentHolder.material.getStatus() + "&verCode=0&newVerCode=" + currentHolder.material.getType();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("oldVerCode", 0);
                                    msg.setData(bundle);
                                    downloadHandler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                    }
                } else if (currentHolder.state == 4) {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        Logger.logError("MaterialAudioAdapterNew", "holder1.item.getId()" + currentHolder.material.getStatus());
                        // State 4 reuses the version code saved in the download manager's database
                        // for this material id, or 0 when none is stored. The code goes into the
                        // URL and into oldVerCode, and downloadMaterial then marks the task
                        // "supdate".
                        int verCode = 0;
                        DownloadTask info = VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(currentHolder.material.getStatus());
                        if (info != null) {
                            verCode = info.materialVerCode;
                        }
                        // Copied into a final local so the worker's Runnable can capture it.
                        int finalVerCode = verCode;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    currentHolder.downloadUrl = downloadBaseUrl + "&lang=" + VideoEditorApplication.language + "&osType=1&materialId=" + currentHolder.material.getStatus() + "&verCode=" + finalVerCode + "&newVerCode=" + currentHolder.material.getType();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("oldVerCode", finalVerCode);
                                    msg.setData(bundle);
                                    downloadHandler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                    }
                } else if (currentHolder.state == 1) {
                    Logger.logError("MaterialAudioAdapterNew", "设置holder1.state = 5");
                    Logger.logError("MaterialAudioAdapterNew", "holder1.item.getId()" + currentHolder.material.getStatus());
                    // A tap in state 1 pauses: the row shows the pause icon at once, and state 5
                    // is written to the state map under the material id.
                    currentHolder.state = 5;
                    currentHolder.progressView.setVisibility(View.GONE);
                    currentHolder.stateIcon.setVisibility(View.VISIBLE);
                    currentHolder.stateIcon.setImageResource(R.drawable.ic_store_pause);
                    // A row in state 1 may have no task entry; then only the state map is updated.
                    DownloadTask siteInfoBean = VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "");
                    Logger.logError("MaterialAudioAdapterNew", "siteInfoBean" + siteInfoBean);
                    if (siteInfoBean != null) {
                        Logger.logError("MaterialAudioAdapterNew", "siteInfoBean.materialID " + siteInfoBean.materialID);
                        Logger.logError("MaterialAudioAdapterNew", "siteInfoBean.state " + siteInfoBean.state);
                        VideoEditorApplication.getInstance().getDownloadManager().pauseTask(siteInfoBean);
                    }
                    VideoEditorApplication.getInstance().getMaterialStateMap().put(currentHolder.material.getStatus() + "", 5);
                } else if (currentHolder.state == 5) {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        // Resuming from state 5 needs a task-map entry for this id; without one
                        // the tap does nothing, even with network. With one, the downloadMap task
                        // is queued again and state 1 is written to the state map.
                        if (VideoEditorApplication.getInstance().getTaskMap().get(currentHolder.material.getStatus() + "") != null) {
                            currentHolder.state = 1;
                            DownloadTask siteInfoBean = VideoEditorApplication.getInstance().downloadMap.get(currentHolder.material.getStatus() + "");
                            currentHolder.stateIcon.setVisibility(View.GONE);
                            currentHolder.progressView.setVisibility(View.VISIBLE);
                            currentHolder.progressView.setProgress(siteInfoBean.getDownloadPercent());
                            VideoEditorApplication.getInstance().getMaterialStateMap().put(currentHolder.material.getStatus() + "", 1);
                            DownloadUtils.addDownloadTask(siteInfoBean, context);
                        }
                    } else {
                        ToastHelperV2.showResIdWithDuration(R.string.network_connect_error, -1, 0);
                    }
                } else if (currentHolder.state == 2) {
                    // State 2 only logs an analytics event, and state 3 does nothing.
                    currentHolder.state = 2;
                    Logger.logInfoWithContext("cxs", context, "DOWNLOAD_AUDIO_SUCCESS");
                } else if (currentHolder.state == 3) {
                }
                break;
        }
    }

    /**
     * Copies the material's fields into a new DownloadTask whose URL carries oldFileCode as
     * verCode and getType() as newVerCode, with the music directory as its target, and submits it
     * through DownloadUtils.checkDownloadState. Returns true only when element 1 of the result is
     * "0"; the name parameter is not read.
     */
    private boolean downloadMaterial(MusicMaterial temp, String name, int state, int oldFileCode) {
        boolean flag = false;
        String newDownloadUrl = downloadBaseUrl + "&lang=" + VideoEditorApplication.language + "&osType=1&materialId=" + temp.getStatus() + "&verCode=" + oldFileCode + "&newVerCode=" + temp.getType();
        String sFilePath = StoragePaths.getMusicDir();//音乐路径
        String materialId = temp.getStatus() + "";
        String materialName = temp.getName();
        String materialGenre = temp.getGenre();
        int materialStatus = temp.getStatus();
        int materialDuration = temp.getDuration();
        int newFileCode = temp.getType();//版本号
        int materialCategory = temp.getLikeCount();
        double materialPrice = temp.getPrice();
        String materialArtist = temp.getArtist();
        String materialAlbum = temp.getAlbum();
        String materialUrl = temp.getUrl();
        int materialCount = temp.getCount();
        String materialFileName = temp.getFileName();
        int materialPlayCount = temp.getPlayCount();
        Gson gson = new Gson();
        String itemList;
        // The tags are serialized with Gson into the task. A null or blank result shows a retry
        // toast and returns before any task is built.
        itemList = gson.toJson(temp.getTags());
        Logger.logDebug("MaterialAudioAdapterNew","itemList为"+itemList );
        if (itemList == null || itemList.trim().length() <= 0) {
            ToastHelperV2.showResIdWithDuration(R.string.download_fail_try_again, -1, 0);
            return false;
        }

        // State 4 marks the task with "supdate" and any other state with an empty string; the
        // state value itself is passed to the task as well.
        DownloadTask taskBean = new DownloadTask(0, "", newDownloadUrl, sFilePath, materialId, 0, materialName,
                materialGenre, materialStatus + "", temp.getMusicId(), materialDuration, oldFileCode, newFileCode,
                materialPrice, materialArtist, materialAlbum, materialUrl, materialCount, materialFileName, materialPlayCount,
                itemList, materialCategory, state, 1, null, null, null, state == 4 ? "supdate" : "");
        // Only element 1 of the returned array is read, and a null there counts as failure.
        String[] diff1 = DownloadUtils.checkDownloadState(taskBean, context);
        if ((diff1[1] != null) && (diff1[1].equals("0"))) {
            flag = true;
        }
        return flag;
    }
}
