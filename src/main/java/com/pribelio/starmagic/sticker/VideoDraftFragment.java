/*
 * Lists saved videos from the RenameDao table in pages of pageSize rows, with long-press
 * multi-select and deletion. The first page is read on a worker thread once the view exists and
 * the fragment is visible. If the table is empty and no scan has been recorded, the output folders
 * are scanned first and each supported video is inserted as a record. Later pages are fetched when
 * scrolling reaches the last row, and the main-thread handler appends them to items. Selection
 * changes are published on MessageBus under key 24; keys 26 and 27 from the bus, or the matching
 * button ids, delete or cancel the selection.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MyStudioVideosAdapter;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.model.Dimension;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.slideshow.activity.EditorChooseActivityTab;
import com.pribelio.starmagic.slideshow.activity.MainActivity;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.xvideostudio.videoeditor.activity.Tools;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.RenameDao;
import org.xvideo.videoeditor.database.RenameRecord;

@SuppressLint("ValidFragment")
public class VideoDraftFragment extends Fragment implements View.OnClickListener{
    public int pendingPosition = -1;
    /**
     * Holds the records whose isSelect is 1 while in edit mode. Deletion iterates it and
     * cancelSelection empties it.
     */
    final List<RenameRecord> selectedItems = new ArrayList<RenameRecord>();
    /**
     * Sets the size of the first query, of the page-count arithmetic and of each later fetch.
     */
    private int pageSize = 10;
    /**
     * Stays 1 until a full first page is seen, and while it is 1 onScroll fetches nothing. It is
     * written by worker threads and read on the main thread.
     */
    private int pageCount = 1;
    /**
     * Cleared when a page fetch starts and set again only after the handler has appended the page,
     * so one scroll fetch runs at a time.
     */
    private boolean canLoadMore = true;
    /**
     * Subtracted from list counts to get the number of data rows; no header view is added here, so
     * it stays 0.
     */
    private int headerCount = 0;
    /**
     * loadInitialData requires both viewReady and visible, so whichever of onCreateView or
     * setUserVisibleHint comes last triggers the first load.
     */
    private boolean viewReady = false;
    private boolean visible = false;
    private boolean firstResume = true;
    public boolean editMode = false;
    /**
     * The row that entered edit mode through a long press; onItemClick uses it to ignore the click
     * that follows that press.
     */
    private int selectedPosition;
    private List<RenameRecord> items = new ArrayList<RenameRecord>();
    private ListView listView;
    private Activity activity;
    private RenameDao database;
    private View footerView;
    private MyStudioVideosAdapter adapter;
    private boolean loaded;
    private EventReceiver eventReceiver = new EventReceiver();
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    private ProgressBar progressBar;

    public VideoDraftFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        loaded = false;
        super.onAttach(activity);
    }

    /**
     * Does nothing until both the view and the visibility flag are set. On success it replaces
     * items on the main thread, builds a new adapter from them and removes the loading footer and
     * spinner.
     */
    private void loadInitialData() {
        if (viewReady && visible) {
            loadPage(activity, new AudioRepository.DataCallback() {
                @Override
                public void onSuccess(Object data) {
                    List items = (List) data;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            VideoDraftFragment.this.items = items;
                            // A null or empty page hides the list; emptyLayout is hidden only when
                            // rows exist.
                            if (VideoDraftFragment.this.items == null || VideoDraftFragment.this.items.size() == 0) {
                                listView.setVisibility(View.GONE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                            adapter = new MyStudioVideosAdapter(activity, VideoDraftFragment.this.items,
                                    VideoDraftFragment.this, MyStudioVideosAdapter.ShareMode.Normal, editMode, database);
                            listView.setAdapter(adapter);

                            // The footer added in onCreateView serves as the loading row until the
                            // first page is shown.
                            listView.removeFooterView(footerView);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailed(String errorMsg) {
                    if (items == null && items.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Runs on a new thread and calls back on it. pageCount is computed only after a full first
     * page: 23 rows with pageSize 10 gives 23/10+1 = 3 pages, while 20 rows gives exactly 2. Any
     * exception is reported as onFailed("ERROR").
     */
    private void loadPage(Context context, final AudioRepository.DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = database.getCount();
                    // Once AdUtils records a scan, an empty table is not scanned again.
                    if (!AdUtils.isVideosScanned(context) && count == 0) {
                        scanLocalVideos();
                        AdUtils.setVideosScanned(context, true);
                    }
                    List<RenameRecord> list = database.getPage(0, pageSize);
                    callback.onSuccess(list);
                    if (list.size() >= pageSize) {
                        int count2 = database.getCount();
                        pageCount = count2 % pageSize == 0 ? count2 / pageSize : count2 / pageSize + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed("ERROR");
                }
            }
        }).start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shots, null);
        registerEvents();
        listView = (ListView) view.findViewById(R.id.draftbox_listview);
        listView.setOnScrollListener(new ScrollLoadListener());
        emptyLayout = (LinearLayout) view.findViewById(R.id.layout_my_studio_null);
        emptyTextView = (TextView) view.findViewById(R.id.tv_create_one);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_load_videos);

        // The footer is added before any adapter is set, which older ListView versions require for
        // footers.
        footerView = inflater.inflate(R.layout.draftbox_listview_footer, null);
        listView.addFooterView(footerView);

        if (activity == null) {
            activity = getActivity();
        }

        // The DAO is assigned before loadInitialData because loadPage uses it on the worker
        // thread.
        viewReady = true;
        database = VideoEditorApplication.getInstance().getRenameDao();

        loadInitialData();

        bindListeners();

        return view;
    }


    private void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    // onItemLongClick returns false, so a click also arrives for the long-pressed
                    // row. That click only resets selectedPosition, which keeps the row selected.
                    if (selectedPosition != position) {
                        Dimension dimension;
                        // Toggles isSelect between 1 and 0 and keeps selectedItems and the row's
                        // overlay view in step with it.
                        if (items.get(position).isSelect == 1) {
                            view.findViewById(R.id.selectBackView).setVisibility(View.GONE);
                            items.get(position).isSelect = 0;
                            selectedItems.remove(items.get(position));

                        } else {
                            view.findViewById(R.id.selectBackView).setVisibility(View.VISIBLE);
                            items.get(position).isSelect = 1;
                            selectedItems.add(items.get(position));

                        }
                        // Dimension serves only as a carrier here: width 0 and height equal to the
                        // number of selected rows.
                        dimension = new Dimension();
                        dimension.setWidth(0);
                        dimension.setHeight(selectedItems.size());

                        // 24: selected item count changed
                        MessageBus.getInstance().publish(24, dimension);

                    } else {
                        selectedPosition = -1;

                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only outside edit mode: it vibrates for 50 ms, switches the adapter to
                // select mode, selects the pressed row and publishes the new count.
                if (!editMode) {

                    Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(50);
                    editMode = true;
                    adapter.setSelectMode(editMode);
                    selectedPosition = position;
                    view.findViewById(R.id.selectBackView).setVisibility(View.VISIBLE);
                    items.get(position).isSelect = 1;
                    selectedItems.add(items.get(position));

                    adapter.notifyDataSetChanged();

                    Dimension dimension = new Dimension();
                    dimension.setWidth(0);
                    dimension.setHeight(selectedItems.size());
                    MessageBus.getInstance().publish(24, dimension);
                }
                return false;
            }
        });

        // Opens the editor chooser for video input and finishes the host activity.
        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        EditorChooseActivityTab.class);
                intent.putExtra("type", "input");
                intent.putExtra("load_type", "image/video");
                intent.putExtra("bottom_show", "true");
                intent.putExtra("editortype", "editor_video");

                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();

        firstResume = false;
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    // 26: delete selected, 27: cancel selection
    private void registerEvents() {
        MessageBus.getInstance().addListener(26, eventReceiver);
        MessageBus.getInstance().addListener(27, eventReceiver);
    }

    private void unregisterEvents() {
        MessageBus.getInstance().removeListener(26, eventReceiver);
        MessageBus.getInstance().removeListener(27, eventReceiver);
    }

    private boolean shown = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visible = true;

            // The first visible hint after onAttach starts the load; onAttach and onDestroy clear
            // loaded again.
            if (!loaded && activity != null) {
                loaded = true;
                if (activity == null) {
                    if (getActivity() != null) {
                        activity = getActivity();
                    } else {
                        return;
                    }
                }

                loadInitialData();
            }
        } else {
            visible = false;
        }

        if (isVisibleToUser && !shown) {
            shown = true;
        }
    }

    /**
     * Fetches the next page when the last row, footer included, is visible. For example, with
     * pageSize 10 and pageCount 3: 20 rows gives realPage 2, incremented to 3 ≤ 3, so rows from
     * offset 20 are fetched; 25 rows gives 3+1 = 4 > 3, so nothing is fetched.
     */
    private final class ScrollLoadListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
            if (pageCount <= 1)
                return;
            if (listView.getLastVisiblePosition() + 1 == totalItemCount
                    && totalItemCount - headerCount > 0) {
                int realPage = 0;
                if ((totalItemCount - headerCount) % pageSize == 0) {
                    realPage = (totalItemCount - headerCount) / pageSize;
                } else {
                    realPage = (totalItemCount - headerCount) / pageSize + 1;
                }
                realPage++;
                if (realPage <= pageCount && canLoadMore) {
                    // The flag is cleared and the footer re-added before the thread starts. Adding
                    // the footer raises totalItemCount, and the cleared flag keeps those scroll
                    // calls from starting a second fetch.
                    canLoadMore = false;
                    listView.addFooterView(footerView);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The offset is the number of data rows already loaded.
                                List<RenameRecord> list = database.getPage(totalItemCount - headerCount, pageSize);
                                handler.sendMessage(handler.obtainMessage(100, list));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Treats every message as a list of records, whatever its what value. It appends them to
     * items, hands the list to the adapter, removes the loading footer and allows the next fetch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List list = (List) msg.obj;
            items.addAll(list);
            adapter.replaceVideos(items);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
            canLoadMore = true;
        }
    };

    /**
     * Shows the empty layout at once if the adapter has no rows. The database work then runs on a
     * thread. With pageSize 10, 9 rows (9+1 ≥ 10) only recompute pageCount, while 5 rows fetch
     * from offset 5 and append through the handler.
     */
    public void loadNextPage() {
        if (adapter.getCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Full first page: only recomputes pageCount so scrolling can continue.
                    // Otherwise it fetches from the adapter count.
                    if ((adapter.getCount() + 1) >= (pageSize + headerCount)) {
                        int count = database.getCount();
                        pageCount = count % pageSize == 0 ? count / pageSize : count / pageSize + 1;
                    } else {
                        List<RenameRecord> list = database.getPage(adapter.getCount() - headerCount, pageSize);
                        if (list != null && list.size() > 0) {
                            handler.sendMessage(handler.obtainMessage(100, list));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Recalculates the page count in the background.
     */
    private void updatePageCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Below one full page, pageCount is forced to 1 so onScroll stops fetching.
                    // For example, deleting down to 4 rows leaves 4+1 < 10.
                    if ((adapter.getCount() + 1) >= (pageSize + headerCount)) {
                        int count = database.getCount();
                        pageCount = count % pageSize == 0 ? count / pageSize : count / pageSize + 1;
                    } else {
                        pageCount = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bus listeners are removed here, and loaded is cleared so that a later attach loads
        // again.
        unregisterEvents();
        loaded = false;
        if (this.adapter != null) {
            adapter.clearCache();
        }
    }

    /**
     * Routes bus key 26 to deletion and key 27 to cancellation, the same actions as the two
     * buttons in onClick.
     */
    private class EventReceiver implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope msg) {
            switch (msg.getKey()) {
                case 26:
                    deleteSelected();
                    break;
                case 27:
                    cancelSelection();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                cancelSelection();
                break;
            case R.id.btn_delete:
                deleteSelected();
                break;

            default:
                break;
        }
    }


    /**
     * Clears isSelect on every selected record, leaves edit mode and hides the list if no rows
     * remain. Key 25 is published even when edit mode was already off.
     */
    public void cancelSelection() {
        if (editMode) {

            for (RenameRecord item : selectedItems) {
                item.isSelect = 0;
            }
            selectedItems.clear();

            editMode = false;
            adapter.setSelectMode(editMode);
            adapter.notifyDataSetChanged();

            if (adapter.getCount() == 0) {
                listView.setVisibility(View.GONE);

            }

        }
        // 25: selection cancelled
        MessageBus.getInstance().publish(25, null);

    }

    /**
     * Nothing is deleted until the user confirms the dialog. On confirmation the rows are removed
     * from the database in one call, then each file is deleted, removed from items and passed to a
     * new MediaScanner, and pageCount is recomputed each time. cancelSelection runs last because
     * it empties selectedItems, which the loop reads.
     */
    public void deleteSelected() {

        DialogUtils.createTipDialog(activity, activity.getString(R.string.sure_delete), activity.getString(R.string.sure_delete_file), false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                database.deleteAll(selectedItems);
                for (final RenameRecord i : selectedItems) {
                    String path = i.filePath;
                    FileUtil.deleteFile(path);
                    items.remove(i);
                    updatePageCount();
                    new MediaScanner(activity, new File(path));
                }
                adapter.setVideos(items);


                // Sets MainActivity's static flags after the list has changed.
                MainActivity.studioListChanged = true;
                MainActivity.loadType = "";

                cancelSelection();

            }
        });
    }

    /**
     * Scans the folder from StoragePaths.getOutputDir(1). When secondary storage exists, it also
     * scans the folder for 2 if that folder exists and differs; otherwise it creates that folder.
     * Exceptions in the second step are ignored.
     */
    public void scanLocalVideos() {
        String intVideoPath = StoragePaths.getOutputDir(1);
        File internalFile = new File(intVideoPath);
        scanVideoFiles(internalFile);
        if (VideoEditorApplication.hasSecondaryStorage) {
            try {
                String externalVideoPath = StoragePaths.getOutputDir(2);
                if (FileUtil.exists(externalVideoPath) && !intVideoPath.equals(externalVideoPath)) {
                    scanVideoFiles(new File(externalVideoPath));
                } else {
                    FileUtil.createDirs(externalVideoPath);
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * listFiles is called only for the filter's side effects, and the returned array is discarded.
     * Names without a dot are descended into if they are directories. Names with a supported
     * extension are inserted when the file is non-empty and DeviceUtil accepts it.
     */
    private void scanVideoFiles(File file) {
        file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean accepted = false;
                // The runtime ignores repeat loads of an already loaded library, so calling this
                // for each file costs only the lookup.
                System.loadLibrary("ffmpeg");
                String name = pathname.getName();
                int i = name.indexOf('.');
                if (i != -1) {
                    if (SystemUtility.isSupVideoFormat(FileUtil.getExtension(name))) {
                        if (pathname.length() != 0) {
                            String filePath = pathname.getAbsolutePath();
                            boolean isSupport = DeviceUtil.isVideoSupported(filePath);
                            if (isSupport) {
                                RenameRecord record = new RenameRecord();
                                record.filePath = filePath;
                                record.fileSize = formatSize(pathname.length());
                                record.videoName = pathname.getName();
                                record.showTime = pathname.lastModified();
                                try {
                                    // Element 3 of the Tools result is formatted as the duration.
                                    // If that throws, element 3 of BitmapProcessor.getVideoInfo is
                                    // used instead, and if both fail the duration is left unset.
                                    record.videoDuration = SystemUtility.getMinSecFormtTime(Tools.getVideoRealWidthHeight(pathname.getAbsolutePath())[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        record.videoDuration = SystemUtility.getMinSecFormtTime(BitmapProcessor.getVideoInfo(pathname.getAbsolutePath())[3]);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                record.isShowName = 0;
                                record.newName = FileUtil.getFileNameWithoutExtension(pathname.getName());
                                database.insert(record);
                            }
                        }
                        // Set for every file with a supported extension, even one skipped for
                        // being empty or unsupported.
                        accepted = true;
                    }
                } else {
                    if (pathname.isDirectory()) {
                        scanVideoFiles(pathname);
                    }
                }
                return accepted;
            }
        });
    }

    /**
     * Picks the largest unit below the next threshold and formats with two decimals. For example,
     * 1536 gives 1536/1024 = "1.50K", 512 gives "512.00B", and 0 gives ".00B" because the pattern
     * has no leading zero.
     */
    public String formatSize(long size) {
        String str = "";
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            str = df.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            str = df.format((double) size / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            str = df.format((double) size / (1024 * 1024)) + "M";
        } else {
            str = df.format((double) size / (1024 * 1024 * 1024)) + "G";
        }
        return str;
    }

}
