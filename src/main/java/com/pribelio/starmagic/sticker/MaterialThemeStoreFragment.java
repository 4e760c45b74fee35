/*
 * Shows one category of downloadable theme materials in a pull-to-refresh, load-more grid, and
 * keeps each item's download state in step with the download callbacks. Loading starts in
 * loadIfReady once the view exists and the page is visible. requestThemes sends a getThemes
 * request, and onThemesResult saves the reply body and posts a message to uiHandler, which parses
 * it with Gson and fills or extends the adapter. The download callbacks post to the same handler,
 * which finds item views by tags built from the material ID. nextStartId, pageIndex, loadType and
 * responseJson are shared between the request side and the handler, so loadType must be set before
 * each request is sent.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.freevideomaker.http.request.RequestCallback;
import com.freevideomaker.http.request.RequestManager;
import com.google.gson.Gson;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialThemeAdapter;
import com.pribelio.starmagic.download.MaterialDownloadStore;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.bean.MediaInfo;
import com.pribelio.starmagic.slideshow.activity.BaseFragment;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Suppresses the lint check that fragments may only use a public no-argument constructor; a
 * fragment the framework recreates goes through the empty constructor and gets none of the
 * constructor state below.
 */
@SuppressLint("ValidFragment")
public class MaterialThemeStoreFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, RequestCallback, MaterialDownloadListener, OnLoadMoreListener {

    private static final String M_THEME_TAG ="MaterialThemeFragment" ;
    private SuperHeaderGridview gridView;
    /**
     * Items from the last first-page load plus every appended page; message 11 adds to it, so
     * message 10 must have filled it first.
     */
    private ArrayList<MusicMaterial> themes;
    private ArrayList<MusicMaterial> newThemes;
    private MaterialThemeAdapter adapter;
    private Activity activity;
    private RelativeLayout noDataLayout;
    /**
     * Raw body of the last successful getThemes reply, stored by onThemesResult before it posts,
     * parsed by messages 10 and 11, and checked for emptiness by message 2 to decide whether to
     * show the no-data layout.
     */
    private String responseJson;
    private Context context;
    /**
     * Server cursor sent as the request position; 0 asks for the start of the list and each
     * successful reply replaces it with its nextStartId, so the next load-more continues from
     * there.
     */
    private int nextStartId = 0;
    private int categoryId = 0;
    /**
     * Both flags must be true for loadIfReady to fetch; onCreateView sets this one and
     * setUserVisibleHint sets userVisible, in either order.
     */
    private boolean viewCreated = false;
    private boolean userVisible = false;
    /**
     * Number of pages loaded so far, compared with the scroll position in onLoadMore; pageSize
     * only sets that threshold and is not sent in the request.
     */
    private  int pageIndex = 1;
    private  int pageSize = 50;
    private boolean hasAd;
    private LoadingDialog loadingDialog;
    private Button reloadButton;
    /**
     * 0 means the next reply replaces the list through message 10, 1 means it is appended through
     * message 11.
     */
    private int loadType;
    private MaterialDownloadStore downloadStore;
    private RequestManager requestManager;
    private View adView = null;
    public Handler messageHandler;
    /**
     * Lets setUserVisibleHint trigger loadIfReady once, until onAttach or onDestroyView clears it.
     */
    private boolean initialized;

