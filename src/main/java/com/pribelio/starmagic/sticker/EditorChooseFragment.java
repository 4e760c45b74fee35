/*
 * One tab of a media chooser that lists grouped clips (EditItem) and reports taps on the
 * MessageBus. Arguments set in newInstance are copied into fields when the fragment attaches;
 * onCreateView then builds the list and calls loadData. loadData reuses a matching non-empty list
 * cached in MainActivity's static fields, or else queries ClipQuery on a worker thread, sorts the
 * result and refills the cache. Worker threads hand results back through the handler, and
 * dataLoaded together with viewReady decides whether a visibility change must start a new load. A
 * footer row opens the system content picker for files from other apps.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.EditListAdapter;
import com.pribelio.starmagic.media.ClipQuery;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.slideshow.activity.EditorChooseActivityTab;
import com.pribelio.starmagic.slideshow.activity.MainActivity;
import com.pribelio.starmagic.tool.EditItem;
import com.pribelio.starmagic.tool.ImageDetailInfo;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditorChooseFragment extends Fragment implements
        AdapterView.OnItemClickListener {
    /**
     * Host activity, cast on attach; a host of any other type fails with ClassCastException. Its
     * showLoading and hideLoading frame each query.
     */
    private EditorChooseActivityTab activity;
    /**
     * When false, filterItems removes some entries and resets file indexes before they are
     * displayed.
     */
    private boolean recordResult;
    /**
     * Bound to the looper of the thread that creates the fragment; worker threads post adapter
     * updates through it.
     */
    private Handler handler = new Handler();
    /**
     * True once a load has started; reset on attach and when the view is destroyed.
     */
    private boolean dataLoaded;
    /**
     * Set once onCreateView has built the list, so setUserVisibleHint never loads into a missing
     * ListView.
     */
    private boolean viewReady = false;
    private LoadingDialog helper;
    private ResultListener resultListener = new ResultListener();
    private ViewGroup footerView;
    /**
     * These defaults hold only until bindActivity copies the arguments over them.
     */
    private String loadType = "video"; // default value
    private int filterType = ClipQuery.VIDEO;
    /**
     * Compared with the string 'false' in openSystemPicker to choose video only, or video and
     * images.
     */
    private String bottomShow = "false";
    private String editorType = "editor_all";

    private ListView listView;
    private EditListAdapter adapter;
    /**
     * The list currently shown; it can be the same object as one of MainActivity's cached lists.
     */
    List<EditItem> items;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true).cacheOnDisk(false).cacheInMemory(false).build();

    /**
     * The keys written here are the ones bindActivity reads back.
     */
    public static EditorChooseFragment newInstance(String loadType,
                                                   int filterType, String editorType, String bottomShow,
                                                   Boolean isRecordResult) {
        EditorChooseFragment f = new EditorChooseFragment();
        Bundle args = new Bundle();
        args.putString("load_type", loadType);
        args.putInt("filterType", filterType);
        args.putString("editor_type", editorType);
        args.putString("bottom_show", bottomShow);
        args.putBoolean("isRecordResult", isRecordResult);
        f.setArguments(args);
        return f;
    }

    /**
     * Binds on every call; the Activity overload below binds only under API 23, so newer releases
     * rely on this one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logInfo("EditorChooseFragment", filterType + "onAttach context");
        bindActivity((Activity) context);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            Logger.logInfo("EditorChooseFragment", filterType + "onAttach activity");
            bindActivity(activity);
        }
    }

    /**
     * Without arguments, the field defaults stay. dataLoaded is cleared so the next view creation
     * or visible tab loads again.
     */
    private void bindActivity(Activity activity) {
        this.activity = (EditorChooseActivityTab) activity;
        if (getArguments() != null) {
            loadType = getArguments().getString("load_type");
            filterType = getArguments().getInt("filterType");
            editorType = getArguments().getString("editor_type");
            bottomShow = getArguments().getString("bottom_show");
            recordResult = getArguments().getBoolean("isRecordResult");
        }
        dataLoaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    /**
     * Clearing dataLoaded lets a later setUserVisibleHint(true) start a fresh load.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataLoaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logInfo("EditorChooseFragment", filterType + "onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logInfo("EditorChooseFragment", filterType + "onCreateView");

        prepareView();

        helper = LoadingDialog.create(activity);

        View view = inflater.inflate(R.layout.fragment_editor_choose,
                container, false);
        initListView(view);
        viewReady = true;
        // Falls back to getActivity when no attach callback bound the host.
        if (activity == null) {
            activity = (EditorChooseActivityTab) getActivity();
        }
        // Runs last because it needs listView and activity from the steps above.
        loadData();
        return view;
    }

    public void initListView(View view) {
        listView = (ListView) view.findViewById(R.id.editor_list);
        listView.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the footer and adapter on each call, then fills the list from the cache or from a
     * query.
     */
    public void loadData() {
        Logger.logInfo("EditorChooseFragment", filterType + "initData");
        // The footer is added before setAdapter, which older ListView releases require.
        addFooter();

        adapter = new EditListAdapter(activity);
        listView.setAdapter(adapter);

        // An empty MainActivity.loadType means nothing is cached yet, so a query always runs.
        // Otherwise a cached list for this tab's loadType is reused only when it is non-empty; for
        // example, loadType 'image' with an empty imageItems falls through to queryItems.
        if (!MainActivity.loadType.isEmpty()) {
            if (loadType.equals("image/video")
                    && (MainActivity.imageVideoItems != null && MainActivity.imageVideoItems
                    .size() > 0)) {
                MainActivity.loadType = "image/video";
                // items now points at the cached list itself, so removals made by filterItems also
                // shrink MainActivity.imageVideoItems.
                items = MainActivity.imageVideoItems;
                filterItems();
            } else if (loadType.equals("video")
                    && (MainActivity.videoItems != null && MainActivity.videoItems
                    .size() > 0)) {
                MainActivity.loadType = "video";
                items = MainActivity.videoItems;
                filterItems();
            } else if (loadType.equals("image")
                    && (MainActivity.imageItems != null && MainActivity.imageItems
                    .size() > 0)) {
                MainActivity.loadType = "image";
                items = MainActivity.imageItems;
                filterItems();
            } else {
                queryItems(loadType, filterType);
            }
        } else {
            queryItems(loadType, filterType);
        }
        // Set as soon as the load starts, not when results arrive, so visibility changes during
        // the query do not start a second load.
        dataLoaded = true;
    }

    /**
     * Edits items on a new thread, then posts setItems to the handler's thread. With recordResult
     * false, entries with type -1 and itemType 1 are removed, and every file index above 0 in the
     * other entries is set to 0.
     */
    private void filterItems() {
        new Thread() {
            public void run() {
                if (!recordResult) {
                    // Walks backwards so that a removal never shifts entries still waiting to be
                    // visited.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        EditItem item = items.get(i);
                        if (item.type == -1) {
                            if (item.itemType == 1) {
                                items.remove(item);
                            }
                        } else {
                            for (ImageDetailInfo imageInfo : item.files) {
                                if (imageInfo.index > 0) {
                                    imageInfo.index = 0;
                                }
                            }
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                    }
                });
            }
        }.start();
    }

    private void addFooter() {
        footerView = (ViewGroup) LayoutInflater.from(activity).inflate(
                R.layout.choose_tail_layout, null);

        footerView.findViewById(R.id.ln_choose_manual_search)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Falls back to getActivity when activity is still unset.
                        if (activity == null) {
                            activity = (EditorChooseActivityTab) EditorChooseFragment.this.getActivity();
                        }
                        Logger.logInfoWithContext("devlog", activity, "CLICK_CLIP_SELECT_FROM_OTHER_APP");
                        openSystemPicker();
                    }
                });

        View spaceView = footerView.findViewById(R.id.ln_choose_space);
        // The spacer is a quarter of the screen height; for example, 480 px on a display 1920 px
        // tall.
        int hTemp = getResources().getDisplayMetrics().heightPixels / 4;

        spaceView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, hTemp));
        listView.addFooterView(footerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("EditorChooseFragment", filterType + "===>setUserVisibleHint="
                        + isVisibleToUser);
        // Loads only when the tab becomes visible after onCreateView, and only if no load has
        // started; hiding the tab does nothing.
        if (isVisibleToUser) {
            if (!dataLoaded && viewReady) {
                loadData();
            }
        } else {
            if (dataLoaded) {
            }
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

    private void prepareView() {
    }

    private void releaseResources() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterTemp, View v, int position,
                            long id) {
        switch (adapterTemp.getId()) {
            case R.id.editor_list:
                // The footer sits after the items, so its position is at least items.size() and
                // publishes nothing. A valid tap publishes key 30 with the position as an Integer.
                if (position < items.size()) {
                    MessageBus.getInstance().publish(30,
                            Integer.valueOf(position));
                }
                break;
        }
    }

    /**
     * Hides the footer and shows the loading dialog until the query answers. On success the list
     * becomes items, and a copy is stored in the MainActivity cache for this loadType. On failure
     * only the dialog is hidden, so the footer stays hidden.
     */
    private void queryItems(final String loadType, int filterType) {
        if (null != footerView) {
            footerView.setVisibility(View.GONE);
        }
        activity.showLoading();
        queryClips(filterType, new AudioRepository.DataCallback() {
            @Override
            public void onSuccess(Object obj) {
                // This callback runs on the query's worker thread, so view changes go through the
                // handler.
                @SuppressWarnings("unchecked")
                List<EditItem> list = (List<EditItem>) obj;
                items = list;

                if (loadType.equals("image/video")) {
                    // A new ArrayList, so the cache is a separate copy from items at this point.
                    MainActivity.imageVideoItems = new ArrayList<EditItem>();
                    MainActivity.imageVideoItems.addAll(items);
                } else if (loadType.equals("video")) {
                    MainActivity.videoItems = new ArrayList<EditItem>();
                    MainActivity.videoItems.addAll(items);
                } else if (loadType.equals("image")) {
                    MainActivity.imageItems = new ArrayList<EditItem>();
                    MainActivity.imageItems.addAll(items);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != footerView) {
                            footerView.setVisibility(View.VISIBLE);
                        }
                        adapter.setItems(items);
                        activity.hideLoading();
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                Logger.logWarn("EditorChooseFragment"," loadExtractClipDate 查询出错！");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Runs ClipQuery.query on a new thread, logs how long the query and the sort took, and sorts
     * the list in place by the sort type from SettingsUtil. Both callbacks are invoked on that
     * worker thread. A null list makes the sort throw, and the catch reports that, like any other
     * exception, as onFailed.
     */
    public void queryClips(final int filterType, final AudioRepository.DataCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    List<EditItem> items = ClipQuery.query(activity,
                            filterType);
                    Logger.logInfo("EditorChooseFragment", "query start time=="
                            + (System.currentTimeMillis() - start));
                    long start2 = System.currentTimeMillis();
                    sortItems(SettingsUtil.getSortType(activity), items);
                    Logger.logInfo("EditorChooseFragment", "sort first =="
                            + (System.currentTimeMillis() - start2));

                    if (items != null) {
                        callback.onSuccess(items);
                    } else {
                        callback.onFailed("ERROR");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed("ERROR");
                }
            }
        }).start();
    }

    private void sortItems(final int sortType, List<EditItem> items) {

        Collections.sort(items, new Comparator<EditItem>() {
            @Override
            public int compare(EditItem item1, EditItem item2) {
                return compareItems(item1, item2);
            }

            public int compareItems(EditItem item1, EditItem item2) {
                // Items with null files or a null title sort after the others: a null second item
                // gives -1, and a null first item gives 1.
                int result = 1;
                // sort type 0 orders by image count, otherwise by name
                if (sortType == 0) {
                    if (item2 == null || item2.files == null) {
                        result = -1;
                    } else if (item1 == null || item1.files == null) {
                        result = 1;
                    } else {
                        // Descending by file count: 5 files against 2 gives 2 - 5 = -3, so the
                        // larger group comes first.
                        result = item2.files.size() - item1.files.size();
                    }
                } else {
                    if (item2 == null || item2.title == null) {
                        result = -1;
                    } else if (item1 == null || item1.title == null) {
                        result = 1;
                    } else {
                        // Ascending by title using String.compareTo, which is case-sensitive.
                        result = item1.title.compareTo(item2.title);
                    }
                }
                return result;
            }
        });
    }

    private void openSystemPicker() {
        Intent intent = new Intent();
        if (bottomShow.equals("false")) {
            intent.setType("video/*;");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
        } else {
            intent.setType("video/*;image/*");
        }
        if (editorType.equals("editor_photo")) {
            intent.setType("image/*");
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(intent, 1001);
    }

    private class ResultListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope envelope) {
            envelope.getKey();
        }
    }
}
