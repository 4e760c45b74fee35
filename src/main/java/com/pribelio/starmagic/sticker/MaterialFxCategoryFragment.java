/*
 * Shows a grid of effect categories fetched from the server and opens a category's detail screen
 * when one is tapped. Loads start from onCreateView when the page is already visible, from the
 * reload button, from pull-to-refresh, or from scrolling near the end. Each load goes through
 * requestCategories, which builds a JSON request on a worker thread and hands the reply to the
 * handler on the main thread. The handler parses the reply, sets each item's height to the value
 * fxStore holds for its id, and then replaces or appends the adapter's list according to the
 * loadType field, which callers must set before requesting. Paging state lives in pageIndex and
 * nextStartId, which the callers and the handler share.
 */
package com.pribelio.starmagic.sticker;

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
import android.widget.AdapterView;
import android.widget.Button;

import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialFxCategoryAdapter;
import com.pribelio.starmagic.download.CategoryListener;
import com.pribelio.starmagic.model.FilterGroup;
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.network.ApiClient;
import com.pribelio.starmagic.slideshow.activity.ActivityLauncher;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperHeaderGridview;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialFxCategoryFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, OnLoadMoreListener {
    /**
     * Category type read from the arguments; used here only in log tags.
     */
    private int type;
    private SuperHeaderGridview gridView;
    private MaterialFxCategoryAdapter adapter;
    private View noDataView;
    private Button reloadButton;
    private LoadingDialog loadingDialog;
    private Activity activity;
    private Context context;
    private boolean viewCreated = false;
    private boolean userVisible = false;
    /**
     * Start id sent with each request; it is reset to 0 for a fresh load and advanced only when a
     * reply carries a positive nextStartId.
     */
    private int nextStartId;
    private String requestData;
    /**
     * Created in onAttach and shared with the adapter; it supplies and saves the per-category
     * value that onItemClick compares.
     */
    private CategoryListener fxStore;
    /**
     * Copied from the categoryType argument and passed to the adapter; when it is 1, onItemClick
     * opens the detail screen with an extra 0 argument.
     */
    private int showAddIcon;
    private boolean pushOpen;
    /**
     * Count of pages treated as loaded. It only gates onLoadMore and is rolled back after a failed
     * append, because requests send nextStartId rather than this index.
     */
    private int pageIndex = 1;
    private int pageSize = 50;
    /**
     * 0 replaces the adapter list and 1 appends to it. The handler reads it when the reply
     * arrives, so it must be set before requestCategories is called.
     */
    private int loadType;
    /**
     * Sets the context and host activity directly and stores the values in the arguments bundle,
     * then reads them back into fields through the same getters onAttach uses. The context must be
     * an Activity, or the cast throws ClassCastException.
     */
    public static MaterialFxCategoryFragment newInstance(Context context, int type, Boolean pushOpen, int categoryType) {
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>initFragment");
        MaterialFxCategoryFragment fragment = new MaterialFxCategoryFragment();
        fragment.context = context;
        fragment.activity = (Activity) context;
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putBoolean("pushOpen", pushOpen);
        bundle.putInt("categoryType", categoryType);
        fragment.setArguments(bundle);
        fragment.type = fragment.getType();
        fragment.pushOpen = fragment.isPushOpen();
        fragment.showAddIcon = fragment.getCategoryType();
        return fragment;
    }

    /**
     * Returns 0 when there are no arguments or no type key; the other two getters follow the same
     * default rule.
     */
    private int getType() {
        int type = 0;
        if (getArguments() != null) {
            type = getArguments().getInt("type", 0);
        }
        return type;
    }

    private boolean isPushOpen() {
        boolean pushOpen = false;
        if (getArguments() != null) {
            pushOpen = getArguments().getBoolean("pushOpen", false);
        }
        return pushOpen;
    }

    private int getCategoryType() {
        int type = 0;
        if (getArguments() != null) {
            type = getArguments().getInt("categoryType", 0);
        }
        return type;
    }

    /**
     * Reads the fields again from the arguments, because a fragment the system recreates keeps its
     * arguments but not fields set in newInstance. fxStore is built here, before onCreateView
     * hands it to the adapter.
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>onAttach");
        this.activity = activity;
        context = this.activity;
        type = getType();
        pushOpen = isPushOpen();
        showAddIcon = getCategoryType();
        super.onAttach(activity);
        fxStore = new CategoryListener(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>onCreateView");
        View view = inflater.inflate(R.layout.fragment_material_fx, container, false);

        gridView = (SuperHeaderGridview) view.findViewById(R.id.material_fx_listview);
        gridView.setOnItemClickListener(this);
        gridView.setRefreshListener(this);
        gridView.setRefreshColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.blue),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.red));
        gridView.setLoadMoreListener(this, 1);
        gridView.getList().setSelector(R.drawable.listview_select);

        noDataView = view.findViewById(R.id.rl_nodata_material);
        reloadButton = (Button) view.findViewById(R.id.btn_reload_material_list);
        loadingDialog = LoadingDialog.create(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        // The reload button restarts from the first page in replace mode, with the loading dialog
        // shown until the handler's reply hides it; offline it only shows a toast.
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    loadingDialog.show();
                    pageIndex = 1;
                    nextStartId = 0;
                    loadType=0;
                    requestCategories(0);
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                }
            }
        });

        // The adapter gets the same fxStore instance that the handler and onItemClick use.
        adapter = new MaterialFxCategoryAdapter(getActivity(), pushOpen, showAddIcon, fxStore);
        gridView.setAdapter(adapter);
        // viewCreated is set just before refreshIfReady, so the first load can start only after
        // every view it touches exists.
        viewCreated = true;
        refreshIfReady();
        return view;
    }

    /**
     * Starts the first load only when the view exists and the page is visible. It is called from
     * onCreateView, while setUserVisibleHint only records the flag. Online with a non-empty list,
     * nothing is requested; offline with an empty list, the no-data view is shown.
     */
    private void refreshIfReady() {
        if (!viewCreated || !userVisible) {
            return;
        }
        if (NetworkUtil.isNetworkAvailable(context)) {
            noDataView.setVisibility(View.GONE);
            if (adapter == null || adapter.getCount() == 0) {
                nextStartId = 0;
                loadingDialog.show();
                pageIndex = 1;
                loadType=0;
                requestCategories(0);
            }
        } else {
            if (adapter == null || adapter.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            }
            hideLoading();
        }
    }

    /**
     * Offline with an empty list, this shows the no-data view and stops both spinners; offline
     * with items, it returns without touching the views. The handler reads the loadType field, not
     * this parameter.
     */
    private void requestCategories(final int loadType) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            if (adapter == null || adapter.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                if (gridView != null) {
                    gridView.getSwipeToRefresh().setRefreshing(false);
                }
                hideLoading();
            }
            return;
        }
        // The request runs off the main thread and posts its result back through the handler,
        // which does all view work. If the request throws, an empty message is sent so the
        // handler treats it as a failed reply.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    // nextStartId is read on the worker thread at send time, so it holds whatever
                    // the caller set just before.
                    data.put("startId", nextStartId);
                    data.put("lang", VideoEditorApplication.language);
                    data.put("versionCode", VideoEditorApplication.versionCode);
                    data.put("versionName", VideoEditorApplication.versionName);
                    data.put("actionId", "/fxClient/getFxTypeList.htm?");
                    data.put("osType", 1);
                    data.put("pkgName", VideoEditorApplication.packageName);
                    String param = data.toString();
                    requestData = ApiClient.request("/fxClient/getFxTypeList.htm?", param);

                    Logger.logError("MaterialFxCategoryFragment", requestData.toString());
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle b = new Bundle();
                    b.putString("request_data", requestData);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Created on the thread that builds the fragment, so handleMessage runs there and can touch
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Hiding first means every reply, good or bad, ends the loading dialog and the
                    // load-more progress.
                    hideLoading();
                    String requestData = msg.getData().getString(
                            "request_data");
                    if (requestData == null || requestData.equals("")) {
                        if (gridView != null) {
                            gridView.getSwipeToRefresh().setRefreshing(false);
                        }
                        // A failed append undoes the increment from onLoadMore, so the same page
                        // is asked for again on the next scroll; for example, pageIndex 2 goes
                        // back to 1.
                        if (loadType == 1 && pageIndex > 1) {
                            pageIndex--;
                        }
                        // When items are already shown, a failed request leaves them in place and
                        // shows no toast.
                        if (adapter == null || adapter.getCount() == 0) {
                            ToastHelperV2.showResId(R.string.network_bad);
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        noDataView.setVisibility(View.GONE);
                        try {
                            JSONObject resultJson = new JSONObject(
                                    requestData);

                            int resNextStartId = resultJson
                                    .getInt("nextStartId");

                            // A nextStartId of 0 or below keeps the previous start id, so the next
                            // request repeats it.
                            if (resNextStartId > 0) {
                                nextStartId = resNextStartId;
                            }
                            // Only retCode 1 updates the list. Any other code shows a network
                            // toast and leaves the adapter unchanged, and a JSONException also
                            // leaves it unchanged, with no message.
                            int retCode = resultJson.getInt("retCode");

                            if (retCode == 1) {
                                Gson gs = new Gson();
                                FilterGroup fg = gs.fromJson(requestData,
                                        FilterGroup.class);
                                List<ResourceItem> categories = fg.getItems();
                                for (int i = 0; i < categories.size(); i++) {
                                    ResourceItem category = categories.get(i);
                                    // The item's height is overwritten with the value fxStore
                                    // holds for this id, so onItemClick can compare it with the
                                    // item's width.
                                    int width = fxStore.queryVersion(category.getItemId());
                                    category.setHeight(width);
                                }
                                if (loadType == 0) {
                                    adapter.setCategories(categories);
                                } else {
                                    adapter.appendCategories(categories);
                                }
                            } else {
                                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()
                && (activity != null) && !activity.isFinishing() && !VideoEditorApplication.isActivityDestroyed(activity)) {

            loadingDialog.dismiss();
        }
        gridView.hideMoreProgress();
    }

    /**
     * Opens the detail screen for the tapped category, passing its id, its thumbnail as the title,
     * and the pushOpen and showAddIcon flags. Before opening, if the category's width differs from
     * its height, its width is saved through fxStore and copied into height, so the next tap finds
     * them equal.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResourceItem category = adapter.getCategory(position);

        // 判断某个分类下的更新变化
        if (category.getWidth() != category.getHeight()) {
            fxStore.saveVersion(category);
            category.setHeight(category.getWidth());
            // 更新完以后更新界面
            adapter.notifyDataSetChanged();
        }
        Bundle data = new Bundle();
        data.putInt("category_type", category.getItemId());
        data.putString("categoryTitle", category.getThumbnail());
        data.putBoolean("pushOpen", pushOpen);
        data.putInt("is_show_add_icon", showAddIcon);
        if (showAddIcon == 1) {
            ActivityLauncher.openCategoryDetail(getActivity(), data, 0);
        } else {
            ActivityLauncher.openCategoryDetail(getActivity(), data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only records visibility; loading on visibility happens through refreshIfReady during
     * onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialFxCategoryFragment", type + "===>setUserVisibleHint=" + isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
        } else {
            userVisible = false;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pull-to-refresh resets paging and replaces the list; offline it stops the spinner at once
     * and shows a toast.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            pageIndex = 1;
            nextStartId = 0;
            loadType=0;
            requestCategories(0);
        } else {
            if (gridView != null) {
                gridView.getSwipeToRefresh().setRefreshing(false);
            }
            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
        }
    }

    /**
     * Asks for another page only when the item count fills every page counted so far. With
     * pageSize 50 and pageIndex 1, 50 items gives 50 / 50 = 1 >= 1, so pageIndex becomes 2 and an
     * append starts; 49 items gives 0 < 1 and only hides the progress. Because of integer
     * division, a partly filled last page stops further loads.
     */
    @Override
    public void onLoadMore(int itemCount, int lastPosition, int threshold) {

        //如果总数大于当前页数，表示有更多数据
        if (itemCount / pageSize >= pageIndex) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                pageIndex++;
                gridView.showMoreProgress();
                loadType=1;
                requestCategories(1);
            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                gridView.hideMoreProgress();
            }
        } else {
            gridView.hideMoreProgress();
        }
    }
}