    public MaterialThemeStoreFragment() {
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException, and a null hasAd
     * throws NullPointerException when unboxed.
     */
    public MaterialThemeStoreFragment(Context context, int categoryId, Boolean hasAd) {
        Logger.logInfo(M_THEME_TAG, categoryId + "===>" + "initFragment");
        this.context = context;
        this.activity = ((Activity) context);
        this.initialized = false;
        this.categoryId = categoryId;
        this.hasAd = hasAd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_material_theme, container, false);
        // Falls back to the host activity and then to the application when no context was
        // supplied, as happens when the framework recreates the fragment with the empty
        // constructor.
        if (this.context == null)
            this.context = getActivity();
        if (this.context == null)
            this.context = VideoEditorApplication.getInstance();
        initViews(inflater, root);
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);// 设置按下后退键能够消失
        loadingDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕不会消失
        // Set only after initViews, so loadIfReady never touches views that do not exist yet.
        this.viewCreated = true;
        // Covers the case where the page was already visible before its view was built.
        loadIfReady();
        return root;
    }

    /**
     * Fetches the first page only when the grid is empty, so returning to an already filled page
     * does not reload it. Offline with an empty grid it shows the no-data layout and hides the ad
     * row; offline with items it keeps them shown.
     */
    private  void loadIfReady() {
        if ((this.viewCreated) && (this.userVisible)) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                noDataLayout.setVisibility(View.GONE);
                if ((adapter == null) || (adapter.getCount() == 0)) {
                    // Resets the cursor and page count so the reply goes through message 10 and
                    // replaces the list.
                    nextStartId = 0;
                    loadingDialog.show();
                    pageIndex = 1;
                    loadType = 0;
                    initialized = true;
                    requestThemes(0);
                }
            } else {
                if ((adapter == null) || (adapter.getCount() == 0)) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    this.adView.setVisibility(View.GONE);
                    ToastHelperV2.showResId(R.string.network_bad);
                }
                dismissLoading();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        initialized = false;
        // context takes the previous activity value before activity is replaced; when that was
        // null, onCreateView falls back to the host activity.
        this.context = this.activity;
        this.activity = activity;
        messageHandler = new Handler();
        super.onAttach(activity);
        // Created here because initViews, which runs later in onCreateView, passes it to the
        // adapter.
        this.downloadStore = new MaterialDownloadStore(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.userVisible) {
            // The application holds a single download listener, so the visible page takes it back
            // on resume to get progress for its own items.
            VideoEditorApplication.getInstance().downloadListener = this;
            // Redraws so items show download changes made while the page was paused.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews(LayoutInflater inflater, View root) {
        gridView = (SuperHeaderGridview) root.findViewById(R.id.lv_theme_list_material);
        gridView.setRefreshListener(this); // 刷新
        gridView.setRefreshColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent));
        gridView.setLoadMoreListener(this, 1);
        gridView.getList().setSelector(R.drawable.listview_select);
        // Inflated with activity, which the constructor or onAttach has set before onCreateView
        // runs.
        adView = LayoutInflater.from(activity).inflate(R.layout.item_material_ad_view, null);
        LinearLayout lnAdView = (LinearLayout) adView.findViewById(R.id.ln_ad_view);
        // The ad row spans the screen width minus 20dp and is 50dp tall; on a 1080-pixel-wide
        // screen where 20dp is 60 pixels, it is 1020 pixels wide.
        int width = VideoEditorApplication.getScreenWidth(this.context, true) - DisplayUtil.dpToPx(this.context, 20);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, DisplayUtil.dpToPx(this.context, 50));
        adView.setLayoutParams(layoutParams);
        if ((AdPolicy.isAdAllowed(this.context)) && (!AdUtils.isAdFree(this.context))) {
        }
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The adapter gets the grid and the download store along with the inflater.
        adapter = new MaterialThemeAdapter(inflater, this.context, gridView, this.hasAd, downloadStore);
        this.gridView.setAdapter(this.adapter);
        this.noDataLayout = ((RelativeLayout) root.findViewById(R.id.rl_nodata_material));
        this.reloadButton = ((Button) root.findViewById(R.id.btn_reload_material_list));
        this.reloadButton.setOnClickListener(this);
    }

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    @Override
    public void onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // on this context, so the failure is caught and only printed.
        try {
            this.context.unregisterReceiver(installReceiver);
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
        // Cleared so a later setUserVisibleHint(true) can trigger a load again.
        this.initialized = false;
    }

    @Override
    public void onStart() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Registered here and removed in onDestroyView; both use this.context, so that field must
        // keep pointing to the same object between the two calls.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.duapps.ad.ACTION_INSTALL");
        context.registerReceiver(installReceiver, filter);
        super.onStart();
    }

    @Override
    public  void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible, it takes over the application's single download
        // listener.
        if (isVisibleToUser) {
            userVisible = true;
            VideoEditorApplication.getInstance().downloadListener = this;
        } else {
            userVisible = false;
        }
        // This can run before onCreateView. Then loadIfReady does nothing because viewCreated is
        // false, and the call from onCreateView does the load instead.
        if ((isVisibleToUser) && (!this.initialized) && (this.context != null)) {
            this.initialized = true;
            if (this.activity == null) {
                Activity hostActivity = this.getActivity();
                if (hostActivity == null)
                    return;
                this.activity = hostActivity;
            }
            loadIfReady();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void requestThemes(int requestType) {
        // Offline with an empty grid, it stops the swipe indicator and the loading dialog itself
        // because no reply message will arrive; offline with items, it returns without a message.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            if ((adapter == null) || (adapter.getCount() == 0)) {
                noDataLayout.setVisibility(View.VISIBLE);
                adView.setVisibility(View.GONE);
                if (gridView != null)
                    gridView.getSwipeToRefresh().setRefreshing(false);
                ToastHelperV2.showResId(R.string.network_bad);
                dismissLoading();
            }
            return;
        }
        try {
            // The request parameters travel through MediaInfo setters: position carries the
            // cursor, other fields carry language, package name, version code and name, and screen
            // size, and setCoverUrl and setAlbum carry fixed values.
            MediaInfo info = new MediaInfo();
            info.setPosition(nextStartId);
            info.setActionPath("/themeClient/getThemes.htm");
            info.setTitle(VideoEditorApplication.language);
            info.setCoverUrl("5");
            info.setAlbum("1");
            info.setArtist(VideoEditorApplication.packageName);
            info.setSubtitle("" + VideoEditorApplication.versionCode);
            info.setAuthor(VideoEditorApplication.versionName);
            // Screen size is sent as width*height, for example 1080*1920.
            info.setFilePath(VideoEditorApplication.screenWidth + "*" + VideoEditorApplication.screenHeight);
            requestManager = RequestManager.getInstance();
            // The result comes back to onThemesResult through the RequestCallback this fragment
            // implements.
            requestManager.sendRequest(info, this.getActivity(), this);
            requestManager.setRequestUrl("/themeClient/getThemes.htm");
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    @Override
    public void onThemesResult(String requestPath, int actionId, String msg) {
        Logger.logError("AppStoreFragment", String.format("actionID = %d and msg = %s", new Object[]{Integer.valueOf(actionId), msg}));
        // Only a successful getThemes response (actionId 1) is parsed. Any other result is a
        // failed request and is handled as message 2.
        if ((requestPath.equals("/themeClient/getThemes.htm")) && (actionId == 1))
            try {
                JSONObject json = new JSONObject(msg);
                // A body that is not a JSON object, or that has no integer nextStartId, throws
                // here and becomes message 2, leaving both the cursor and responseJson unchanged.
                nextStartId = json.getInt("nextStartId");
                responseJson = msg;
                if (actionId == 1) {
                    Logger.logError(M_THEME_TAG, "result" + msg);
                    // loadType decides whether the handler replaces the list (10) or appends to it
                    // (11); the work is posted so that parsing and view changes run on uiHandler's
                    // thread.
                    if (loadType == 0)
                        uiHandler.sendEmptyMessage(10);
                    else
                        uiHandler.sendEmptyMessage(11);
                } else {
                    Logger.logError(M_THEME_TAG, "获取失败,没有更新......");
                    uiHandler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                uiHandler.sendEmptyMessage(2);
            }
        else
            uiHandler.sendEmptyMessage(2);

    }


    @Override
    public void onDownloadStart(Object task) {
        DownloadTask mrBean = (DownloadTask) task;
        if (mrBean != null) {
            // Progress arrives in permille and becomes a percentage by integer division, for
            // example 457 becomes 45.
            int process = mrBean.getDownloadPermille() / 10;
            Message message = this.uiHandler.obtainMessage();
            // materialID is a string, so a non-numeric value makes Integer.parseInt throw
            // NumberFormatException here.
            message.getData().putInt("materialID", Integer.parseInt(mrBean.materialID));
            message.getData().putInt("process", process);
            message.what = 5;

            this.uiHandler.sendMessage(message);
        }
    }


    @Override
    public synchronized void onDownloadError(Exception error, String msg, Object task) {
        Logger.logError(M_THEME_TAG, "updateProcess(Exception e, String msg,Object object)");
        Logger.logError(M_THEME_TAG, "msg为" + msg);
        DownloadTask mrBean = (DownloadTask) task;
        if (mrBean != null) {
            Logger.logError(M_THEME_TAG, "bean.materialID为" + mrBean.materialID);
            Logger.logError(M_THEME_TAG, "bean.state为" + mrBean.state);
            // The task is set to state 6 before posting, so the task carried in the message
            // already has the new state.
            mrBean.state = 6;
            //下载失败
            Bundle data = new Bundle();
            data.putString("msg", msg);
            // Sent as Serializable so message 3 can read fileSize and downloadLength from it.
            data.putSerializable("item", mrBean);
            Message message = Message.obtain();
            message.setData(data);
            message.what = 3;
            this.uiHandler.sendMessage(message);
        }
    }

    @Override
    public void onDownloadFinish(Object task) {
        Logger.logError(M_THEME_TAG, "updateFinish");
        DownloadTask mrBean = (DownloadTask) task;
        int downloadLength = 0;
        Logger.logError(M_THEME_TAG, "materialID" + mrBean.materialID);
        Logger.logError(M_THEME_TAG, "bean.sFileName" + mrBean.sFileName);
        Logger.logError(M_THEME_TAG, "bean.sFilePath" + mrBean.sFilePath);
        Logger.logError(M_THEME_TAG, "bean.materialOldVerCode" + mrBean.materialOldVerCode);
        Logger.logError(M_THEME_TAG, "bean.materialVerCode" + mrBean.materialVerCode);
        Logger.logError(M_THEME_TAG, "bean.fileSize" + mrBean.fileSize);
        Logger.logError(M_THEME_TAG, "filePath" + mrBean.sFilePath + File.separator + mrBean.sFileName);
        String fileName = mrBean.sFileName;
        String fileDir = mrBean.sFilePath;
        String filePath = fileDir + File.separator + fileName;
        Logger.logError(M_THEME_TAG, "filePath" + filePath);
        Logger.logError(M_THEME_TAG, "zipPath" + fileDir);
        Logger.logError(M_THEME_TAG, "zipName" + fileName);
        Logger.logError(M_THEME_TAG, "解压完成状态");
        // The task's downloadLength is set to 0 once the download has finished.
        mrBean.downloadLength = downloadLength;
        int materialId = Integer.parseInt(mrBean.materialID);
        //下载结束
        Bundle data = new Bundle();
        data.putInt("materialID", materialId);
        Message message = Message.obtain();
        message.setData(data);
        message.what = 4;
        this.uiHandler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload_material_list:
                // The reload button repeats the first load: it shows the dialog and resets paging
                // so the reply replaces the list through message 10.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    loadingDialog.show();
                    pageIndex = 1;
                    nextStartId = 0;
                    loadType = 0;
                    requestThemes(0);
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * All view changes for requests and downloads go through this handler. The codes are 2 for a
     * failed request, 10 for a first page, 11 for a next page, 3 for a download error, 4 for a
     * finished download and 5 for progress.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 2:
                    dismissLoading();
                    if (gridView != null) {
                        gridView.getSwipeToRefresh().setRefreshing(false);
                        gridView.hideMoreProgress();
                    }
                    // A failed load-more undoes the pageIndex increase from onLoadMore, so the
                    // same scroll position can ask for that page again.
                    if (loadType == 1 && pageIndex > 1) {
                        pageIndex--;
                    }
                    //获取失败
                    if (((responseJson == null) || (responseJson.equals(""))) && ((adapter == null) || (adapter.getCount() == 0))) {
                        // Shown only when no reply was ever stored and the grid is empty, so a
                        // failed refresh keeps existing items on screen.
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);

                    break;
                case 10:
                    dismissLoading();
                    noDataLayout.setVisibility(View.GONE);
                    // Parses the saved body, not the message, so responseJson must hold what
                    // onThemesResult stored before posting.
                    MusicCategory theme = new Gson().fromJson(responseJson, MusicCategory.class);
                    String genre = theme.getTitle();
                    themes = new ArrayList<>();
                    themes = theme.getMusics();
                    for (int i = 0; i < themes.size(); i++) {
                        // Each item's genre and file name get the category title as a prefix; with
                        // title T and genre G, the genre becomes TG.
                        themes.get(i).setGenre(genre + themes.get(i).getGenre());
                        themes.get(i).setFileName(genre + themes.get(i).getFileName());
                        // An item whose status value is found in the download store has its count
                        // set to 0 before the list reaches the adapter.
                        if (downloadStore.find(themes.get(i).getStatus()) != null)
                            themes.get(i).setCount(0);
                    }
                    DownloadEnvironment.updateMaterialStates(context, themes);
                    // The ad row shows only when the page has at least one item.
                    if (themes.size() <= 0) {
                        adView.setVisibility(View.GONE);
                    } else {
                        adView.setVisibility(View.VISIBLE);
                    }
                    // A first page resets pageIndex and clears the adapter before appending, so a
                    // refresh replaces the items instead of duplicating them.
                    pageIndex = 1;
                    adapter.clearList();
                    adapter.appendMaterials(themes, true);
                    gridView.hideMoreProgress();
                    break;
                case 11:
                    dismissLoading();
                    noDataLayout.setVisibility(View.GONE);
                    MusicCategory theme2 = new Gson().fromJson(responseJson, MusicCategory.class);
                    String genre2 = theme2.getTitle();
                    newThemes = new ArrayList<>();
                    newThemes = theme2.getMusics();
                    for (int i = 0; i < newThemes.size(); i++) {
                        newThemes.get(i).setGenre(genre2 + newThemes.get(i).getGenre());
                        newThemes.get(i).setFileName(genre2 + newThemes.get(i).getFileName());
                        if (downloadStore.find(newThemes.get(i).getStatus()) != null)
                            newThemes.get(i).setCount(0);
                    }
                    DownloadEnvironment.updateMaterialStates(context, newThemes);
                    // The new page is added to themes, which message 10 must have set; only the
                    // new items go to the adapter.
                    themes.addAll(newThemes);
                    adapter.appendMaterials(newThemes, true);
                    gridView.hideMoreProgress();
                    break;
                case 3:
                    //下载出错
                    DownloadTask das = (DownloadTask) msg.getData().getSerializable("item");
                    if (das != null) {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        if (gridView != null) {
                            // Item views are looked up by the tag play plus the material ID, so
                            // only an item currently in the grid gets its icon changed.
                            ImageView iv_download = (ImageView) gridView.findViewWithTag("play" + das.materialID);
                            if (iv_download != null) {
                                iv_download.setVisibility(View.VISIBLE);
                                iv_download.setImageResource(R.drawable.ic_store_pause);
                            }
                        }
                        //异常重点检查磁盘空间是否够用
                        if (DownloadEnvironment.getExternalAvailableBytes() < (das.fileSize - das.downloadLength)) {
                            // Compares free external bytes with the bytes still to download. For a
                            // 10,000,000-byte file with 4,000,000 bytes done, fewer than 6,000,000
                            // free bytes shows the storage-full message; otherwise the network is
                            // checked.
                            ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, 0);
                        } else if (!NetworkUtil.isNetworkAvailable(context)) {
                            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                        }
                    }
                    break;
                case 4:
                    //下载完成
                    int nID = msg.getData().getInt("materialID");

                    if (gridView != null) {
                        ImageView iv_delete = (ImageView) gridView.findViewWithTag("play" + nID);
                        if (iv_delete != null) {
                            iv_delete.setVisibility(View.VISIBLE);
                            iv_delete.setImageResource(R.drawable.ic_store_add);
                        }
                    } else {
                        Logger.logError("MaterialThemeFragment", "gv_album_list为空");
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        Logger.logError("MaterialThemeFragment", "albumGridViewAdapter为空");
                    }
                    break;
                case 5:
                    int materialId = msg.getData().getInt("materialID");
                    int process = msg.getData().getInt("process");
                    // Values above 100 are clamped to 100, and a value of 0 leaves the pie view
                    // unchanged.
                    if (process > 100)
                        process = 100;
                    if (gridView != null && process != 0) {
                        ProgressPieView processPieView = (ProgressPieView) gridView.findViewWithTag("process" + materialId);
                        if (processPieView != null)
                            processPieView.setProgress(process);
                    }
                    break;
                default:
                    break;

            }

        }
    };

    private void dismissLoading() {
        // Dismisses only while the host activity is still alive, since dismissing a dialog whose
        // window is going away can throw; it does nothing when no dialog is showing.
        if (loadingDialog != null && loadingDialog.isShowing()
                && activity != null && !activity.isFinishing() && !VideoEditorApplication.isActivityDestroyed(activity)) {
            this.loadingDialog.dismiss();
        }
    }

    @Override
    public void onLoadMore(int first, int visible, int total) {
        // Asks for the next page once the first visible position reaches pageIndex full pages.
        // With pageSize 50 and pageIndex 1, first = 50 gives 50/50 = 1 and loads, while first = 49
        // gives 0 and only hides the spinner.
        if ((first / pageSize) >= pageIndex) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                // Raised before the request is sent; message 2 lowers it again if the request
                // fails.
                pageIndex++;
                gridView.showMoreProgress();
                loadType = 1;
                requestThemes(1);
            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                gridView.hideMoreProgress();
            }
        } else {
            gridView.hideMoreProgress();
        }
    }


    @Override
    public void onRefresh() {
        // Swipe refresh resets the cursor and goes through message 10 like the first load, but
        // without the loading dialog.
        if (NetworkUtil.isNetworkAvailable(context)) {
            pageIndex = 1;
            nextStartId = 0;
            loadType = 0;
            requestThemes(0);
        } else {
            if (gridView != null)
                gridView.getSwipeToRefresh().setRefreshing(false);
            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }
}
