/*
 * Shows the user's saved video drafts as a paged list and lets them open, share, copy, rename and
 * delete them. The first page of ten drafts is read on a background thread, cached in cachedDrafts
 * and bound to DraftAdapter a moment later on the main thread. Further pages are fetched as the
 * list scrolls to its end and handed back through handler, which appends them. After binding, the
 * fragment's drafts, the adapter's items and cachedDrafts are one list object, so adding or
 * removing through any of them changes what is shown. A long press starts a multi-select mode
 * whose selection count is published on MessageBus, and bus keys 28 and 29 delete or clear that
 * selection.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.model.Dimension;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.slideshow.activity.EditorActivity;
import com.pribelio.starmagic.slideshow.activity.EditorChooseActivityTab;
import com.pribelio.starmagic.slideshow.activity.MainActivity;
import com.pribelio.starmagic.slideshow.activity.ShareActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.draft.DraftBoxEntity;
import org.xvideo.videoeditor.a.DraftManager;
import org.xvideo.videoeditor.database.RenameDao;
import org.xvideo.videoeditor.database.RenameRecord;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * The fragment is itself a click listener; its onClick handles views with the ids btn_cancel and
 * btn_delete.
 */
@SuppressLint("ValidFragment")
public class ShotsFragment extends Fragment implements View.OnClickListener
{

    private ListView listView;
    private DraftAdapter adapter;
    private ProgressBar loadingBar;
    private View footerView;
    /**
     * Set true by setUserVisibleHint before it starts a load, and reset in onAttach and onDestroy;
     * it only decides which branch setUserVisibleHint takes.
     */
    private boolean loading;
    /**
     * Number of drafts per query, and also the divisor for pageCount and for the page arithmetic
     * in ScrollListener.
     */
    private int pageSize = 10;
    /**
     * Total pages in storage, the ceiling of draft count / pageSize. It stays 1 until a first page
     * comes back full, and while it is 1 the scroll listener fetches nothing.
     */
    private int pageCount = 1;
    private Activity activity;
    /**
     * Cleared when a scroll-triggered fetch starts and set again in handler, so only one page
     * fetch runs at a time.
     */
    private boolean canLoadMore = true;
    /**
     * Subtracted from row counts before they are used as a query start index; at 0 the row count
     * is used as is.
     */
    private int offset = 0;
    /**
     * Row the long press just selected; onItemClick compares against it to skip the click that
     * follows the same press.
     */
    private int selectedPosition;

    /**
     * Becomes true in onCreateView; loadData binds an adapter only once it is set, since the list
     * and empty views exist from then on.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;// 可见
    private boolean firstLaunch = true;
    private PopupMenu popupMenu;
    /**
     * True while multi-select is active; item clicks toggle selection and getView shows selection
     * overlays only in this mode.
     */
    public boolean editMode = false;
    /**
     * Drafts chosen in edit mode, kept in step with each entity's isSelect flag.
     */
    final List<DraftBoxEntity> selectedDrafts = new ArrayList<DraftBoxEntity>();
    /**
     * Replaced by setDrafts with the adapter's list, so row positions from the ListView index it
     * directly in the click listeners.
     */
    private List<DraftBoxEntity> drafts = new ArrayList<DraftBoxEntity>();
    private LinearLayout emptyLayout;
    private TextView createOneText;

