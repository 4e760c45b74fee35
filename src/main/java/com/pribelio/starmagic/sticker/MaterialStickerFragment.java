/*
 * Shows a paged grid of downloadable materials fetched from a server, loading the first page once
 * the view exists and the fragment is visible to the user. loadMaterials runs the HTTP request on
 * a new thread, stores the body in responseJson and posts a message code to handler. handler then
 * works on the looper of the thread that built the fragment: it parses the body with Gson and
 * either replaces the grid contents (10) or appends to them (11), or reports failure (2). Download
 * callbacks reach this fragment through the application's downloadListener and are turned into
 * messages 3, 4 and 5. Pull-to-refresh and the reload button restart at page 1, while load-more
 * advances currentPage, which a failure rolls back.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialListViewAdapter;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.UrlEncoder;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.ConfigServer;

/**
 * The lint suppression is needed because of the argument-taking constructor. When the framework
 * recreates a fragment it uses the no-argument constructor, so type, selectable and mode fall back
 * to their defaults, and only context and activity are restored, by onAttach.
 */
@SuppressLint("ValidFragment")
public class MaterialStickerFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MaterialDownloadListener, OnLoadMoreListener {
    /**
     * Set by the constructor and replaced in onAttach; onCreateView falls back to getActivity()
     * and then to the application instance if it is still null.
     */
    private Context context;
    private Activity activity;
    private LoadingDialog loadingDialog;
    private SuperHeaderGridview gridView;
    private RelativeLayout noDataLayout;
    /**
     * Created in initViews, so it is non-null once the view exists; an empty adapter is what
     * requestDataIfVisible and message 2 treat as nothing loaded yet.
     */
    private MaterialListViewAdapter adapter = null;
    /**
     * Holds every material loaded so far: message 10 replaces it with page 1 and message 11
     * appends each further page to it.
     */
    private ArrayList<MusicMaterial> materialList;
    private ArrayList<MusicMaterial> newMaterialList;
    private Button reloadButton;
    /**
     * Written on the loader thread before the message is posted and read by handler afterwards; it
     * keeps the last body read, so message 2 only shows the no-data layout if no body has ever
     * arrived.
     */
    private String responseJson;
    private int materialType;
    private boolean selectable;
    private int mode;
    /**
     * isViewCreated and isVisibleToUser must both be true before requestDataIfVisible fetches;
     * whichever of onCreateView or setUserVisibleHint(true) happens last triggers the first load.
     */
    private boolean isViewCreated = false;
    private boolean isVisibleToUser = false;
    /**
     * 1-based page number sent as the page parameter; pageSize is sent as item and also drives the
     * load-more test in onLoadMore.
     */
    private int currentPage = 1;
    private int pageSize = 50;
    /**
     * Set to true when a visible hint or a first-page request starts, and reset only in onAttach
     * and onDestroyView. Completing a load does not clear it, so after the first visible hint,
     * later hints skip requestDataIfVisible until the view is destroyed or the fragment is
     * re-attached.
     */
    private boolean isLoading;

    /**
     * Inflated in initViews; its visibility is set from the ad-free check in onResume and from
     * whether page 1 returned any items.
     */
    private View adView = null;

    public MaterialStickerFragment() {

    }

    /**
     * The context is cast to Activity, so passing any other kind of Context throws
     * ClassCastException here.
     */
    public MaterialStickerFragment(Context context, int type, Boolean selectable, int mode) {
        Logger.logInfo("MaterialStickerFragment", type + "===>initFragment");
        this.context = context;
        this.activity = (Activity) context;
        this.materialType = type;
        this.selectable = selectable;
        this.mode = mode;
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialStickerFragment", materialType + "===>onAttach");
        // Re-attaching replaces the constructor's context with the live activity and clears
        // isLoading, so the next visible hint can request data again.
        this.activity = activity;
        this.context = activity;
        isLoading = false;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialStickerFragment", materialType + "===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialStickerFragment", materialType + "===>onDestroyView");
        // Clearing isLoading lets setUserVisibleHint trigger a request again once the view is
        // recreated.
        isLoading = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialStickerFragment", materialType + "===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment", materialType + "===>onCreateView");
        View v = inflater.inflate(R.layout.fragment_material_sticker, container, false);

        // Fallback order is the stored context, then the host activity, then the application, so
        // later network checks and the dialog always get some context.
        if (context == null) {
            context = getActivity();
        }
        if (context == null) {
            context = VideoEditorApplication.getInstance();
        }

        initViews(inflater, v);

        // The dialog must exist before requestDataIfVisible runs, because that method shows it.
        // Back can cancel it, but a touch outside cannot.
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The flag is set before the call so that a fragment that is already visible starts
        // loading as soon as its view exists.
        isViewCreated = true;
        requestDataIfVisible();
        return v;
    }

