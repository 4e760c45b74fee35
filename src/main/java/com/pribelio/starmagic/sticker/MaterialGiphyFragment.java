/*
 * Shows a grid of stickers from the Giphy trending or search endpoints, with pull-to-refresh,
 * paging on scroll, keyword search and download progress. Network and download callbacks do not
 * touch views themselves; they post numbered messages to messageHandler, which updates the
 * adapter, dialog and panels on that handler's thread. The fields page, offset, loadType,
 * searchKeyword and stickerList link the calls: a request path is built from offset and
 * searchKeyword, the response is merged into stickerList, offset becomes its size, and loadType
 * picks message 10 or 11 to redraw the grid. Loading starts only once the view exists and the
 * fragment is visible, and a search submitted from the keyboard first sends its keyword through a
 * translation request.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.crypto.digest.Md5Util;
import com.google.gson.Gson;
import com.freevideomaker.http.request.RequestCallback;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialGiphyAdapter;
import com.pribelio.starmagic.download.MaterialDownloadStore;
import com.pribelio.starmagic.network.ApiClient;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.model.GiphyResult;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.ItemListResult;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.slideshow.activity.BaseFragment;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;
import com.pribelio.starmagic.view.ProgressPieView;

import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The lint suppression covers the constructor with arguments; when the system recreates the
 * fragment through the empty constructor, context, type and gifMode keep their defaults, and
 * onCreateView falls back to the activity or application context.
 */
@SuppressLint("ValidFragment")
public class MaterialGiphyFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, RequestCallback, MaterialDownloadListener,OnLoadMoreListener{

    private SuperHeaderGridview gridView;
    private MaterialGiphyAdapter adapter;
    /**
     * Reset to 0 by the first load, reload and refresh, and read from the "nextStartId" field in
     * onThemesResult; the Giphy request paths do not use it.
     */
    private int nextStartId = 0;
    /**
     * Passed to the adapter; it also selects the search event that is logged, where 1 logs the GIF
     * event and any other value logs the material event.
     */
    private int type = 0;
    /**
     * Together with visible, gates loadData: a request is made only after the view is built and
     * while the user can see the fragment.
     */
    private boolean viewCreated = false;
    private boolean visible = false;

    private Activity activity;
    private Context context;
    public Handler handler;
    /**
     * Stops setUserVisibleHint from starting a second first load; onAttach and onDestroyView clear
     * it so a rebuilt view loads again.
     */
    private boolean dataLoaded;


    private RelativeLayout noDataLayout;
    private Button reloadButton;
    private LoadingDialog loadingDialog;
    /**
     * 0 for a first page, search or refresh and 1 for load-more; it decides whether a response
     * posts message 10 or 11, and whether a failure rolls page back.
     */
    private int loadType;
    /**
     * Set only in onThemesResult; message 2 reads it to decide on the no-data panel.
     */
    private String responseBody;
    private boolean gifMode;

    /**
     * Count of pages treated as loaded; onLoadMore compares firstVisibleItem / pageSize against
     * it.
     */
    private int page = 1;
    /**
     * Matches the limit=25 in every request path, so one page is one response.
     */
    private int pageSize = 25;
    /**
     * Accumulated results; created from the first response, then appended to, or replaced when
     * page is 1 and the new response has items.
     */
    private GiphyResult stickerList = null;
    /**
     * Set to the size of stickerList after each parsed response, so the next page asks for items
     * after the last one held; after two pages of 25 it is 50.
     */
    private int offset = 0;
    /**
     * Empty selects the trending endpoint, otherwise search. The text watcher keeps it equal to
     * the edit box, and a translation can replace it.
     */
    private String searchKeyword = "";

    private MaterialDownloadStore resourceLoader;
    /**
     * Download records read from the download database, passed to the adapter together with
     * stickerList on every rebind.
     */
    private Hashtable<String, DownloadTask> materialMap;
    private EditText searchEdit;

    public MaterialGiphyFragment() {
    }

