/*
 * Shows a paged grid of downloadable materials fetched from a server, and mirrors their download
 * progress in that grid. A load starts from loadData, the reload button, swipe refresh or
 * load-more; requestPage sends it through RequestManager, and onThemesResult stores the raw JSON
 * in responseJson and posts message 10 (first page) or 11 (next page) to messageHandler, which
 * parses it with Gson and fills the adapter. Download callbacks post messages 3, 4 and 5 to the
 * same handler, so grid views are only touched on that handler's thread. requestType, pageIndex
 * and nextStartId are shared between the request side and the handler, and are set before each
 * requestPage call. Loading waits until the view exists and the fragment is visible to the user.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.freevideomaker.http.request.RequestCallback;
import com.freevideomaker.http.request.RequestManager;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialTextStyleListViewAdapter;
import com.pribelio.starmagic.bean.MediaInfo;
import com.pribelio.starmagic.download.MaterialRecordStore;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.slideshow.activity.BaseFragment;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 素材界面管理的Fragment类
 */
@SuppressLint("ValidFragment")
public class MaterialThemeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener, RequestCallback, MaterialDownloadListener,
        OnLoadMoreListener {

    private static final String CLASS_TAG = "MaterialThemeFragment";
    public Handler uiHandler;
    private MaterialTextStyleListViewAdapter adapter;
    private SuperHeaderGridview gridView;
    /**
     * Offset sent as the request position; reset to 0 for every first-page request and replaced by
     * the server's "nextStartId" after each parsed response.
     */
    private int nextStartId = 0;
    private int materialType = 0;
    private ArrayList<MusicMaterial> materialList;
    private ArrayList<MusicMaterial> moreList;
    /**
     * viewCreated and userVisible together gate loadData: nothing is requested until the view is
     * inflated and the fragment is shown.
     */
    private boolean viewCreated = false;
    private boolean userVisible = false;
    private Button reloadButton;
    private RelativeLayout noDataLayout;
    /**
     * Body of the last successful response; messages 10 and 11 parse it, and message 2 uses it to
     * tell whether anything was ever received.
     */
    private String responseJson;

    private RequestManager requestManager;
    private LoadingDialog loadingDialog;
    /**
     * Number of pages loaded so far; onLoadMore compares it with the visible item count divided by
     * pageSize to decide whether another page can exist.
     */
    private int pageIndex = 1;
    private int pageSize = 50;
    /**
     * 0 means the response replaces the list (message 10), 1 means it is appended (message 11); it
     * also decides whether pageIndex is rolled back on failure.
     */
    private int requestType;

    private MaterialRecordStore recordStore;
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //安装状态修改
        }
    };
    private Context context;
    private Activity activity;
    /**
     * Set once a first load has been started so setUserVisibleHint does not start it again;
     * cleared in the constructor, onAttach and onDestroyView.
     */
    private boolean initialized;
    private boolean enableDownload;
    private int gridStyle;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the fragment; background callbacks post here instead of touching views directly.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 2 is a failed or rejected request: it stops every progress indicator and
                // reports the bad network.
                case 2:
                    dismissLoading();
                    if (gridView != null) {
                        gridView.getSwipeToRefresh().setRefreshing(false);
                        gridView.hideMoreProgress();
                    }
                    // A failed load-more undoes the increment made in onLoadMore, so the same page
                    // is asked for next time; for example pageIndex 2 after onLoadMore drops back
                    // to 1.
                    if (requestType == 1 && pageIndex > 1) {
                        pageIndex--;
                    }
                    // The empty-state layout appears only when no response was ever stored and the
                    // grid is empty, so a failed refresh over loaded items keeps them on screen.
                    if ((responseJson == null || responseJson.equals(""))
                            && (adapter == null || adapter.getCount() == 0)) {
                        //没有网络时(没数据)

                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                    break;
                case 3:
                    // Message 3 is a download error; the task arrives serialized in the Bundle
                    // with its state already set to 6 by onDownloadError.
                    DownloadTask downloadTask = (DownloadTask) msg.getData().getSerializable("item");
                    if (downloadTask != null) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (null != gridView) {
                            // Each item's status icon is found by the tag "play" plus its material
                            // ID, so it is updated without rebuilding the row.
                            ImageView iv_state = (ImageView) gridView.findViewWithTag("play"
                                    + downloadTask.materialID);
                            if (iv_state != null) {
                                iv_state.setVisibility(View.VISIBLE);
                                iv_state.setImageResource(R.drawable.ic_store_pause);
                            }
                        }
                        // Compares free external bytes with the bytes still to fetch; for a 10 MB
                        // file with 4 MB done, fewer than 6 MB free gives the storage-full toast,
                        // otherwise a missing network gives the network toast.
                        if (DownloadEnvironment.getExternalAvailableBytes()
                                < (downloadTask.fileSize - downloadTask.downloadLength)) {// 内存不足
                            ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1,
                                    Toast.LENGTH_SHORT);
                        } else if (!NetworkUtil.isNetworkAvailable(context)) {
                            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                        }
                    }
                    break;
                case 4:
                    // Message 4 is a finished download: the item's icon switches to the add state
                    // and the adapter redraws.
                    int materialID = msg.getData().getInt("materialID");
                    if (null != gridView) {
                        ImageView iv_state2 = (ImageView) gridView.findViewWithTag("play" + materialID);
                        if (iv_state2 != null) {
                            iv_state2.setVisibility(View.VISIBLE);
                            iv_state2.setImageResource(R.drawable.ic_store_add);
                        }
                    } else {
                        Logger.logError(CLASS_TAG, "gv_album_list为空");
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        Logger.logError(CLASS_TAG, "albumGridViewAdapter为空");
                    }
                    break;
                case 5:
                    int materialID_ = msg.getData().getInt("materialID");
                    // Message 5 carries a percentage, clamped to 100; a value of 0 is skipped so
                    // the pie view is not reset to empty.
                    int process = msg.getData().getInt("process");
                    if (process > 100) {
                        process = 100;
                    }
                    if (null != gridView && process != 0) {
                        ProgressPieView pb_process = (ProgressPieView) gridView.findViewWithTag("process"
                                + materialID_);
                        if (pb_process != null) {
                            pb_process.setProgress(process);
                        }
                    }
                    break;
                case 10:
                    // Message 10 is a first-page response: it is parsed, each item's genre and
                    // file name get the category title as a prefix, and the adapter contents are
                    // replaced.
                    dismissLoading();
                    noDataLayout.setVisibility(View.GONE);
                    Gson gson = new Gson();
                    MusicCategory musicCategory = gson.fromJson(responseJson, MusicCategory.class);
                    String categoryName = musicCategory.getTitle();
                    materialList = new ArrayList<MusicMaterial>();
                    materialList = musicCategory.getMusics();
                    for (int i = 0; i < materialList.size(); i++) {
                        // With title "A" and genre "B" the stored genre becomes "AB"; the file
                        // name is prefixed the same way.
                        materialList.get(i).setGenre(categoryName + materialList.get(i).getGenre());
                        materialList.get(i).setFileName(categoryName + materialList.get(i).getFileName());
                        // Items that already have a local download record lose their new flag
                        // before the download states are synced.
                        DownloadTask downloadBean = recordStore.find(materialList.get(i).getStatus());
                        if (downloadBean != null) {
                            materialList.get(i).setCount(0);
                        }
                    }
                    DownloadEnvironment.updateMaterialStates(context, materialList);
                    // This response replaces the list, so the page count starts over at one.
                    pageIndex = 1;
                    adapter.clear();
                    adapter.addMaterials(materialList, true);
                    gridView.hideMoreProgress();
                    break;
                case 11:
                    // Message 11 is a next-page response, processed like message 10 but appended
                    // to materialList and the adapter without clearing; it relies on materialList
                    // holding an earlier first page.
                    dismissLoading();
                    noDataLayout.setVisibility(View.GONE);
                    Gson gsonMore = new Gson();
                    MusicCategory musicCategoryMore = gsonMore.fromJson(responseJson, MusicCategory.class);
                    String categoryNameMore = musicCategoryMore.getTitle();
                    moreList = new ArrayList<MusicMaterial>();
                    moreList = musicCategoryMore.getMusics();
                    for (int i = 0; i < moreList.size(); i++) {
                        moreList.get(i).setGenre(categoryNameMore + moreList.get(i).getGenre());
                        moreList.get(i).setFileName(categoryNameMore + moreList.get(i).getFileName());
                        DownloadTask downloadBean = recordStore.find(moreList.get(i).getStatus());
                        if (downloadBean != null) {
                            moreList.get(i).setCount(0);
                        }
                    }
                    DownloadEnvironment.updateMaterialStates(context, moreList);
                    materialList.addAll(moreList);
                    adapter.addMaterials(moreList, true);
                    gridView.hideMoreProgress();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Leaves context, materialType and the grid options at their defaults; onCreateView then falls
     * back to getActivity or the application instance for a context.
     */
    public MaterialThemeFragment() {
    }

    /**
     * The given context is cast to Activity, so passing any other Context throws
     * ClassCastException here.
     */
    @SuppressLint("ValidFragment")
    public MaterialThemeFragment(Context context, int materialType, Boolean enableDownload, int gridStyle) {
        Logger.logInfo(CLASS_TAG, materialType + "===>initFragment");
        this.context = context;
        activity = (Activity) context;
        initialized = false;
        this.materialType = materialType;
        this.enableDownload = enableDownload;
        this.gridStyle = gridStyle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_material_theme, container, false);
        // Context falls back from the constructor argument to the host activity and then to the
        // application, so the network checks and dialog below have a context.
        if (context == null) {
            context = getActivity();
        }
        if (context == null) {
            context = VideoEditorApplication.getInstance();
        }
        initViews(inflater, rootView);
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Set before loadData so a fragment that is already visible loads now; otherwise loading
        // waits for setUserVisibleHint.
        viewCreated = true;
        loadData();
        return rootView;
    }

    /**
     * Requests the first page only when the grid is empty, so returning to a loaded tab does not
     * fetch again; offline, the empty-state view is shown only if nothing is loaded yet.
     */
    private void loadData() {
        if (viewCreated && userVisible) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                noDataLayout.setVisibility(View.GONE);
                if (adapter == null || adapter.getCount() == 0) {
                    nextStartId = 0;
                    loadingDialog.show();
                    pageIndex = 1;
                    requestType = 0;
                    initialized = true;
                    requestPage(0);
                }

            } else {
                if (adapter == null || adapter.getCount() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    ToastHelperV2.showResId(R.string.network_bad);
                }
                dismissLoading();
            }
        }
    }

    /**
     * Runs before onCreateView, so recordStore exists by the time initViews hands it to the
     * adapter.
     */
    @Override
    public void onAttach(final Activity activity) {
        initialized = false;
        context = this.activity;
        this.activity = activity;
        uiHandler = new Handler();
        super.onAttach(activity);
        // Called after super.onAttach so getActivity already returns the attached activity.
        recordStore = new MaterialRecordStore(getActivity());
    }

    @Override
    public void onResume() {

        // Only the visible fragment registers as the application's download listener, so download
        // callbacks update the page the user is looking at.
        super.onResume();
        if (userVisible) {
            VideoEditorApplication.getInstance().downloadListener = this;

        }
        if (userVisible && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 控件初始化
     *
     * @param inflater 布局加载器
     * @param root     contentView
     */
    private void initViews(final LayoutInflater inflater, final View root) {
        // Refresh and load-more events from the grid come back to onRefresh and onLoadMore; the
        // adapter shares recordStore with the result parsing in messageHandler.
        gridView = (SuperHeaderGridview) root.findViewById(R.id.lv_theme_list_material);
        gridView.setRefreshListener(this);
        gridView.setRefreshColors(getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorAccent));
        gridView.setLoadMoreListener(this, 1);
        gridView.getList().setSelector(R.drawable.listview_select);
        noDataLayout = (RelativeLayout) root.findViewById(R.id.rl_nodata_material);
        reloadButton = (Button) root.findViewById(R.id.btn_reload_material_list);
        adapter = new MaterialTextStyleListViewAdapter(inflater, context, gridView, enableDownload, gridStyle,
                recordStore);
        gridView.setAdapter(adapter);
        reloadButton.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered, which is caught here.
        try {
            context.unregisterReceiver(installReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
        initialized = false;
    }

    @Override
    public void onStart() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The receiver is registered on each start for the install action, before super.onStart
        // runs.
        IntentFilter intentActivetyFilter = new IntentFilter();
        intentActivetyFilter.addAction("com.duapps.ad.ACTION_INSTALL");
        context.registerReceiver(installReceiver, intentActivetyFilter);
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {

        // Becoming visible makes this fragment the download listener; hiding only clears the flag.
        if (isVisibleToUser) {
            userVisible = true;
            VideoEditorApplication.getInstance().downloadListener = this;

        } else {

            userVisible = false;
        }

        // The first visible call after attach starts the initial load once; if no activity can be
        // found yet, loading is skipped for now.
        if (isVisibleToUser && !initialized && context != null) {
            initialized = true;
            if (activity == null) {
                if (getActivity() != null) {
                    activity = getActivity();
                } else {
                    return;
                }

            }

            loadData();

        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 发起网络请求的方法
     *
     * @param requestMsgID 网络请求的消息ID
     */
    private void requestPage(final int requestMsgID) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            if (adapter == null || adapter.getCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                if (gridView != null) {
                    gridView.getSwipeToRefresh().setRefreshing(false);
                }
                ToastHelperV2.showResId(R.string.network_bad);
                dismissLoading();
            }
        } else {

            try {

                MediaInfo mediaInfo = new MediaInfo();
                // nextStartId is 0 for a first page and the server-supplied offset when loading
                // more.
                mediaInfo.setPosition(nextStartId);

                mediaInfo.setActionPath("/subtitleClient/getSubtitles.htm");
                mediaInfo.setTitle(VideoEditorApplication.language);
                mediaInfo.setCoverUrl("8");
                mediaInfo.setAlbum("1");
                mediaInfo.setArtist(VideoEditorApplication.packageName);
                mediaInfo.setSubtitle(VideoEditorApplication.versionCode + "");
                mediaInfo.setAuthor(VideoEditorApplication.versionName);
                // Screen size is sent as width and height joined by "*", for example "1080*1920".
                mediaInfo.setFilePath(VideoEditorApplication.screenWidth + "*" + VideoEditorApplication.screenHeight);
                requestManager = RequestManager.getInstance();
                requestManager.sendRequest(mediaInfo, getActivity(), this);
                requestManager.setRequestUrl("/subtitleClient/getSubtitles.htm");
            } catch (Exception e) {
                e.printStackTrace();
                // requestMsgID only matters here: a load-more that fails to send rolls back its
                // pageIndex increment, as message 2 does for a failed response.
                if (requestMsgID == 1 && pageIndex > 1) {
                    pageIndex--;
                }
                dismissLoading();
            }
        }
    }

    /**
     * Only responses for the subtitle path with actionID 1 are handled. Any other response is a
     * failed request and is handled as code 2.
     */
    @Override
    public void onThemesResult(String url, int actionID, String msg) {
        Logger.logError("AppStoreFragment", String.format("actionID = %d and msg = %s", actionID, msg));
        if (url.equals("/subtitleClient/getSubtitles.htm") && actionID == 1) {
            try {
                JSONObject obj = new JSONObject(msg);
                // nextStartId is read before responseJson is stored, so a response without that
                // key throws, is reported as message 2, and leaves the previous body in place.
                nextStartId = obj.getInt("nextStartId");
                responseJson = msg;
                if (actionID == 1) {
                    Logger.logError(CLASS_TAG, "result" + msg);

                    // Parsing and view updates are handed to messageHandler; requestType picks
                    // replacement (10) or appending (11).
                    if (requestType == 0) {

                        messageHandler.sendEmptyMessage(10);
                    } else {
                        messageHandler.sendEmptyMessage(11);

                    }
                } else {
                    Logger.logError(CLASS_TAG, "获取失败,没有更新......");
                    messageHandler.sendEmptyMessage(2);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                messageHandler.sendEmptyMessage(2);
            }
        } else {
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Converts the permille progress to a percentage by integer division, for example 455 becomes
     * 45; the material ID must parse as an int or parseInt throws.
     */
    @Override
    public void onDownloadStart(Object object) {
        DownloadTask bean = (DownloadTask) object;

        if (bean != null) {
            int process1 = bean.getDownloadPermille() / 10;
            Message msg = messageHandler.obtainMessage();
            msg.getData().putInt("materialID", Integer.parseInt(bean.materialID));
            msg.getData().putInt("process", process1);
            msg.what = 5;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Marks the task with state 6 and sends it serialized in message 3; the message text is also
     * put in the Bundle, though message 3 does not read it.
     */
    @Override
    public synchronized void onDownloadError(Exception e, String msg, Object object) {
        Logger.logError("MaterialThemeFragment", "updateProcess(Exception e, String msg,Object object)");
        Logger.logError("MaterialThemeFragment", "msg为" + msg);
        DownloadTask bean = (DownloadTask) object;
        if (bean != null) {
            Logger.logError("MaterialThemeFragment", "bean.materialID为" + bean.materialID);
            Logger.logError("MaterialThemeFragment", "bean.state为" + bean.state);
            bean.state = 6;

            Bundle data = new Bundle();
            data.putString("msg", msg);
            data.putSerializable("item", bean);
            Message mMessage = Message.obtain();
            mMessage.setData(data);
            mMessage.what = 3;
            messageHandler.sendMessage(mMessage);
        }
    }

    /**
     * Logs the downloaded file's location, zeroes the task's download length and posts message 4
     * with the numeric material ID so the grid shows the item as done.
     */
    @Override
    public void onDownloadFinish(Object object) {
        Logger.logError("MaterialThemeFragment", "updateFinish");
        DownloadTask bean = (DownloadTask) object;
        Logger.logError("MaterialThemeFragment", "materialID" + bean.materialID);
        Logger.logError("MaterialThemeFragment", "bean.sFileName" + bean.sFileName);
        Logger.logError("MaterialThemeFragment", "bean.sFilePath" + bean.sFilePath);
        Logger.logError("MaterialThemeFragment", "bean.materialOldVerCode" + bean.materialOldVerCode);
        Logger.logError("MaterialThemeFragment", "bean.materialVerCode" + bean.materialVerCode);
        Logger.logError("MaterialThemeFragment", "bean.fileSize" + bean.fileSize);
        Logger.logError("MaterialThemeFragment",
                "filePath" + bean.sFilePath + File.separator + bean.sFileName);
        String zipName = bean.sFileName;
        String zipPath = bean.sFilePath;
        String filePath = zipPath + File.separator + zipName;
        String sizePath = filePath + ".size";

        Logger.logError("MaterialThemeFragment", "filePath" + filePath);
        Logger.logError("MaterialThemeFragment", "zipPath" + zipPath);
        Logger.logError("MaterialThemeFragment", "zipName" + zipName);
        Logger.logError("MaterialThemeFragment", "解压完成状态");
        bean.downloadLength = 0;
        Bundle data = new Bundle();
        data.putInt("materialID", Integer.parseInt(bean.materialID));
        Message mMessage = Message.obtain();
        mMessage.setData(data);
        mMessage.what = 4;
        messageHandler.sendMessage(mMessage);
    }

    /**
     * The reload button starts a first-page load like onRefresh, but also shows the loading
     * dialog, which the handler dismisses when the response or failure arrives.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload_material_list: {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    loadingDialog.show();
                    pageIndex = 1;
                    nextStartId = 0;
                    requestType = 0;

                    requestPage(0);
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Clicks on positions past the adapter's item count are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            if (position >= adapter.getCount()) {

                return;
            }
        }

    }

    /**
     * 销毁progressDialog
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() && activity != null
                && !activity.isFinishing() && !VideoEditorApplication.isActivityDestroyed(activity)) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Another page can exist only if the previous page came back full; with pageSize 50 and
     * pageIndex 1, 50 visible items give 50 / 50 = 1, not less than 1, so page 2 is requested; if
     * it adds only 30, 80 / 50 = 1 is less than 2 and loading stops.
     */
    @Override
    public void onLoadMore(int visibleItemCount, int pageCount, int gridviewCount) {

        if (visibleItemCount / pageSize < pageIndex) {
            gridView.hideMoreProgress();
            return;
        }

        if (NetworkUtil.isNetworkAvailable(context)) {
            // pageIndex is raised before the request, and message 2 or a send failure lowers it
            // again.
            pageIndex++;
            gridView.showMoreProgress();
            requestType = 1;
            requestPage(1);
        } else {
            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
            gridView.hideMoreProgress();
        }
    }

    /**
     * Swipe refresh restarts from the first page without the loading dialog, because the swipe
     * indicator already shows progress and message 2 or the result stops it.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            pageIndex = 1;
            nextStartId = 0;
            requestType = 0;

            requestPage(0);
        } else {
            if (gridView != null) {
                gridView.getSwipeToRefresh().setRefreshing(false);
            }
            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
        }
    }
}