    /**
     * Fetches page 1 only while the adapter is empty, so returning to a tab that already has data
     * does not reload it. When offline, it shows the no-data layout and hides the ad only if
     * nothing is loaded, and it dismisses the dialog either way.
     */
    private void requestDataIfVisible() {
        if (isViewCreated && isVisibleToUser) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                noDataLayout.setVisibility(View.GONE);
                if (adapter == null || adapter.getCount() == 0) {
                    loadingDialog.show();
                    currentPage = 1;
                    isLoading = true;
                    loadMaterials(currentPage, pageSize, 1, 0);
                }
            } else {
                if (adapter == null || adapter.getCount() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);
                    ToastHelperV2.showResId(R.string.network_bad);
                }

                hideLoadingDialog();
            }
        }
    }

    /**
     * Dismisses only while the dialog is showing and the host activity is neither finishing nor
     * destroyed, because dismissing a dialog whose window has gone can throw.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()
                && activity != null && !activity.isFinishing()
                && !VideoEditorApplication.isActivityDestroyed(activity)) {
            loadingDialog.dismiss();
        }
    }

    @SuppressWarnings("deprecation")
    public void initViews(LayoutInflater inflater, View v) {
        gridView = (SuperHeaderGridview) v.findViewById(R.id.lv_emoji_list_material);
        gridView.setRefreshListener(this);
        gridView.setRefreshColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.blue), getResources().getColor(R.color.green),
                getResources().getColor(R.color.red));
        // Registers this fragment for load-more callbacks, which arrive in onLoadMore.
        gridView.setLoadMoreListener(this, 1);
        gridView.getList().setSelector(R.drawable.listview_select);
        noDataLayout = (RelativeLayout) v.findViewById(R.id.rl_nodata_material);
        reloadButton = (Button) v.findViewById(R.id.btn_reload_material_list);

        adView = LayoutInflater.from(activity).inflate(R.layout.item_material_ad_view, null);
        // Ad width is the screen width minus 20 dp: for example, a 1080 px screen at density 3
        // gives 1080 - 60 = 1020 px, with a height of 50 dp (150 px).
        int width = VideoEditorApplication.getScreenWidth(context, true) - DisplayUtil.dpToPx(context, 20.0F);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, DisplayUtil
                .dpToPx(context, 50.0F));
        adView.setLayoutParams(layoutParams);

        if (VideoEditorApplication.isTablet() && !VideoEditorApplication.isFullScreen()) {
        }
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The adapter receives the grid view itself as well as the selectable and mode flags given
        // to the constructor.
        adapter = new MaterialListViewAdapter(inflater, context, gridView, selectable, mode);
        gridView.setAdapter(adapter);

        reloadButton.setOnClickListener(this);
    }

    /**
     * The reload button always refetches page 1 with a loading dialog, without checking the
     * adapter count or isLoading the way requestDataIfVisible does.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload_material_list:
                if (NetworkUtil.isNetworkAvailable(context)) {
                    loadingDialog.show();
                    currentPage = 1;
                    loadMaterials(currentPage, pageSize, 1, 0);
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialStickerFragment", materialType + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialStickerFragment", materialType + "===>setUserVisibleHint=" + isVisibleToUser);
        // While visible, this fragment becomes the application-wide download listener, so download
        // progress, errors and completion are delivered here.
        if (isVisibleToUser) {
            VideoEditorApplication.getInstance().downloadListener = this;
            this.isVisibleToUser = true;
        } else {
            this.isVisibleToUser = false;
        }
        // context is null for a fragment made with the no-argument constructor before onCreateView
        // or onAttach, so no request is attempted then. If no activity is available yet, the
        // method returns before the super call.
        if (isVisibleToUser && !isLoading && context != null) {
            isLoading = true;
            if (activity == null) {
                if (getActivity() == null) {
                    return;
                } else {
                    activity = getActivity();
                }
            }
            requestDataIfVisible();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Claims the download listener again after resuming while visible, so callbacks come back
        // here.
        if (isVisibleToUser) {
            VideoEditorApplication.getInstance().downloadListener = this;
        }

        // Decided on every resume, so a change to the ad-free state shows up the next time the
        // fragment resumes.
        if (AdUtils.isAdFree(context)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // Redraws the grid before the fragment starts, so item states that changed while it was
        // stopped are shown.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the GET query from the page, item count, material type and device details, with the
     * version name double URL-encoded. The mode parameter hides the field of the same name: 0
     * posts message 10 (replace the list) and anything else posts 11 (append).
     */
    private void loadMaterials(final int currentPage, final int itemCount, final int mType, final int mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String tmpUrl = ConfigServer.getMaterialUrl() + "getMaterialList";
                    String url = tmpUrl
                            + "&pkgname=" + VideoEditorApplication.packageName
                            + "&page=" + currentPage
                            + "&item=" + itemCount
                            + "&lang=" + VideoEditorApplication.language
                            + "&osType=" + 1
                            + "&materialType=" + mType
                            + "&versionCode=" + VideoEditorApplication.versionCode
                            + "&versionName=" + UrlEncoder.doubleUrlEncode(VideoEditorApplication.versionName)
                            + "&screenResolution=" + VideoEditorApplication.screenWidth
                            + "*" + VideoEditorApplication.screenHeight;

                    HttpClient httpclient = new DefaultHttpClient();
                    // Only the connection timeout is set, at 15000 ms (15 seconds).
                    httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 15000);
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = httpclient.execute(httpGet);

                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // A non-200 status, a missing entity, a ret other than 1, and exceptions all
                    // post message 2.
                    if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity entity = httpResponse.getEntity();
                        if (entity != null) {
                            //JSON字符串
                            responseJson = EntityUtils.toString(entity);
                            JSONObject responseObj = new JSONObject(responseJson);
                            // getInt throws JSONException when "ret" is absent; the catch below
                            // turns that into message 2 as well.
                            int ret = responseObj.getInt("ret");
                            if (ret == 1) {
                                if (mode == 0) {
                                    handler.sendEmptyMessage(10);
                                } else {
                                    handler.sendEmptyMessage(11);
                                }
                            } else {
                                Logger.logInfo("MaterialStickerFragment", "获取失败,没有更新......");

                                handler.sendEmptyMessage(2);
                            }
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo("MaterialStickerFragment", "连接服务器失败.....");
                    handler.sendEmptyMessage(2);

                }
            }
        }).start();

    }


    // 更新UI
    private Handler handler = new Handler() {

        // The codes are 2 for a failed list fetch, 3 for a failed download, 4 for a finished
        // download, 5 for download progress, and 10 and 11 for page results.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // Stops both the pull-to-refresh spinner and the footer progress, since the failed
                // request could have come from either.
                case 2:
                    hideLoadingDialog();
                    if (gridView != null) {
                        gridView.getSwipeToRefresh().setRefreshing(false);
                        gridView.hideMoreProgress();
                    }
                    // Undoes the increment made by onLoadMore: if page 3 fails, currentPage goes
                    // back to 2, so the next load-more asks for page 3 again. A failed page 1
                    // stays at 1.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    if ((responseJson == null || responseJson.equals(""))
                            && (adapter == null || adapter.getCount() == 0)) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    ToastHelperV2.showResIdWithDuration(
                            R.string.network_bad, -1, 0);
                    break;
                // Needs the remaining bytes fileSize - downloadLength: a 10 MB file with 4 MB done
                // needs 6 MB. If less than that is free, a storage-full toast is shown; otherwise
                // an offline device gets the network toast, and anything else shows no toast.
                case 3:// 下载失败
                    Bundle failBundle = msg.getData();
                    DownloadTask failTask = (DownloadTask) failBundle.getSerializable("item");
                    if (failTask != null) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (DownloadEnvironment.getExternalAvailableBytes() < failTask.fileSize - failTask.downloadLength) {
                            ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, 0);
                        } else if (!NetworkUtil.isNetworkAvailable(context)) {
                            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                        }
                    }
                    break;
                // Looks up the item's status icon by the tag "play" plus the material id, for
                // example "play57", and sets it to the added icon before the adapter redraws.
                case 4: // 更新下载主题
                    Bundle mBundle = msg.getData();
                    int mMaterialID = mBundle.getInt("materialID");

                    if (gridView != null) {
                        ImageView iv_download_thumb_state = (ImageView) gridView
                                .findViewWithTag("play" + mMaterialID);
                        if (iv_download_thumb_state != null) {
                            iv_download_thumb_state.setVisibility(View.VISIBLE);
                            iv_download_thumb_state.setImageResource(R.drawable.ic_store_add);
                        }
                    } else {
                        Logger.logInfo("MaterialStickerFragment", "gv_album_list为空");
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        Logger.logInfo("MaterialStickerFragment", "albumGridViewAdapter为空");
                    }

                    break;
                case 5: // 更新下载状态
                    Bundle process_mBundle = msg.getData();
                    int process_mMaterialID = process_mBundle.getInt("materialID");
                    int process = process_mBundle.getInt("process");
                    if (process > 100) {
                    }

                    break;

                // Page 1 result: the items are parsed, their download states are refreshed, and
                // they replace everything in the adapter, which resets currentPage to 1.
                case 10:
                    hideLoadingDialog();
                    noDataLayout.setVisibility(View.GONE);
                    Gson gson = new Gson();
                    //使用GSON 解析JSON返回数据格式
                    MusicCategory mMusicResponse = gson.fromJson(responseJson, MusicCategory.class);
                    String genre = mMusicResponse.getTitle();
                    materialList = new ArrayList<MusicMaterial>();
                    materialList = mMusicResponse.getMusics();

                    for (int i = 0; i < materialList.size(); i++) {
                        // Each item's genre and file name get the category title as a prefix, so a
                        // title "Love" and a file "a.zip" become "Lovea.zip".
                        materialList.get(i).setGenre(genre + materialList.get(i).getGenre());
                        materialList.get(i).setFileName(genre + materialList.get(i).getFileName());
                    }
                    DownloadEnvironment.updateMaterialStates(context, materialList);
                    // The ad is shown only when page 1 has at least one item.
                    if (materialList.size() > 0) {
                        adView.setVisibility(View.VISIBLE);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                    currentPage = 1;
                    adapter.clearMaterials();
                    adapter.addMaterials(materialList, true);
                    gridView.hideMoreProgress();//停止加载更多
                    break;
                // Load-more result: parsed and prefixed the same way as message 10, then appended
                // to materialList and to the adapter. currentPage was already advanced by
                // onLoadMore.
                case 11:
                    hideLoadingDialog();
                    noDataLayout.setVisibility(View.GONE);
                    gson = new Gson();
                    //使用GSON 解析JSON返回数据格式
                    mMusicResponse = gson.fromJson(responseJson, MusicCategory.class);
                    genre = mMusicResponse.getTitle();
                    newMaterialList = new ArrayList<MusicMaterial>();
                    newMaterialList = mMusicResponse.getMusics();

                    for (int i = 0; i < newMaterialList.size(); i++) {
                        newMaterialList.get(i).setGenre(genre + newMaterialList.get(i).getGenre());
                        newMaterialList.get(i).setFileName(genre + newMaterialList.get(i).getFileName());
                    }
                    DownloadEnvironment.updateMaterialStates(context, newMaterialList);
                    materialList.addAll(newMaterialList);
                    adapter.addMaterials(newMaterialList, true);
                    gridView.hideMoreProgress();//停止加载更多
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onDownloadStart(Object otherObj) {
        // Converts per-mille progress to a whole percent by integer division, so 537 becomes 53.
        // Integer.parseInt throws NumberFormatException if materialID is not numeric.
        DownloadTask task = (DownloadTask) otherObj;
        if (task != null) {
            int process = task.getDownloadPermille() / 10;

            Message mMessage = handler.obtainMessage();
            mMessage.getData().putInt("materialID", Integer.parseInt(task.materialID));
            mMessage.getData().putInt("process", process);
            mMessage.what = 5;
            handler.sendMessage(mMessage);
        }
    }

    //下载失败
    @Override
    public synchronized void onDownloadError(Exception e, String msg, Object otherObj) {
        // Sets the task's state to 6 and passes the task to handler as message 3. Because the
        // method is synchronized, concurrent error callbacks on this fragment run one at a time.
        Logger.logInfo("MaterialStickerFragment", "updateProcess(Exception e, String msg,Object object)");
        Logger.logInfo("MaterialStickerFragment", "msg为" + msg);
        DownloadTask downloadTask = (DownloadTask) otherObj;

        if (downloadTask != null) {
            Logger.logInfo("MaterialStickerFragment", "bean.materialID为" + downloadTask.materialID);
            Logger.logInfo("MaterialStickerFragment", "bean.state为" + downloadTask.state);

            downloadTask.state = 6;

            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putSerializable("item", downloadTask);

            Message mMessage = Message.obtain();
            mMessage.setData(bundle);
            mMessage.what = 3;
            handler.sendMessage(mMessage);

        }

    }

    @Override
    public void onDownloadFinish(Object otherObj) {
        Logger.logInfo("MaterialStickerFragment", "updateFinish");
        DownloadTask bean = (DownloadTask) otherObj;

        Logger.logInfo("MaterialStickerFragment", "materialID" + bean.materialID);
        Logger.logInfo("MaterialStickerFragment", "bean.sFileName" + bean.sFileName);
        Logger.logInfo("MaterialStickerFragment", "bean.sFilePath" + bean.sFilePath);
        Logger.logInfo("MaterialStickerFragment", "bean.materialOldVerCode" + bean.materialOldVerCode);
        Logger.logInfo("MaterialStickerFragment", "bean.materialVerCode" + bean.materialVerCode);
        Logger.logInfo("MaterialStickerFragment", "bean.fileSize" + bean.fileSize);
        Logger.logInfo("MaterialStickerFragment", "filePath" + bean.sFilePath + File.separator + bean.sFileName);
        // The combined path and its companion with the ".size" suffix are built only for the log
        // lines around them.
        String zipName = bean.sFileName;
        String zipPath = bean.sFilePath;
        final String filePath = zipPath + File.separator + zipName;
        String filePathTag = filePath + ".size";
        Logger.logInfo("MaterialStickerFragment", "filePath" + filePath);
        Logger.logInfo("MaterialStickerFragment", "zipPath" + zipPath);
        Logger.logInfo("MaterialStickerFragment", "zipName" + zipName);
        Logger.logInfo("MaterialStickerFragment", "解压完成状态");

        // Resets the task's downloaded-byte count before the grid is told that the item has
        // finished.
        bean.downloadLength = 0;


        Bundle bundle = new Bundle();
        // Only the numeric material id goes to handler; message 4 uses it to find the item's icon
        // by tag.
        bundle.putInt("materialID", Integer.parseInt(bean.materialID));

        Message mMessage = Message.obtain();
        mMessage.setData(bundle);
        mMessage.what = 4;
        handler.sendMessage(mMessage);

    }

    @Override
    public void onLoadMore(int itemsCount, int maxLastVisiblePosition, int type) {

        // Requests another page only if the grid holds at least currentPage full pages. For
        // example, 50 items on page 1 gives 50/50 = 1 >= 1, so page 2 is fetched. If page 2 adds
        // only 30, 80/50 = 1 < 2, and a short page stops paging.
        if ((itemsCount / pageSize) >= currentPage) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                // The page is advanced before the request; message 2 takes it back if the request
                // fails.
                currentPage++;

                gridView.showMoreProgress();
                loadMaterials(currentPage, pageSize, 1, 1);
            } else {
                ToastHelperV2.showResIdWithDuration(
                        R.string.network_bad, -1, 0);
                gridView.hideMoreProgress();
            }

        } else {
            gridView.hideMoreProgress();
        }

    }

    @Override
    public void onRefresh() {
        // A refresh reloads page 1, which goes through message 10 and replaces the whole list.
        // When offline, the spinner is stopped at once, since no request will finish.
        if (NetworkUtil.isNetworkAvailable(context)) {
            currentPage = 1;
            loadMaterials(currentPage, pageSize, 1, 0);
        } else {
            if (gridView != null) {
                gridView.getSwipeToRefresh().setRefreshing(false);
            }
            ToastHelperV2.showResIdWithDuration(
                    R.string.network_bad, -1, 0);
        }

    }
}