    /**
     * Name passed as the name extra to EditorActivity or ShareActivity; set by a rename or from a
     * rename record when a draft is opened.
     */
    private String newDraftName = "";
    /**
     * Row last renamed, or -1 when none; the name extra is sent only when the opened row matches
     * it or no rename happened.
     */
    private int renamePosition = -1;
    /**
     * Value sent as the ordinal extra, derived from a rename record's ordinal when one is found.
     */
    private int ordinal = 0;
    /**
     * One receiver instance, so the same object that registerEvents adds can later be removed by
     * unregisterEvents.
     */
    private EventReceiver eventReceiver = new EventReceiver();
    @Override
    public void onAttach(Activity activity)
    {
        this.activity = activity;
        loading = false;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_shots, null);
        registerEvents();
        listView = (ListView) view.findViewById(R.id.draftbox_listview);
        emptyLayout = (LinearLayout) view.findViewById(R.id.layout_my_studio_null);
        createOneText = (TextView) view.findViewById(R.id.tv_create_one);
        listView.setOnScrollListener(new ScrollListener());
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_load_videos);
        footerView = inflater.inflate(R.layout.draftbox_listview_footer, null);
        // The footer is present while the first page loads; the delayed bind in loadData removes
        // it.
        listView.addFooterView(footerView);
        if (null == activity)
        {
            activity = getActivity();
        }
        // Cleared for each new view hierarchy because loadData's callback binds only while adapter
        // is null; a stale adapter would leave the new list empty.
        adapter = null;
        viewCreated = true;
        loadData();
        bindListeners();
        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            visibleToUser = true;
            if (!loading && null != activity)
            {
                loading = true;
                if (null == activity)
                {
                    if (null == getActivity())
                    {
                        return;
                    }
                    activity = getActivity();
                }

                loadData();
            }
            else
            {
                if (cachedDrafts == null)
                {
                    loadData();
                }
            }
        }
        else
        {
            visibleToUser = false;
        }
        if (isVisibleToUser && !userVisibleShown)
        {
            userVisibleShown = true;
        }
    }

    private void loadData()
    {
        loadDrafts(activity, new AudioRepository.DataCallback()
        {
            @Override
            public void onSuccess(Object result)
            {
                // Only the first result is kept; later results leave the cached list in place.
                if (cachedDrafts == null)
                {
                    cachedDrafts = (List<DraftBoxEntity>) result;
                }
                // Binding needs the views to exist, a cached list and no adapter yet, so it
                // happens at most once per view creation.
                if (viewCreated && cachedDrafts != null && adapter == null)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checked again inside the delayed task because another load may have
                            // bound an adapter during the 250 ms wait.
                            if (adapter == null || adapter.getCount() <= 0)
                            {

                                adapter = new DraftAdapter(activity);
                                // With no drafts the list is hidden and emptyLayout is left as
                                // inflated; otherwise the empty layout is hidden and the list
                                // shown.
                                if (cachedDrafts == null || cachedDrafts.size() == 0)
                                {
                                    listView.setVisibility(View.GONE);
                                }
                                else
                                {
                                    emptyLayout.setVisibility(View.GONE);
                                    listView.setVisibility(View.VISIBLE);
                                }
                                // 1 marks a bound result; onFailed sets 2.
                                loadState = 1;
                                listView.setAdapter(adapter);
                                loadingBar.setVisibility(View.GONE);
                                // After this call the adapter's items, the fragment's drafts and
                                // cachedDrafts are the same list.
                                adapter.setDrafts(cachedDrafts);
                                listView.removeFooterView(footerView);
                            }
                        }
                    }, 250);

                }
            }

            @Override
            public void onFailed(String source)
            {
                loadState = 2;
            }
        });
    }

    public void loadDrafts(final Context context, final AudioRepository.DataCallback callback)
    {
        if (null != this.cachedDrafts)
        {
            callback.onSuccess(this.cachedDrafts);
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                        List<DraftBoxEntity> list = dao.queryDrafts(0, pageSize);
                        callback.onSuccess(list);
                        // A short first page means every draft is already loaded, so pageCount is
                        // left unchanged and scrolling has nothing more to fetch.
                        if (list.size() >= pageSize)
                        {
                            int count = dao.getDraftCount();
                            // Ceiling division: 23 drafts give 23 % 10 = 3, so 23 / 10 + 1 = 3
                            // pages; 20 drafts divide evenly into 2.
                            pageCount = count % pageSize == 0 ? count / pageSize : count / pageSize + 1;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        callback.onFailed("ERROR");
                    }
                }
            }).start();
        }

    }

    private void bindListeners()
    {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Outside edit mode a row tap does nothing here; the row's own thumbnail, share
                // and more views handle their actions.
                if (editMode)
                {
                    // Because the long-press listener returns false, the same press also arrives
                    // here as an item click. Matching selectedPosition skips toggling the row just
                    // selected, and resetting it to -1 lets later taps on that row toggle
                    // normally.
                    if (selectedPosition != position)
                    {
                        // The overlay, the isSelect flag and membership in selectedDrafts change
                        // together so getView and cancelSelection see one consistent state.
                        if (drafts.get(position).isSelect == 1)
                        {
                            view.findViewById(R.id.selectBackView).setVisibility(View.GONE);
                            drafts.get(position).isSelect = 0;
                            selectedDrafts.remove(drafts.get(position));
                        }
                        else
                        {
                            view.findViewById(R.id.selectBackView).setVisibility(View.VISIBLE);
                            drafts.get(position).isSelect = 1;
                            selectedDrafts.add(drafts.get(position));
                        }
                        // Publishes the selection count as the height of a Dimension with width 1
                        // under key 24; deselecting one of three selected rows sends height 2.
                        Dimension dim = new Dimension();
                        dim.setWidth(1);
                        dim.setHeight(selectedDrafts.size());
                        MessageBus.getInstance().publish(24, dim);

                    }
                    else
                    {
                        selectedPosition = -1;
                    }
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the first long press enters edit mode; later long presses while selecting
                // do nothing.
                if (!editMode)
                {
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    // A 50 ms vibration marks entry into selection mode.
                    vibrator.vibrate(50);
                    editMode = true;
                    selectedPosition = position;
                    view.findViewById(R.id.selectBackView).setVisibility(View.VISIBLE);
                    drafts.get(position).isSelect = 1;
                    selectedDrafts.add(drafts.get(position));
                    // Rebinds visible rows so getView applies the edit-mode overlays.
                    adapter.notifyDataSetChanged();
                    Dimension dim = new Dimension();
                    dim.setWidth(1);
                    dim.setHeight(selectedDrafts.size());
                    MessageBus.getInstance().publish(24, dim);
                }
                return false;
            }
        });

        createOneText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the chooser for images and videos in video-editor mode, then finishes the
                // host activity so it is removed from the back stack.
                Intent intent = new Intent();
                intent.setClass(getActivity(), EditorChooseActivityTab.class);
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
    public void onResume()
    {
        // firstLaunch only records that the fragment has been resumed at least once.
        super.onResume();
        firstLaunch = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void registerEvents()
    {
        MessageBus.getInstance().addListener(28, eventReceiver);
        MessageBus.getInstance().addListener(29, eventReceiver);
    }
    private void unregisterEvents()
    {
        MessageBus.getInstance().removeListener(28, eventReceiver);
        MessageBus.getInstance().removeListener(29, eventReceiver);
    }

    public void confirmDelete(Context context, final int position, final DraftBoxEntity draft)
    {
        DialogUtils.createTipDialog(context, context.getString(R.string.sure_delete),
                context.getString(R.string.sure_delete_file), false,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        adapter.removeItem(position);
                        adapter.notifyDataSetChanged();
                        if (adapter.getCount() == 0)
                        {
                            listView.setVisibility(View.GONE);
                        }
                        deleteDraftRecord(draft);
                    }
                });

    }

    private void deleteDraftFile(final DraftBoxEntity draft)
    {
        adapter.notifyDataSetChanged();
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                    Logger.logDebug("ShotsFragment", "deleteDraftBoxDataFile: " + dao.updateDraft(draft));
                    dao.setCurrentDraft(draft);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void deleteDraftRecord(final DraftBoxEntity draft)
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                    dao.readDraft(draft.filePath);
                    Logger.logDebug("ShotsFragment", "deleteDraftBoxDataFile: " + dao.deleteDraft(draft));
                    // getCount already reflects the removed row, so +1 gives the count before
                    // deletion. With pageSize 10 and offset 0, ten rows before removal give 9 + 1
                    // >= 10 and only pageCount is recomputed; four rows left give 5 < 10, so
                    // drafts from index 4 on are queried and appended via handler.
                    if (adapter.getCount() + 1 >= pageSize + offset)
                    {
                        int count = dao.getDraftCount();
                        pageCount = count % pageSize == 0 ? count / pageSize : count / pageSize + 1;
                    }
                    else
                    {
                        List<DraftBoxEntity> list = dao.queryDrafts(adapter.getCount()
                                - offset, pageSize);
                        // An empty or null result sends nothing, so handler never receives an
                        // empty page from here.
                        if (null != list && list.size() > 0)
                        {
                            handler.sendMessage(handler
                                    .obtainMessage(100, list));
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void deleteDrafts(final List<DraftBoxEntity> drafts)
    {
        // The manager is fetched on the calling thread; only the delete and the count run in the
        // background.
        final DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dao.deleteDrafts(drafts);
                    if (adapter.getCount() + 1 >= pageSize + offset)
                    {
                        int count = dao.getDraftCount();
                        pageCount = count % pageSize == 0 ? count / pageSize : count / pageSize + 1;
                    }
                    else
                    {
                        pageCount = 1;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterEvents();
        loading = false;
        if (adapter != null)
        {
            adapter.release();
        }
    }

    /**
     * 0 before any result, 1 after the adapter is bound, 2 after a failed read.
     */
    private int loadState = 0;

    /**
     * First page of drafts, set once by loadData and reused by loadDrafts; null until the first
     * read finishes.
     */
    List<DraftBoxEntity> cachedDrafts = null;

    /**
     * Starts loading the next page when the last list position, footer included, comes on screen
     * and pageCount says more pages exist.
     */
    private final class ScrollListener implements AbsListView.OnScrollListener
    {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, final int totalItemCount)
        {
            // With pageCount 1 there is no next page, so nothing is fetched.
            if (pageCount > 1)
            {
                if (listView.getLastVisiblePosition() + 1 == totalItemCount && totalItemCount - offset > 0)
                {
                    // number of the page that would be loaded next
                    int pageIndex;
                    // pageIndex is the number of pages already shown, rounded up, plus one. With
                    // pageSize 10, offset 0 and pageCount 3: 10 rows give 1, then 2, within 3, so
                    // drafts from index 10 are requested; 25 rows give 2 + 1 = 3, then 4, beyond
                    // 3, so nothing loads.
                    if ((totalItemCount - offset) % pageSize == 0)
                    {
                        pageIndex = (totalItemCount - offset) / pageSize;
                    }
                    else
                    {
                        pageIndex = (totalItemCount - offset) / pageSize + 1;
                    }
                    pageIndex++;
                    if (pageIndex <= pageCount)
                    {
                        // canLoadMore is cleared before the thread starts so the many onScroll
                        // calls during a fetch do not start more fetches; handler sets it back.
                        if (canLoadMore)
                        {
                            canLoadMore = false;
                            // The footer shows while the page loads; handler removes it once rows
                            // are appended.
                            listView.addFooterView(footerView);
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // totalItemCount is captured as a final parameter, so the
                                        // query starts at the row count seen when the fetch was
                                        // triggered.
                                        List<DraftBoxEntity> list = VideoEditorApplication.getInstance().getDraftManager().queryDrafts(
                                                totalItemCount - offset, pageSize);
                                        // The page goes to the main thread through handler, since
                                        // the adapter and list may only be changed there.
                                        handler.sendMessage(handler
                                                .obtainMessage(100, list));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        }

    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. Every message is treated as a list of drafts to append, whatever its what
     * value; page loads and deleteDraftRecord's backfill both use it.
     */
    private Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            List<DraftBoxEntity> list = (List<DraftBoxEntity>) msg.obj;
            // appendDrafts adds to the shared list, so drafts and cachedDrafts grow as well.
            adapter.appendDrafts(list);
            adapter.notifyDataSetChanged();
            // The footer may already be gone, as after a backfill, so removal is guarded by the
            // footer count.
            if (listView.getFooterViewsCount() > 0)
            {
                listView.removeFooterView(footerView);
            }
            // Re-enables scroll loading for the following page.
            canLoadMore = true;
        }

        ;
    };
    /**
     * Turns true the first time the fragment is visible to the user and is not reset afterwards.
     */
    private boolean userVisibleShown = false;

    /**
     * Binds DraftBoxEntity rows to the studio item layout and owns the per-row actions: thumbnail
     * and state icon open the editor, the share area opens sharing, and the more area opens a
     * copy, delete and rename menu. Its items list is the fragment's drafts list once setDrafts
     * has run.
     */
    public class DraftAdapter extends BaseAdapter
    {
        private final Context context;
        private LayoutInflater inflater;
        private List<DraftBoxEntity> items;
        private int anchor = 0;
        public int editIndex = -1;
        /**
         * Loads row thumbnails; release clears its cache.
         */
        public ImageLoader imageLoader;

        public DraftAdapter(Context context)
        {
            this.context = context;
            imageLoader = new ImageLoader(context);
            inflater = LayoutInflater.from(context);
        }

        public void setDrafts(List<DraftBoxEntity> drafts)
        {
            ShotsFragment.this.drafts = drafts;
            this.items = drafts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            if (items != null)
            {
                return items.size();
            }
            else
            {
                return 0;
            }
        }

        public void appendDrafts(List<DraftBoxEntity> items)
        {
            this.items.addAll(items);
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        public void removeItem(int position)
        {
            if (position < items.size())
            {
                items.remove(position);
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = null;
            ViewHolder holder = null;

            // 如果缓存convertView为空，则需要创建View
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.mystudio_listview_item_new, null);
                holder = new ViewHolder();
                holder.k = (RelativeLayout) view.findViewById(R.id.ll_my_studo);
                holder.l = (LinearLayout) view.findViewById(R.id.selectBackView);
                holder.a = (ImageView) view.findViewById(R.id.iv_thumb);

                // Listeners are created once per inflated row and read the position from the
                // view's tag at click time, so they stay correct when the row is recycled.
                holder.a.setOnClickListener(new EditClickListener());
                holder.a.setTag(position);

                holder.b = (ImageView) view.findViewById(R.id.iv_state_icon);
                holder.b.setOnClickListener(new EditClickListener());
                holder.b.setTag(position);
                holder.b.setBackgroundResource(R.drawable.my_studio_edit_icon);

                holder.c = (RelativeLayout) view.findViewById(R.id.rl_more_menu);
                holder.c.setOnClickListener(new MoreClickListener());
                holder.c.setTag(position);

                holder.d = (RelativeLayout) view.findViewById(R.id.rl_share);
                holder.d.setTag(position);
                holder.d.setOnClickListener(new ShareClickListener());

                holder.e = (TextView) view.findViewById(R.id.tv_title);
                holder.f = view.findViewById(R.id.view_empty);
                holder.h = (RelativeLayout) view.findViewById(R.id.rl_duration);
                holder.g = (TextView) view.findViewById(R.id.tv_time);
                holder.i = (ImageView) view.findViewById(R.id.tv_duration_icon);
                holder.j = (TextView) view.findViewById(R.id.tv_duration);

                holder.m = (FrameLayout) view.findViewById(R.id.fl_ad);
                holder.n = (RelativeLayout) view.findViewById(R.id.rl_ad);
                holder.o = (ImageView) view.findViewById(R.id.iv_ad_cover);
                holder.p = (TextView) view.findViewById(R.id.tv_ad_name);
                holder.q = (TextView) view.findViewById(R.id.tv_ad_paper);

                // 为View设置Tag
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                // A recycled row must carry its new position in each clickable view's tag;
                // otherwise a tap would act on the draft this row showed before.
                holder.a.setTag(position);
                holder.b.setTag(position);
                holder.c.setTag(position);
                holder.d.setTag(position);
            }
            final DraftBoxEntity draft = items.get(position);
            if (null != draft)
            {
                holder.k.setVisibility(View.VISIBLE);
                // holder.m, the fl_ad view, is hidden for every draft row and holder.k, the row
                // body, is shown.
                holder.m.setVisibility(View.GONE);
                String path = draft.showPicPath;
                imageLoader.displayImage(path, holder.a, "hsview_big");
                // showTime is treated as epoch milliseconds; the pattern gives month/day/year,
                // three spaces, then 24-hour time.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
                Date date = new Date(draft.showTime);
                String timestr = sdf.format(date);
                holder.g.setText(timestr);
                holder.e.setText(draft.drafName);
                // A named draft (isShowName 1) shows its title and the view_empty view, with 12 sp
                // date and duration text and the with-title margins and icon; otherwise the title
                // is hidden and the text is 14 sp. Each branch builds fresh layout params so a
                // recycled row never keeps the other branch's layout.
                if (draft.isShowName == 1)
                {
                    holder.e.setVisibility(View.VISIBLE);
                    holder.f.setVisibility(View.VISIBLE);
                    holder.g.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
                    holder.g.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, R.id.tv_time);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.setMargins(0, (int) context.getResources()
                            .getDimension(R.dimen.mystudio_item_duration_margin_with_title), 0, 0);
                    holder.h.setLayoutParams(params);
                    holder.i.setImageResource(R.drawable.my_studio_time_icon);
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params1.addRule(RelativeLayout.RIGHT_OF, R.id.tv_duration_icon);
                    params1.addRule(RelativeLayout.CENTER_VERTICAL);
                    params1.setMargins(
                            (int) context.getResources()
                                    .getDimension(R.dimen.mystudio_item_duration_margin_left_with_title),
                            0, 0, 0);
                    holder.j.setLayoutParams(params1);
                    holder.j.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_with_title));
                    holder.j.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
                else
                {
                    holder.e.setVisibility(View.GONE);
                    holder.f.setVisibility(View.GONE);
                    holder.g.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
                    holder.g.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.BELOW, R.id.tv_time);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.setMargins(0,
                            (int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_no_title), 0, 0);
                    holder.h.setLayoutParams(params);
                    holder.i.setImageResource(R.drawable.my_studio_time_icon_no_title);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params1.addRule(RelativeLayout.RIGHT_OF, R.id.tv_duration_icon);
                    params1.addRule(RelativeLayout.CENTER_VERTICAL);
                    params1.setMargins(
                            (int) context.getResources().getDimension(R.dimen.mystudio_item_duration_margin_left_no_title), 0, 0,
                            0);
                    holder.j.setLayoutParams(params1);
                    holder.j.setTextColor(context.getResources().getColor(R.color.mystudio_item_text_no_title));
                    holder.j.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

                // Zero duration hides the duration block; any other value is formatted by
                // SystemUtility.getTimeMinSecFormt.
                if (draft.drafDuration == 0)
                {
                    holder.h.setVisibility(View.GONE);
                }
                else
                {
                    holder.h.setVisibility(View.VISIBLE);
                    holder.j.setText(SystemUtility.getTimeMinSecFormt(draft.drafDuration));
                }
            }

            // Reset on every bind because a recycled row may still show a previous row's
            // selection; it is shown again only for a selected draft in edit mode.
            holder.l.setVisibility(View.GONE);

            if (editMode)
            {
                if (draft.isSelect == 1)
                {
                    holder.l.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.l.setVisibility(View.GONE);
                }
            }
            return view;
        }

        public void release()
        {
            if (imageLoader != null)
            {
                imageLoader.clearCache();
            }
        }

        private void showMoreMenu(View v)
        {
            popupMenu = new PopupMenu(context, v, Gravity.TOP | Gravity.RIGHT);
            Menu menu = popupMenu.getMenu();
            menu.add(Menu.NONE, 1, 0, context.getResources().getString(R.string.editor_clip_copy));
            menu.add(Menu.NONE, 2, 1, context.getResources().getString(R.string.delete));
            menu.add(Menu.NONE, 3, 2, context.getResources().getString(R.string.rename));

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {

                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case 1:
                            JSONObject eventNameParams = new JSONObject();
                            Logger.logInfoWithContext("cxs", context, "CLICK_MYDRAFT_PAGE_MORE_COPY");
                            int position = (Integer) ((RelativeLayout) v).getTag();
                            // The bound check guards against the row having been removed after the
                            // menu opened.
                            if (position <= adapter.getCount() - 1)
                            {

                                final Object object = adapter.getItem(position);
                                if (object != null)
                                {
                                    DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                                    DraftBoxEntity draftInfo = (DraftBoxEntity) object;
                                    DraftBoxEntity draft = null;
                                    if (draftInfo != null)
                                    {
                                        // The copy is made from the stored draft file, not the
                                        // list entity; if the file yields no project, a tip dialog
                                        // that closes on any key is shown instead.
                                        draft = dao.getDraft(dao.readDraft(draftInfo.filePath));
                                    }
                                    if (draftInfo == null || draft == null || draft.getMediaDatabase() == null)
                                    {
                                        DialogUtils.createKeyDialog(context,
                                                getString(R.string.draftbox_is_null_tip_revert), new DialogInterface.OnKeyListener()
                                                {
                                                    @Override
                                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                                    {
                                                        dialog.dismiss();
                                                        return false;
                                                    }
                                                });
                                        return false;
                                    }
                                    // The copy is obtained by saving the source's
                                    // previewProjectDatabase and taking getCurrentDraft, with
                                    // resetCurrentDraft called before the save and again after the
                                    // final update.
                                    dao.resetCurrentDraft();
                                    dao.saveDraft(draft.previewProjectDatabase);
                                    DraftBoxEntity newDraft = dao.getCurrentDraft();
                                    DraftBoxEntity orAddDraft;
                                    // Copies are numbered from a root name: the source's
                                    // ordinalName, or drafName if that is empty. If a draft with
                                    // that root is found, the copy takes its ordinal + 1, e.g.
                                    // root Trip with ordinal 0 gives Trip(1). With no match, the
                                    // source's own ordinal and name are used, so copying Trip(1),
                                    // ordinal 1, gives Trip(1)(2).
                                    if (TextUtils.isEmpty(draftInfo.ordinalName))
                                    {
                                        orAddDraft = dao.findDraftByName(draftInfo.drafName);
                                    }
                                    else
                                    {
                                        orAddDraft = dao.findDraftByName(draftInfo.ordinalName);
                                    }
                                    if (orAddDraft != null)
                                    {
                                        newDraft.ordinal = orAddDraft.ordinal + 1;
                                        if (TextUtils.isEmpty(orAddDraft.ordinalName))
                                        {
                                            newDraft.ordinalName = orAddDraft.drafName;
                                        }
                                        else
                                        {
                                            newDraft.ordinalName = orAddDraft.ordinalName;
                                        }
                                        newDraft.drafName = newDraft.ordinalName + "(" + newDraft.ordinal + ")";
                                    }
                                    else
                                    {
                                        newDraft.ordinal = draftInfo.ordinal + 1;
                                        newDraft.drafName = draftInfo.drafName + "(" + newDraft.ordinal + ")";
                                        newDraft.ordinalName = draftInfo.drafName;
                                    }
                                    // The copy keeps the source's title visibility; its
                                    // previewProjectDatabase is cleared before it is written with
                                    // updateDraft.
                                    newDraft.isShowName = draftInfo.isShowName;
                                    newDraft.previewProjectDatabase = null;
                                    dao.updateDraft(newDraft);
                                    dao.resetCurrentDraft();
                                    // Inserted at the top of the shared list, so drafts and
                                    // cachedDrafts see the copy as well.
                                    items.add(0, newDraft);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        case 2:
                            Logger.logInfoWithContext("cxs", context, "CLICK_MYDRAFT_PAGE_MORE_DELETE");
                            // Deletion goes through confirmDelete, which asks before anything is
                            // removed.
                            int deletePosition = (Integer) ((RelativeLayout) v).getTag();
                            if (deletePosition <= adapter.getCount() - 1)
                            {
                                Object obj = adapter.getItem(deletePosition);
                                if (obj != null)
                                {
                                    DraftBoxEntity deleteDraft = (DraftBoxEntity) obj;
                                    confirmDelete(activity, deletePosition, deleteDraft);
                                }
                            }
                            break;
                        case 3:
                            Logger.logInfoWithContext("cxs", context, "CLICK_MYDRAFT_PAGE_MORE_RENAME");
                            int deletePositions = (Integer) ((RelativeLayout) v).getTag();
                            showRenameDialog(context, deletePositions, adapter);
                            break;
                    }
                    return false;
                }
            });

            popupMenu.show();
        }

        /**
         * Caches a row's child views so getView looks them up only when a row is first inflated.
         */
        class ViewHolder
        {
            public ImageView a;
            public ImageView b;
            public RelativeLayout c;
            public RelativeLayout d;
            public TextView e;
            public View f;
            public TextView g;
            public RelativeLayout h;
            public ImageView i;
            public TextView j;
            public RelativeLayout k;
            public LinearLayout l;
            public FrameLayout m;
            public RelativeLayout n;
            public ImageView o;
            public TextView p;
            public TextView q;
        }

        public class MoreClickListener implements View.OnClickListener
        {

            @Override
            public void onClick(View v)
            {
                Logger.logInfoWithContext("cxs", context, "CLICK_MYDRAFT_PAGE_MORE_BUTTON");
                showMoreMenu(v);
            }
        }

        public void showRenameDialog(final Context context, final int position, final DraftAdapter draftAdapter)
        {
            // Positions past the end and null entries return without showing a dialog.
            if (position >= draftAdapter.getCount())
            {
                return;
            }
            final Object object = draftAdapter.getItem(position);
            if (object == null)
            {
                return;
            }
            final DraftBoxEntity draftInfo = (DraftBoxEntity) object;
            final String prevName = draftInfo.drafName;
            String content = prevName;
            // Names starting with AutoDraft are given to the dialog builder as empty content; the
            // edit text is then filled with the draft's current name and fully selected.
            if (prevName != null && prevName.startsWith("AutoDraft"))
            {
                content = "";
            }
            final Dialog dialog = com.pribelio.starmagic.util.DialogUtils
                    .createInputWithTitleDialog(context, context.getString(R.string.rename_dialog_title), content, null,
                            null);
            final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edit);
            editText.setText(draftInfo.drafName);
            editText.selectAll();
            editText.requestFocus();
            editText.setFocusable(true);
            // The keyboard toggle is posted 200 ms later on a new handler rather than run
            // immediately after the dialog is built.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // 调用系统输入法
                    InputMethodManager inputManager = (InputMethodManager) DraftAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
            Button okBtn = (Button) dialog.findViewById(R.id.bt_dialog_ok);
            okBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checks in order: empty name, special characters, an unchanged name (which
                    // changes nothing), then a name already used by a draft or a rename record.
                    // Each rejection shows a toast, and the dialog is dismissed after each of
                    // these outcomes.
                    String name = editText.getText().toString();
                    if (!TextUtils.isEmpty(name))
                    {
                        if (FileUtil.hasSpecialChars(name))
                        {
                            ToastHelperV2.show(DraftAdapter.this.context.getResources().getString(R.string.special_symbols_not_supported));
                        }
                        else
                        {
                            if (!name.equals(draftInfo.drafName))
                            {

                                DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                                RenameDao renameDaovv = new RenameDao(DraftAdapter.this.context);
                                if (dao.findDraftByName(name) == null && renameDaovv.findByName(name) == null)
                                {
                                    DraftBoxEntity draft = draftInfo;
                                    if (null == draft)
                                    {
                                        return;
                                    }
                                    // The list entity is edited in place: the new name becomes its
                                    // root name with ordinal 0 and a visible title, then
                                    // deleteDraftFile refreshes the rows and stores it.
                                    draft.drafName = name;
                                    draft.isShowName = 1;
                                    draft.ordinal = 0;
                                    draft.ordinalName = name;
                                    newDraftName = name;
                                    // Remembered so that opening this row later passes the new
                                    // name to the editor.
                                    renamePosition = position;
                                    deleteDraftFile(draftInfo);
                                }
                                else
                                {
                                    ToastHelperV2.show(DraftAdapter.this.context.getResources().getString(R.string.rename_used_before));
                                }
                            }

                        }
                    }
                    else
                    {
                        ToastHelperV2.show(DraftAdapter.this.context.getResources().getString(R.string.rename_no_text));
                    }
                    dialog.dismiss();
                }
            });
        }

        public class EditClickListener implements View.OnClickListener
        {

            @Override
            public void onClick(View v)
            {
                int position = (Integer) ((ImageView) v).getTag();
                final DraftBoxEntity draft;
                // getCount is the size of items, so both branches read the same list; a position
                // past its end leaves draft null and leads to the error dialog.
                if (adapter.getCount() > position)
                {
                    draft = (DraftBoxEntity) adapter.getItem(position);
                }
                else
                {
                    if (items.size() > position)
                    {
                        draft = items.get(position);
                    }
                    else
                        draft = null;
                }
                DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                DraftBoxEntity draft2 = null;
                if (draft != null)
                {
                    // The project is read back from the draft's file; the list entity only
                    // supplies the name, duration and numbering fields copied over below.
                    draft2 = dao.getDraft(dao.readDraft(draft.filePath));
                }
                if (draft2 != null && draft2.getMediaDatabase() != null)
                {
                    if (draft != null)
                    {
                        draft2.drafName = draft.drafName;
                        draft2.drafDuration = draft.drafDuration;
                        draft2.isShowName = draft.isShowName;
                        draft2.ordinal = draft.ordinal;
                        draft2.ordinalName = draft.ordinalName;
                    }
                    MediaDatabase project = draft2.getMediaDatabase();
                    if (project != null)
                    {
                        // A theme with id above 1 whose folder path is set but has no config.json
                        // is cleared and theme state is reinitialised before the editor opens.
                        if (project.getFxThemeU3DEntity() != null && project.getFxThemeU3DEntity().fxThemeId > 1)
                        {
                            if (!TextUtils.isEmpty(project.getFxThemeU3DEntity().u3dThemePath)
                                    && !new File(project.getFxThemeU3DEntity().u3dThemePath + "config.json").exists())
                            {
                                project.setThemeU3dEntity(null);
                                project.initThemeU3D(null, true, false, false);
                            }
                        }
                        project.isDraft = true;
                        // For drafts with versionCode 0, placement held in the config fields of
                        // texts, stickers and draw stickers is moved into their live position and
                        // size fields and the config fields are zeroed. Only entities with a
                        // non-zero config x are moved, so one whose config x is exactly 0 keeps
                        // its current values.
                        if (draft2.versionCode == 0)
                        {
                            for (TextEntity entity : project.getTextList())
                            {
                                if (entity.config_offset_x != 0)
                                {
                                    entity.offset_x = entity.config_offset_x;
                                    entity.offset_y = entity.config_offset_y;
                                    entity.size = entity.config_size;
                                    entity.config_offset_x = 0;
                                    entity.config_offset_y = 0;
                                    entity.config_size = 0;
                                }
                            }
                            for (FxStickerEntity entity : project.getStickerList())
                            {
                                if (entity.configStickerPosX != 0)
                                {
                                    entity.stickerPosX = entity.configStickerPosX;
                                    entity.stickerPosY = entity.configStickerPosY;
                                    entity.stickerWidth = entity.configStickerWidth;
                                    entity.stickerHeight = entity.configStickerHeight;
                                    entity.configStickerPosX = 0;
                                    entity.configStickerPosY = 0;
                                    entity.configStickerWidth = 0;
                                    entity.configStickerHeight = 0;
                                }
                            }
                            for (FxStickerEntity entity : project.getDrawStickerList())
                            {
                                if (entity.configStickerPosX != 0)
                                {
                                    entity.stickerPosX = entity.configStickerPosX;
                                    entity.stickerPosY = entity.configStickerPosY;
                                    entity.stickerWidth = entity.configStickerWidth;
                                    entity.stickerHeight = entity.configStickerHeight;
                                    entity.configStickerPosX = 0;
                                    entity.configStickerPosY = 0;
                                    entity.configStickerWidth = 0;
                                    entity.configStickerHeight = 0;
                                }
                            }
                        }
                        // For a named draft, a rename record under its current name yields a
                        // numbered name: record ordinal 0 gives name(1) and ordinal 1; ordinal 2
                        // gives name(3) and ordinal 3. Without a record, newDraftName is the
                        // draft's name and ordinal keeps its previous value.
                        if (items.get(position).isShowName == 1)
                        {
                            RenameDao renameDao = new RenameDao(context);
                            newDraftName = draft2.drafName;
                            RenameRecord record = renameDao.findByName(newDraftName);
                            if (null != record)
                            {
                                String name = record.newName;
                                int num = record.ordinal;
                                if (num == 0)
                                {
                                    newDraftName = name + "(1)";
                                    ordinal = 1;
                                }
                                else
                                {
                                    newDraftName = name + "(" + (num + 1) + ")";
                                    ordinal = num + 1;
                                }
                            }
                        }
                        Intent intent = new Intent(activity, EditorActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("draftboxentity", draft2);
                        intent.putExtras(bundle);
                        intent.putExtra("selected", 0);
                        intent.putExtra("isone_clip", "false");
                        // The name extra is sent only when no rename has happened or this is the
                        // renamed row; otherwise it is empty.
                        intent.putExtra("name", renamePosition == position || renamePosition == -1 ? newDraftName : "");
                        intent.putExtra("ordinal", ordinal);
                        // DraftManager.isClipDel is a static flag passed through unchanged.
                        intent.putExtra("isClipDel", DraftManager.isClipDel);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
                else
                {
                    // Shown when the stored draft is missing or has no project; any key dismisses
                    // it.
                    DialogUtils.createKeyDialog(context, getString(R.string.draftbox_is_null_tip_revert), new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            dialog.dismiss();
                            return false;
                        }
                    });
                }
            }
        }

        class ShareClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_SHARE_BUTTON");
                int position = (Integer) v.getTag();
                final DraftBoxEntity draft;
                if (adapter.getCount() > position)
                {
                    draft = (DraftBoxEntity) adapter.getItem(position);
                }
                else
                {
                    if (items.size() > position)
                    {
                        draft = items.get(position);
                    }
                    else
                        draft = null;
                }
                DraftManager dao = VideoEditorApplication.getInstance().getDraftManager();
                dao.setCurrentDraft(draft);
                DraftBoxEntity draft2 = null;
                if (draft != null)
                {
                    draft2 = dao.getDraft(dao.readDraft(draft.filePath));
                }
                if (draft2 != null && draft2.getMediaDatabase() != null)
                {
                    if (draft != null)
                    {
                        draft2.drafName = draft.drafName;
                        draft2.drafDuration = draft.drafDuration;
                        draft2.isShowName = draft.isShowName;
                        draft2.ordinal = draft.ordinal;
                        draft2.ordinalName = draft.ordinalName;
                    }
                    MediaDatabase data = draft2.getMediaDatabase();
                    if (data != null)
                    {
                        data.isDraft = true;
                        if (draft2.versionCode == 0)
                        {
                            for (TextEntity entity : data.getTextList())
                            {
                                if (entity.config_offset_x != 0)
                                {
                                    entity.offset_x = entity.config_offset_x;
                                    entity.offset_y = entity.config_offset_y;
                                    entity.size = entity.config_size;
                                    entity.config_offset_x = 0;
                                    entity.config_offset_y = 0;
                                    entity.config_size = 0;
                                }
                            }
                            for (FxStickerEntity entity : data.getStickerList())
                            {
                                if (entity.configStickerPosX != 0)
                                {
                                    entity.stickerPosX = entity.configStickerPosX;
                                    entity.stickerPosY = entity.configStickerPosY;
                                    entity.stickerWidth = entity.configStickerWidth;
                                    entity.stickerHeight = entity.configStickerHeight;
                                    entity.configStickerPosX = 0;
                                    entity.configStickerPosY = 0;
                                    entity.configStickerWidth = 0;
                                    entity.configStickerHeight = 0;
                                }
                            }
                            for (FxStickerEntity entity : data.getDrawStickerList())
                            {
                                if (entity.configStickerPosX != 0)
                                {
                                    entity.stickerPosX = entity.configStickerPosX;
                                    entity.stickerPosY = entity.configStickerPosY;
                                    entity.stickerWidth = entity.configStickerWidth;
                                    entity.stickerHeight = entity.configStickerHeight;
                                    entity.configStickerPosX = 0;
                                    entity.configStickerPosY = 0;
                                    entity.configStickerWidth = 0;
                                    entity.configStickerHeight = 0;
                                }
                            }
                        }

                        if (items.get(position).isShowName == 1)
                        {
                            RenameDao renameDao = new RenameDao(context);
                            newDraftName = draft2.drafName;
                            RenameRecord record = renameDao.findByName(newDraftName);
                            if (null != record)
                            {
                                String name = record.newName;
                                int num = record.ordinal;
                                if (num == 0)
                                {
                                    newDraftName = name + "(1)";
                                    ordinal = 1;
                                }
                                else
                                {
                                    newDraftName = name + "(" + (num + 1) + ")";
                                    ordinal = num + 1;
                                }
                            }
                        }

                        Intent intent = new Intent();
                        intent.setClass(context, ShareActivity.class);
                        intent.putExtra("tag", 3);
                        intent.putExtra("serializableImgData", data);
                        intent.putExtra("exporttype", "4");
                        intent.putExtra("name", renamePosition == position || renamePosition == -1 ? newDraftName : "");
                        intent.putExtra("ordinal", ordinal);
                        // VideoEditorApplication.shareState is set to 0 before ShareActivity
                        // starts.
                        VideoEditorApplication.shareState = 0;
                        startActivity(intent);
                    }

                }
                else
                {
                    DialogUtils.createKeyDialog(context, getString(R.string.draftbox_is_null_tip_revert), new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            dialog.dismiss();
                            return false;
                        }
                    });
                }
            }
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

            case R.id.btn_cancel:
                cancelSelection();
                break;
            case R.id.btn_delete:
                deleteSelected();
                break;
        }

    }

    public void cancelSelection()
    {
        if (editMode)
        {
            for (DraftBoxEntity draft : selectedDrafts)
            {
                draft.isSelect = 0;
            }
            selectedDrafts.clear();
            editMode = false;
            adapter.notifyDataSetChanged();
            // Hides the list when the cancel follows a deletion that emptied it.
            if (adapter.getCount() == 0)
            {
                listView.setVisibility(View.GONE);
            }
        }

        MessageBus.getInstance().publish(25, null);
    }

    public void deleteSelected()
    {

        DialogUtils.createTipDialog(activity, activity.getString(R.string.sure_delete),
                activity.getString(R.string.sure_delete_file), false,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        for (DraftBoxEntity draft : selectedDrafts)
                        {
                            drafts.remove(draft);
                        }
                        adapter.setDrafts(drafts);
                        // The worker gets a copy because cancelSelection clears selectedDrafts
                        // right after, possibly before the thread has run.
                        List<DraftBoxEntity> deleteDrafts = new ArrayList<DraftBoxEntity>();
                        deleteDrafts.addAll(selectedDrafts);
                        deleteDrafts(deleteDrafts);
                        // Static fields on MainActivity: the studio list is flagged as changed and
                        // loadType is cleared.
                        MainActivity.studioListChanged = true;
                        MainActivity.loadType = "";
                        cancelSelection();
                    }
                });

    }

    private class EventReceiver implements MessageListener
    {
        @Override
        public void onMessage(MessageEnvelope message)
        {
            switch (message.getKey())
            {
                case 28:
                    deleteSelected();
                    break;
                case 29:
                    cancelSelection();
                    break;
            }
        }
    }
}