    /**
     * context is cast to Activity, so it must be one or the cast throws; gifMode is unboxed, so a
     * null Boolean throws as well.
     */
    public MaterialGiphyFragment(Context context, int type, Boolean gifMode, Handler handler) {
        Logger.logInfo("MaterialGiphyFragment", "" + type + "===>initFragment");
        this.context = context;
        this.activity = (Activity)context;
        dataLoaded = false;
        this.type = type;
        this.gifMode = gifMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context falls back first to the attached activity and then to the application, so later
        // network checks and dialogs always get a non-null context.
        View view = inflater.inflate(R.layout.fragment_material_giphy, container, false);
        if (context == null) {
            context = getActivity();
        }
        if (context == null) {
            context = VideoEditorApplication.getInstance();
        }

        // initViews must run before the dialog is created and viewCreated is set, because loadData
        // uses noDataLayout and loadingDialog; loadData is called last so a fragment that was
        // already visible starts loading here.
        initViews(inflater, view);

        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        viewCreated = true;
        loadData();
        return view;
    }


    /**
     * Requests only while the grid is empty, so showing a tab that already has content does not
     * fetch again; offline with an empty grid it shows the no-data panel and a network toast.
     */
    private void loadData() {
        if (viewCreated && visible) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                noDataLayout.setVisibility(View.GONE);
                // The first load always starts again from offset 0, since the grid is empty.
                if (adapter == null || adapter.getCount() == 0) {
                    nextStartId = 0;
                    loadingDialog.show();
                    page = 1;
                    offset = 0;
                    loadType = 0;
                    // Setting the flag here too keeps a later setUserVisibleHint from repeating
                    // this load.
                    dataLoaded = true;
                    if(TextUtils.isEmpty(searchKeyword)){
                        // An empty keyword uses the trending endpoint; otherwise the search
                        // endpoint with the keyword as q.
                        String path = "http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset;
                        requestUrl(path);
                    }else {
                        String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset + "&q=" + searchKeyword;
                        requestUrl(path);
                    }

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
     * In the fragment lifecycle this runs before onCreateView, so resourceLoader exists when
     * initViews hands it to the adapter. context takes the activity stored before this call, and
     * activity becomes the attached one.
     */
    @Override
    public void onAttach(Activity activity) {
        dataLoaded = false;
        this.context = this.activity;
        this.activity = activity;
        handler = new Handler();
        super.onAttach(activity);
        resourceLoader = new MaterialDownloadStore(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The download map is read again on every resume, so items whose download state changed
        // while paused show their new state.
        materialMap = VideoEditorApplication.getInstance().getDownloadManager().database.getAllDownloadMap();
        if (visible) {
            // The application holds one downloadListener field, so only a visible fragment claims
            // it and receives the download callbacks.
            VideoEditorApplication.getInstance().downloadListener = this;
            if (adapter != null) {
                if(stickerList != null && materialMap != null) {
                    adapter.setData(stickerList, materialMap, true);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Binds the grid, adapter, reload button and search box; the adapter gets resourceLoader,
     * which onAttach created earlier.
     */
    private void initViews(LayoutInflater inflater, View view) {
            gridView = (SuperHeaderGridview) view.findViewById(R.id.lv_theme_list_material);
            gridView.setRefreshListener(this);
            gridView.setRefreshColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent),
                    getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent));
            gridView.setLoadMoreListener(this,1);
            gridView.getList().setSelector(R.drawable.listview_select);
            adapter = new MaterialGiphyAdapter(inflater, context, type, gridView, gifMode, resourceLoader);
            gridView.setAdapter(adapter);
            noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_nodata_material);
            reloadButton = (Button) view.findViewById(R.id.btn_reload_material_list);
            reloadButton.setOnClickListener(this);

            searchEdit = (EditText) view.findViewById(R.id.edt_toolbar_search);
            searchEdit.addTextChangedListener(searchWatcher);
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setCursorVisible(true);
                }
            });
            searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    // event is null for a soft-keyboard action; accepting only ACTION_DOWN
                    // otherwise means a hardware Enter is handled once and not again on key up.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                            // The search goes through message 0 with the typed text rather than
                            // running here, so it shares the handler's reset of page, offset and
                            // loadType.
                            Message msg = new Message();
                            msg.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putString("editsext_search", v.getText().toString());
                            msg.setData(bundle);
                            messageHandler.sendMessage(msg);
                            if (type == 1) {
                                Logger.logInfo("cxs", "GIF_GIPHY_SEARCH");
                            } else {
                                Logger.logInfo("cxs", "MATERIAL_GIPHY_SEARCH");
                            }
                            hideKeyboard();
                            // Returning true consumes the action so the editor does not handle it
                            // a second time.
                            return true;
                        }
                    }
                    return false;
                }
            });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataLoaded = false;
    }

    @Override
    public void onStart() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        if (visible) {
            this.visible = true;
            VideoEditorApplication.getInstance().downloadListener = this;
        } else {
            this.visible = false;
        }
        if (visible && !dataLoaded && context != null) {
            dataLoaded = true;
            // With no stored or attached activity the method returns early, with dataLoaded
            // already set and without calling super.
            if (this.activity == null) {
                if (getActivity() == null) {
                    return;
                }
                this.activity = getActivity();
            }
            loadData();
        }
        super.setUserVisibleHint(visible);
    }

    /**
     * Offline, the no-data panel, stopped refresh indicator, toast and dialog dismissal happen
     * only when the grid is empty.
     */
    private void requestUrl(String path){
        if (NetworkUtil.isNetworkAvailable(context)) {
            Logger.logDebug("MaterialGiphyFragment", "path ==" + path);
            ApiClient.fetch(path, new AudioRepository.DataCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        // The first parsed response becomes the list unchanged, so an empty first
                        // search gets no "no result" toast.
                        if(stickerList == null){
                            stickerList = new Gson().fromJson(result.toString(), GiphyResult.class);
                        }else {
                            GiphyResult bean = new Gson().fromJson(result.toString(), GiphyResult.class);
                            if (!TextUtils.isEmpty(searchKeyword) && bean.getData().size() == 0) {
                                ToastHelperV2.show(getString(R.string.giphy_noresult));
                            }
                            // A page-1 response with items replaces the list, for example after
                            // refresh or search; an empty page-1 response leaves the old items on
                            // screen.
                            if (page == 1 && bean.getData().size() > 0) {
                                stickerList.getData().clear();
                            }
                            if (bean.getData().size() > 0) {
                                stickerList.getData().addAll(bean.getData());
                            }
                        }
                        // Example: a first trending page of 25 sets offset to 25; a load-more that
                        // appends 25 more sets it to 50.
                        offset = stickerList.getData().size();
                        Logger.logDebug("MaterialGiphyFragment", stickerList.toString());

                        if (loadType == 0) {
                            messageHandler.sendEmptyMessage(10);
                        } else {
                            messageHandler.sendEmptyMessage(11);
                        }
                        if(TextUtils.isEmpty(searchKeyword))
                            Logger.logInfoWithContext("cxs", context,"MATERIAL_GIPHY_SUCCESS");
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.sendEmptyMessage(2);
                    }
                }

                @Override
                public void onFailed(String message) {
                    Logger.logDebug("MaterialGiphyFragment", message);
                    messageHandler.sendEmptyMessage(2);
                    if(TextUtils.isEmpty(searchKeyword))
                        Logger.logInfoWithContext("cxs", context,"MATERIAL_GIPHY_FAILED");
                }
            });
        } else {
            if (adapter == null || adapter.getCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                if(gridView != null)
                    gridView.getSwipeToRefresh().setRefreshing(false);
                ToastHelperV2.showResId(R.string.network_bad);
                dismissLoading();
            }
        }
    }

    /**
     * Translates the keyword into English and then searches stickers with the result; any failure
     * still searches, using the untranslated keyword.
     */
    private void translateAndSearch() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            String query = searchKeyword;
            // The source language is the device country code, and the target is always English.
            String sourceLang = DeviceUtil.getCountry();
            String targetLang = "en";
            String appid ="YOUR_BAIDU_APP_ID";

            String salt = String.valueOf(System.currentTimeMillis());
            String keySign= "YOUR_BAIDU_SECRET_KEY";
            // The signature is the MD5 of appid, raw keyword, salt and key joined in that order,
            // computed before the keyword is URL-encoded; the salt is the current time in
            // milliseconds.
            String sign =appid+query+salt+keySign;
            String signMd5=Md5Util.md5(sign, "UTF-8");
            try {
                query = URLEncoder.encode(query, "UTF-8");
                Logger.logDebug("MaterialGiphyFragment", "Translate =q=" + query);
            } catch (Exception e) {
                e.printStackTrace();
                // If encoding fails, the raw keyword goes into the path.
                query = searchKeyword;
            }
            String path ="http://api.fanyi.baidu.com/api/trans/vip/translate?q="+
                            query+"&from="+sourceLang+"&to="+targetLang+"&salt="+salt+"&appid="+appid+"&sign="+signMd5;
            Logger.logDebug("MaterialGiphyFragment", "TranslatePath ==" + path);
            ApiClient.fetchTranslation(path, new AudioRepository.DataCallback() {
                @Override
                public void onSuccess(Object result) {
                    Logger.logDebug("MaterialGiphyFragment", "TranslatePath ==" + result.toString());
                    try {
                        ItemListResult bean = new Gson().fromJson(result.toString(), ItemListResult.class);
                        // The first item's title replaces searchKeyword, so later load-more and
                        // refresh requests search the translated word while the edit box still
                        // shows the typed one.
                        searchKeyword = bean.getItems().get(0).getTitle();
                        page = 1;
                        String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset + "&q=" + searchKeyword;

                        requestUrl(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        page = 1;
                        String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset + "&q=" + searchKeyword;
                        requestUrl(path);
                    }
                }

                @Override
                public void onFailed(String message) {
                    page = 1;
                    String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset + "&q=" + searchKeyword;
                    requestUrl(path);
                }
            });
        } else {
            if (adapter == null || adapter.getCount() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                ToastHelperV2.showResId(R.string.network_bad);
                dismissLoading();
            }
        }
    }


    /**
     * Acts only on the "/themeClient/getThemes.htm" path with actionID 1; any other path or action
     * id just dismisses the loading dialog.
     */
    @Override
    public void onThemesResult(String postPath, int actionID, final String msg) {
        Logger.logError("AppStoreFragment", String.format("actionID = %d and msg = %s", actionID, msg));
        if (postPath.equals("/themeClient/getThemes.htm")) {
            if(actionID == 1) {
                try {
                    JSONObject object = new JSONObject(msg);
                    // A response without an integer "nextStartId" throws, and the catch posts
                    // message 2.
                    nextStartId = object.getInt("nextStartId");
                    responseBody = msg;
                    if (actionID == 1) {
                        Logger.logError("MaterialGiphyFragment", "result" + msg);
                        if (loadType == 0) {
                            messageHandler.sendEmptyMessage(10);
                        } else {
                            messageHandler.sendEmptyMessage(11);
                        }
                    } else {
                        Logger.logError("MaterialGiphyFragment", "获取失败,没有更新......");
                        messageHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(2);
                }
            }else{
                dismissLoading();
            }
        } else {
            dismissLoading();
        }
    }

    /**
     * Message codes: 0 search, 2 load failure, 3 download error, 4 download finished, 5 download
     * progress, 10 first page ready, 11 next page ready.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Search resets paging to the first page; an empty keyword loads trending
                // directly, and any other keyword goes through translation first.
                case 0://search
                    searchKeyword = msg.getData().getString("editsext_search");
                    loadingDialog.show();
                    page = 1;
                    offset = 0;
                    loadType = 0;
                    if(TextUtils.isEmpty(searchKeyword)){
                        String path = "http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset;
                        requestUrl(path);
                    }else {
                        translateAndSearch();
                    }
                    break;

                // Stops the dialog, refresh indicator and load-more spinner, whatever request
                // failed.
                case 2:
                    dismissLoading();
                    if (gridView != null) {
                        gridView.getSwipeToRefresh().setRefreshing(false);
                        gridView.hideMoreProgress();
                    }
                    // A failed load-more undoes onLoadMore's increment, so the next scroll asks
                    // for the same page; offset is unchanged because only a parsed response sets
                    // it.
                    if (loadType == 1 && page > 1) {
                        page--;
                    }
                    // The no-data panel appears only when nothing was ever received through
                    // onThemesResult and the grid is empty.
                    if ((responseBody == null || responseBody.equals("")) && (adapter == null || adapter.getCount() == 0)) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }

                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                    break;
                // Shows the pause icon on the view tagged "play" plus the id, then explains the
                // failure if it can.
                case 3://download error
                    DownloadTask bean = (DownloadTask) msg.getData().getSerializable("item");
                    if (bean != null) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        if(gridView != null) {
                            ImageView selectImage = (ImageView)gridView.findViewWithTag("play" + bean.materialGiphyId);
                            if(selectImage != null) {
                                selectImage.setVisibility(View.VISIBLE);
                                selectImage.setImageResource(R.drawable.ic_store_pause);
                            }
                        }
                        // Bytes still needed; for fileSize 5000 and downloadLength 2000, 3000
                        // bytes of free external storage are required before the storage toast
                        // stops appearing. When there is room and the network is up, no toast is
                        // shown.
                        long length = bean.fileSize - bean.downloadLength;

                        if (DownloadEnvironment.getExternalAvailableBytes() < length) {
                            ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, 0);
                        } else if (!NetworkUtil.isNetworkAvailable(context)) {
                            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                        }
                    }
                    break;
                // Reads the download map again and rebinds, so the finished item shows its
                // downloaded state.
                case 4://下载完成
                    Logger.logInfoWithContext("cxs",context,"GIF_GIPHY_DOWNLOAD_SUCCESS");
                    if (adapter != null) {
                        materialMap = VideoEditorApplication.getInstance().getDownloadManager().database.getAllDownloadMap();
                        adapter.setData(stickerList, materialMap, true);
                    } else {
                        Logger.logError("MaterialGiphyFragment", "albumGridViewAdapter为空");
                    }
                    break;
                // Progress above 100 is clamped to 100, and 0 is skipped, so a pie is never reset
                // to empty by a first report.
                case 5://更新下载进度
                    String materialID = msg.getData().getString("materialGiphyId");
                    int updateProcess = msg.getData().getInt("process");
                    if (updateProcess > 100) {
                        updateProcess = 100;
                    }

                    if (gridView != null && updateProcess != 0) {
                        // Only a pie view currently in the grid with the tag "process" plus the id
                        // is updated; a scrolled-away item is found by no tag and is skipped.
                        ProgressPieView selectImage = (ProgressPieView) gridView.findViewWithTag("process" + materialID);
                        if(selectImage != null) {
                            selectImage.setProgress(updateProcess);
                        }
                    }
                    break;
                // A first page also clears page back to 1 and hides the no-data panel that an
                // earlier failure may have shown.
                case 10:
                    dismissLoading();
                    noDataLayout.setVisibility(View.GONE);
                    materialMap = VideoEditorApplication.getInstance().getDownloadManager().database.getAllDownloadMap();
                    page = 1;
                    if (adapter != null) {
                        adapter.setData(stickerList, materialMap, true);
                    }
                    gridView.hideMoreProgress();
                    break;
                // A next page keeps page as onLoadMore raised it, so the next load waits until the
                // user scrolls another pageSize items down.
                case 11:
                    dismissLoading();
                    materialMap = VideoEditorApplication.getInstance().getDownloadManager().database.getAllDownloadMap();
                    if (adapter != null) {
                        adapter.setData(stickerList, materialMap, true);
                    }
                    gridView.hideMoreProgress();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Used as the progress report: permille is divided by 10 with integer division, so 537 becomes
     * 53 percent.
     */
    @Override
    public void onDownloadStart(Object object) {
        DownloadTask bean = (DownloadTask) object;
        if (bean != null) {

            int updateProcess = bean.getDownloadPermille() / 10;
            // getData on a message from obtainMessage gives its own bundle, so the id and progress
            // travel with this message.
            Message msg = messageHandler.obtainMessage();
            msg.getData().putString("materialGiphyId", bean.materialGiphyId);
            msg.getData().putInt("process", updateProcess);
            Logger.logError("MaterialGiphyFragment", "updateProcess==" + updateProcess);
            msg.what = 5;
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public synchronized void onDownloadError(Exception e, String msg, Object object) {
        Logger.logError("MaterialGiphyFragment", "updateProcess(Exception e, String msg,Object object)");
        Logger.logError("MaterialGiphyFragment", "msg为" + msg);
        DownloadTask bean = (DownloadTask) object;
        if (bean != null) {
            Logger.logError("MaterialGiphyFragment", "bean.materialID为" + bean.materialGiphyId);
            Logger.logError("MaterialGiphyFragment", "bean.state为" + bean.state);
            bean.state = 6;
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putSerializable("item", bean);
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = 3;
            messageHandler.sendMessage(message);
        }
    }


    @Override
    public void onDownloadFinish(Object object) {
        Logger.logError("MaterialGiphyFragment", "updateFinish");
        DownloadTask bean = (DownloadTask) object;
        Bundle bundle = new Bundle();
        bundle.putString("materialGiphyId", bean.materialGiphyId);
        Message message = Message.obtain();
        message.setData(bundle);
        message.what = 4;
        messageHandler.sendMessage(message);
    }

    /**
     * The reload button, unlike onRefresh, keeps the current offset, so the request continues from
     * the end of the list held.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload_material_list:
                if (NetworkUtil.isNetworkAvailable(context)) {
                    loadingDialog.show();
                    page = 1;
                    nextStartId = 0;
                    loadType = 0;
                    if(TextUtils.isEmpty(searchKeyword)){
                        String path = "http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset;
                        requestUrl(path);
                    }else {
                        String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset + "&q=" + searchKeyword;
                        requestUrl(path);
                    }
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses only while the dialog is showing and its activity is neither finishing nor
     * destroyed, since dismissing a dialog whose window is gone can throw.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() && this.activity != null
                && !this.activity.isFinishing() && !VideoEditorApplication.isActivityDestroyed(this.activity)) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Keeps searchKeyword equal to the edit box while typing, up to 200 characters.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Over 200 characters, the box is reset to the last accepted keyword; setText calls
            // onTextChanged again with that shorter text, which is stored, and the cursor is moved
            // to the end.
            if(s.length() > 200){
                searchEdit.setText(searchKeyword);
                searchEdit.setSelection(searchEdit.length());
                ToastHelperV2.show(getString(R.string.gif_search_text_over));
            }else{
                searchKeyword = s.toString();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    @Override
    public void onLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With page 1, a first visible item between 25 and 49 gives 1 >= 1 and fetches the next
        // page, while item 10 gives 0 and only hides the spinner. After that load succeeds, page
        // stays 2, so the next fetch waits until item 50.
        if (firstVisibleItem / pageSize >= page) {
            if (NetworkUtil.isNetworkAvailable(context)) {

                page++;
                gridView.showMoreProgress();
                // loadType 1 makes a success post message 11, which appends without resetting
                // page, and makes a failure roll page back.
                loadType = 1;

                if(TextUtils.isEmpty(searchKeyword)){
                    String path = "http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset;
                    requestUrl(path);
                }else {
                    String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=" + offset + "&q=" + searchKeyword;
                    requestUrl(path);
                }
            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                gridView.hideMoreProgress();
            }
        } else {
            gridView.hideMoreProgress();
        }
    }

    /**
     * Resets offset and page, so the response takes the page-1 branch in requestUrl and replaces
     * the list when it has items.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            page = 1;
            nextStartId = 0;
            loadType = 0;
            offset = 0;
            if(TextUtils.isEmpty(searchKeyword)){
                String path = "http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset="+offset;
                requestUrl(path);
            }else {
                String path = "http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset="+offset+"&q="+searchKeyword;
                requestUrl(path);
            }
        } else {
            if(gridView != null)
                gridView.getSwipeToRefresh().setRefreshing(false);
            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
        }
    }

    /**
     * Hides the cursor and asks the input method service, reached through the application context,
     * to close the keyboard for the search box's window.
     */
    private void hideKeyboard() {
        searchEdit.setCursorVisible(false);
        ((InputMethodManager) activity.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
