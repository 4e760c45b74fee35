/*
 * Lists music categories fetched page by page from the server and opens the music list for a
 * tapped category. Loads start from refreshIfReady, pull-to-refresh, the reload button or scroll
 * load-more. Each trigger sets page, loadMode and the nextStartId cursor and calls requestData,
 * which sends the request on a new thread and passes the raw reply to the handler as message 1.
 * The handler parses the cursor and return code, converts the reply with Gson, stamps each item
 * with its stored version, and replaces or appends the adapter's items. Those three fields are
 * shared between the triggers and the handler, so the handler acts on their values as they stand
 * when the reply arrives.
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialMusicCategoryAdapter;
import com.pribelio.starmagic.download.MusicCategoryStore;
import com.pribelio.starmagic.network.ApiClient;
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.model.FilterGroup;
import com.pribelio.starmagic.slideshow.activity.ActivityLauncher;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.superlistviewandgridview.OnLoadMoreListener;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperListview;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialMusicCategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, OnLoadMoreListener {

    private Context context;
    private Activity activity;
    private int type;
    private SuperListview listView;
    private MaterialMusicCategoryAdapter adapter;
    private boolean viewCreated = false;
    /**
     * Number of pages the list is expected to hold. onLoadMore compares it with the first visible
     * row and raises it before a load-more request, and the handler lowers it again when that
     * request gets an empty reply.
     */
    private int page = 1;
    /**
     * 0 replaces the adapter's items and 1 appends. The handler reads this field when the reply
     * arrives, not the value passed to requestData.
     */
    private int loadMode;
    /**
     * Rows per page in the onLoadMore threshold; with 50 and page 1, loading more starts once the
     * first visible row reaches 50.
     */
    private int pageSize = 50;
    private View noDataView;
    private Button reloadButton;
    private MusicCategoryStore categoryStore;
    /**
     * Cursor sent as startId. It is zeroed for a first-page load and advanced by the handler only
     * when the server returns a positive nextStartId, so a zero or negative value keeps the old
     * cursor.
     */
    private int nextStartId;
    private boolean pushOpen;
    private int categoryType;
    /**
     * Raw text of the last reply, written on the worker thread; the handler reads its own copy
     * from the message bundle.
     */
    private String responseData;
    /**
     * Set only by setUserVisibleHint; refreshIfReady needs it together with viewCreated.
     */
    private boolean visible = false;
    private LoadingDialog loadingDialog;

    /**
     * The context must be an Activity or the cast throws. Values go into the arguments first and
     * are read back through the getters, so the fields and a recreated fragment see the same
     * values.
     */
    public static MaterialMusicCategoryFragment newInstance(Context context, int position, Boolean push, int category_type) {
        Logger.logInfo("MaterialMusicCategoryFragment", position + "===>initFragment");
        MaterialMusicCategoryFragment fragment = new MaterialMusicCategoryFragment();
        fragment.context = context;
        fragment.activity = (Activity) context;
        Bundle args = new Bundle();
        args.putInt("type", position);
        args.putBoolean("pushOpen", push);
        args.putInt("categoryType", category_type);
        fragment.setArguments(args);
        fragment.type = fragment.getType();
        fragment.pushOpen = fragment.getPushOpen();
        fragment.categoryType = fragment.getCategoryType();
        return fragment;
    }

    /**
     * Each getter returns its default, 0 or false, when there are no arguments or the key is
     * missing.
     */
    private int getType() {
        return getArguments() != null ? getArguments().getInt("type", 0) : 0;
    }

    private boolean getPushOpen() {
        return getArguments() != null ? getArguments().getBoolean("pushOpen", false) : false;
    }

    private int getCategoryType() {
        return getArguments() != null ? getArguments().getInt("categoryType", 0) : 0;
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>onAttach");
        this.activity = activity;
        context = this.activity;
        // Re-reading the arguments here restores the fields on a fragment the system recreated,
        // whose constructor set none of them.
        type = getType();
        pushOpen = getPushOpen();
        categoryType = getCategoryType();
        super.onAttach(activity);
        // A new store is made on each attach, bound to the host activity; item versions are read
        // and saved through it.
        categoryStore = new MusicCategoryStore(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_material_music, container, false);
        listView = (SuperListview) rootView.findViewById(R.id.material_music_listview);
        listView.setOnItemClickListener(this);
        listView.setRefreshListener(this);
        listView.setRefreshColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.blue),
                getResources().getColor(R.color.green), getResources().getColor(R.color.red));
        listView.setLoadMoreListener(this, 1);
        listView.getList().setSelector(R.drawable.listview_select);

        noDataView = rootView.findViewById(R.id.rl_nodata_material);
        reloadButton = (Button) rootView.findViewById(R.id.btn_reload_material_list);

        loadingDialog = LoadingDialog.create(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reload button restarts from the first page: page 1, cursor 0, replace mode,
                // with the loading dialog shown.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    loadingDialog.show();
                    page = 1;
                    nextStartId = 0;
                    loadMode = 0;
                    requestData(loadMode);
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                }
            }
        });

        adapter = new MaterialMusicCategoryAdapter(getActivity(), pushOpen, categoryType, categoryStore);
        listView.setAdapter(adapter);
        // refreshIfReady runs only from here, so the first load happens only if the visible hint
        // was already true when the view was built; a later hint just records visibility.
        viewCreated = true;
        refreshIfReady();
        return rootView;
    }

    /**
     * Starts a first-page load only when the list is empty, so coming back to a filled list sends
     * no request.
     */
    private void refreshIfReady() {
        if (viewCreated && visible) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                noDataView.setVisibility(View.GONE);
                if (adapter == null || adapter.getCount() == 0) {
                    nextStartId = 0;
                    loadingDialog.show();
                    page = 1;
                    loadMode = 0;
                    requestData(loadMode);
                }
            } else {
                //如果没网络 只显示没有数据页面和loading框框自己消失和个提示
                if (adapter == null || adapter.getCount() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                    ToastHelperV2.showResId(R.string.network_bad);
                }
                dismissLoading();
            }
        }
    }

    /**
     * Without network, the no-data page, stopped refresh spinner, toast and dismissed dialog
     * appear only when the list is empty; with items present nothing changes here.
     */
    private void requestData(int mode) {

        if (!NetworkUtil.isNetworkAvailable(context)) {

            if (adapter == null || adapter.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                if (listView != null) {
                    listView.getSwipeToRefresh().setRefreshing(false);
                }
                ToastHelperV2.showResId(R.string.network_bad);
                dismissLoading();
            }

        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The request body carries the cursor plus the app's language, version and
                        // package details; actionId repeats the endpoint path.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("startId", nextStartId);
                        jsonObject.put("lang", VideoEditorApplication.language);
                        jsonObject.put("versionCode", VideoEditorApplication.versionCode);
                        jsonObject.put("versionName", VideoEditorApplication.versionName);
                        jsonObject.put("actionId", "/musicClient/getMusicTypeList.htm?");
                        jsonObject.put("osType", 1);
                        jsonObject.put("pkgName", VideoEditorApplication.packageName);

                        String json = jsonObject.toString();
                        responseData = ApiClient.request("/musicClient/getMusicTypeList.htm?", json);
                        // A null response is still sent, so the handler dismisses the loading
                        // dialog and shows the no-data page.
                        Logger.logError("MaterialMusicCategoryFragment", String.valueOf(responseData));

                        // Message 1 carries the reply in the bundle under request_data, and
                        // handleMessage runs on the handler's thread, where views can be changed.
                        Message message = new Message();
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("request_data", responseData);
                        message.setData(bundle);
                        handler.sendMessage(message);

                    } catch (Exception e) {
                        // An exception is only printed, and no message reaches the handler for
                        // this request.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * Dismisses only when the dialog is showing and the host activity is neither finishing nor
     * destroyed. The load-more progress is hidden in every case, which needs listView to exist.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                if (activity != null && !activity.isFinishing()) {
                    if (!VideoEditorApplication.isActivityDestroyed(activity)) {
                        loadingDialog.dismiss();
                    }
                }
            }
        }
        listView.hideMoreProgress();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    dismissLoading();
                    Bundle bundle = msg.getData();
                    String responseData = bundle.getString("request_data");

                    // An empty or null reply stops the spinner and undoes the page step of a
                    // load-more: with loadMode 1 and page 2, page goes back to 1, so the same
                    // scroll position triggers it again.
                    if (responseData == null || responseData.equals("")) {
                        if (listView != null) {
                            listView.getSwipeToRefresh().setRefreshing(false);
                        }
                        if (loadMode == 1 && page > 1) {
                            page--;
                        }
                        if (adapter == null || adapter.getCount() == 0) {
                            ToastHelperV2.showResId(R.string.network_bad);
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        noDataView.setVisibility(View.GONE);
                        try {
                            JSONObject jObj = new JSONObject(responseData);
                            // getInt throws JSONException when a key is missing; the catch below
                            // then leaves the adapter unchanged.
                            int nextStartId = jObj.getInt("nextStartId");
                            if (nextStartId > 0) {
                                MaterialMusicCategoryFragment.this.nextStartId = nextStartId;
                            }
                            // Only retCode 1 counts as success; any other code shows the network
                            // toast and keeps the current items.
                            int retCode = jObj.getInt("retCode");
                            if (retCode == 1) {
                                FilterGroup musicGroup = new Gson().fromJson(responseData, FilterGroup.class);
                                List<ResourceItem> items = musicGroup.getItems();
                                // Each item's height is set to the version stored for its id;
                                // onItemClick compares it with the width to detect a change.
                                for (int i = 0; i < items.size(); i++)
                                    items.get(i).setHeight(categoryStore.queryVersion(items.get(i).getItemId()));
                                if (loadMode == 0) {
                                    adapter.setItems(items);
                                } else {
                                    adapter.addItems(items);
                                }
                            } else {
                                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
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

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        ResourceItem item = adapter.getMusicItem(position);

        // When width and height differ, the item is saved to the store and its height set to the
        // width, so the row redraws with them equal.
        if (item.getWidth() != item.getHeight()) {
            categoryStore.saveVersion(item);
            item.setHeight(item.getWidth());
            adapter.notifyDataSetChanged();
        }

        // The item id and thumbnail go to the music list as its category id and title, along with
        // pushOpen and categoryType.
        Bundle bundle = new Bundle();
        bundle.putInt("category_type", item.getItemId());
        bundle.putString("categoryTitle", item.getThumbnail());
        bundle.putBoolean("pushOpen", pushOpen);
        bundle.putInt("is_show_add_icon", categoryType);
        // categoryType 1 opens the list for a result with request code 0; other values open it
        // without one.
        if (categoryType == 1) {
            ActivityLauncher.openMusicListForResult(getActivity(), bundle, 0);
        } else {
            ActivityLauncher.openMusicList(getActivity(), bundle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MaterialMusicCategoryFragment", type + "===>setUserVisibleHint=" + isVisibleToUser);
        // Only records visibility; no load starts from here.
        if (isVisibleToUser) {
            visible = true;
        } else {
            visible = false;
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


    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from the first page with the cursor reset; without network only
        // the spinner stops.
        if (NetworkUtil.isNetworkAvailable(context)) {
            page = 1;
            nextStartId = 0;
            loadMode = 0;
            requestData(loadMode);
        } else {
            if (listView != null) {
                listView.getSwipeToRefresh().setRefreshing(false);
            }
            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Integer division: with pageSize 50 and page 2, rows 100 and up give 2 >= 2 and request
        // page 3, while row 60 gives 1 and only hides the progress.
        if ((firstVisibleItem / pageSize) >= page) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                page++;
                listView.showMoreProgress();

                loadMode = 1;// 加载更多
                requestData(loadMode);
            } else {
                ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                listView.hideMoreProgress();
            }
        } else {
            listView.hideMoreProgress();
        }
    }
}
