/*
 * Binds a horizontal strip of effect and filter items, each one fifth of the screen wide, into
 * reusable item views with an icon, a caption, a selection highlight and an optional marker. In
 * list mode 0, items flagged for download also get a download, progress or lock overlay. That
 * overlay is derived from the application-wide material state map and task map on every bind.
 * Tapping such an icon calls onClick, which either resumes an existing task or sends a handler
 * message; the handler then calls downloadMaterial to build a DownloadTask and submit it. onClick
 * sets currentHolder and downloadUrlPrefix, and the handler and downloadMaterial read them
 * afterwards.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.gson.Gson;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.materialdownload.DownloadUtils;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.ImageOptionsFactory;
import com.pribelio.starmagic.util.NetworkUtil;

import java.io.File;
import java.util.List;

import org.xvideo.videoeditor.database.ConfigServer;

/**
 * The adapter is its own click listener, but getView attaches it only to the icons of downloadable
 * items in list mode 0.
 */
public class SlidingFxAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    /**
     * May be null, in which case getCount reports 0 rows.
     */
    private List<ClipItem> items;
    /**
     * Shared by every inflated row so all items get the same fixed width and fill the parent's
     * height.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;
    /**
     * Mode 0 enables the fx marker and the download overlay, mode 2 enables only the filter
     * marker, and mode 1 does neither.
     */
    private int listMode;
    /**
     * selectedPosition and selectedId are used as alternatives: each setter resets the other to
     * -1, and -1 matches no row.
     */
    private int selectedPosition = -1;
    private int selectedId = -1;
    private boolean selectionEnabled = true;
    /**
     * When true, the edit overlay appears on the selected item, but only at positions above 1.
     */
    private boolean showEditIcon = false;
    /**
     * Stays null unless the constructor flag asks for it; local icon paths then fall back to the
     * placeholder drawable.
     */
    public ImageLoader localImageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Empty until onClick rebuilds it, and downloadMaterial prepends it to the request URL, so a
     * download must start from a click.
     */
    private String downloadUrlPrefix = "";
    /**
     * Holder of the most recently tapped icon; the handler acts on whatever holder is current when
     * the message is processed.
     */
    private ViewHolder currentHolder;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so the
     * download starts after onClick has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // Drops the message if nothing was tapped, the tapped row has no material, or the
                // message carries no bundle.
                if (currentHolder == null || currentHolder.material == null || msg.getData() == null) {
                    return;
                }
                // The first download sends 0 here; the upgrade path sends the version code stored
                // for the material's earlier download.
                int oldVerCode = msg.getData().getInt("oldVerCode", 0);

                Logger.logInfo("SlidingFxAdapter", "holder1.state" + currentHolder.state);
                // The holder becomes 1 only when downloadMaterial reports success, but the list is
                // refreshed either way so getView re-reads the shared maps.
                if (downloadMaterial(currentHolder.material, currentHolder.material.getName(), currentHolder.state, oldVerCode)) {
                    currentHolder.state = 1;
                }
                notifyDataSetChanged();
                break;

            default:
                break;
            }
        }
    };

    @Override
    public Object getItem(int position) {
        // Returns the ClipItem for the row, not the effect material stored on the holder.
        return getMaterial(position);
    }

    public SlidingFxAdapter(Context context, List<ClipItem> items, boolean useLocalImageLoader, int listMode) {
        this.context = context;
        this.items = items;
        this.listMode = listMode;
        if (useLocalImageLoader)
            localImageLoader = new ImageLoader(context);
        int totalWidth = VideoEditorApplication.getScreenWidth(this.context, true);
        // For example, a screen width of 1080 px gives round(216.0) = 216 px per item, so five
        // items fit across the screen.
        int mItemWidth = Math.round(totalWidth / 5.0f);
        itemLayoutParams = new RelativeLayout.LayoutParams(mItemWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The ic_load_bg drawable is the placeholder while remote icons load.
        displayOptions = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Clearing the id means only the position decides which row is highlighted.
        selectedId = -1;
        notifyDataSetChanged();
    }

    public void setSelectedId(int id) {
        // selectedId is compared with item.order in getView, so the highlight follows the item
        // rather than the row index.
        selectedPosition = -1;
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list; the new value shows on the next bind.
     */
    public void setShowEditIcon(boolean show) {
        showEditIcon = show;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public ClipItem getMaterial(int position) {
        // A null list yields null; otherwise an out-of-range position throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    public void setItems(List<ClipItem> items) {
        // Keeps the caller's list reference and redraws every row from it.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the item width is applied explicitly from
            // itemLayoutParams below.
            view = LayoutInflater.from(context).inflate(R.layout.conf_filter_slidingview_item, null);
            holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            holder.itemImageCircle = (ImageView) view.findViewById(R.id.itemImage_circle);
            holder.itemImageCircleEdit = (ImageView) view.findViewById(R.id.itemImage_circle_edit);
            holder.markerView = (ImageView) view.findViewById(R.id.iv_marker);
            holder.itemText = (TextView) view.findViewById(R.id.itemText);
            holder.downloadIcon = (ImageView) view.findViewById(R.id.itemDown);
            holder.lockIcon = (ImageView) view.findViewById(R.id.itemLock);
            holder.coverView = view.findViewById(R.id.view_down_cover);
            holder.progressText = (TextView) view.findViewById(R.id.tv_process);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.ln_editor_effect_item);
            layout.setLayoutParams(itemLayoutParams);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }
        // Tagged on every bind so onClick can recover the holder from the tapped icon even after
        // the row is recycled.
        holder.itemImage.setTag(holder);
        ClipItem item = getMaterial(position);
        // The material is stored per bind because onClick and the handler read it from the holder,
        // not from the list.
        holder.material = item.getEffect();
        // The tags join a fixed prefix to the item order; for example, order 12 gives "iv_down12".
        holder.downloadIcon.setTag("iv_down" + item.getOrder());
        holder.lockIcon.setTag("iv_lock" + item.getOrder());
        holder.coverView.setTag("view_down_cover" + item.getOrder());
        holder.progressText.setTag("tv_process" + item.getOrder());
        switch (listMode) {
        case 1:
            break;
        case 2:
            // Only the first item can show the marker, and only until the filter marker has been
            // dismissed in settings.
            if (position == 0) {
                if (!SettingsUtil.isFilterMarkerDismissed(context)) {
                    holder.markerView.setVisibility(View.VISIBLE);
                } else {
                    holder.markerView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.markerView.setVisibility(View.INVISIBLE);
            }
            break;
        case 0:
            // In mode 0 the caption also carries its ClipItem as a tag.
            holder.itemText.setTag(item);
            if (position == 0) {
                if (!SettingsUtil.isFxMarkerDismissed(context)) {
                    holder.markerView.setVisibility(View.VISIBLE);
                } else {
                    holder.markerView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.markerView.setVisibility(View.INVISIBLE);
            }
            break;
        }

        // A type of 0 means the icon comes from title, which is either a URL or a local path
        // prefix; any other type is used directly as a drawable resource id.
        if (item.type == 0) {
            if (item.title != null && item.title.startsWith("http://")) {
                VideoEditorApplication.getInstance().displayImage(item.title, holder.itemImage, displayOptions);
            } else if (localImageLoader != null) {
                // The title is treated as a path prefix; for example, "/m/fx1/" first tries
                // "/m/fx1/icon.png" and then "/m/fx1/_icon.png".
                File iconFile = new File(item.title + "icon.png");
                if (!iconFile.exists()) {
                    iconFile = new File(item.title + "_icon.png");
                }

                if (iconFile.exists()) {
                    localImageLoader.displayImage(iconFile.getAbsolutePath(), holder.itemImage, "hsview");
                } else {
                    holder.itemImage.setImageResource(R.drawable.ic_load_bg);
                }
            } else {
                holder.itemImage.setImageResource(R.drawable.ic_load_bg);
            }
        } else {
            holder.itemImage.setImageResource(item.type);
        }

        holder.itemText.setText(item.subtitle);

        // Reset before the selection check because a recycled row may still show the edit overlay
        // from another item.
        holder.itemImageCircleEdit.setVisibility(View.GONE);

        // A row is highlighted when either its position or its order matches the current
        // selection, and only while selectionEnabled is true.
        if (selectionEnabled && (selectedPosition == position || selectedId == item.order)) {
            // Positions 0 and 1 never show the edit overlay.
            if (position > 1 && showEditIcon) {
                holder.itemImageCircleEdit.setVisibility(View.VISIBLE);
            }
            holder.itemImage.setSelected(true);

            holder.itemImageCircle.setSelected(true);
            holder.itemText.setSelected(true);
        } else {
            holder.itemImage.setSelected(false);

            holder.itemImageCircle.setSelected(false);
            holder.itemText.setSelected(false);
        }

        // The download overlay applies only in mode 0 to items whose start field is 1; items with
        // end 1 get the lock instead.
        if (listMode == 0 && item.start == 1) {
            holder.downloadIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.coverView.setVisibility(View.VISIBLE);
            holder.state = 0;
            holder.itemImage.setOnClickListener(this);
            // With no entry in the material state map, the item is shown as not downloaded (status
            // 0).
            int mStatus = 0;

            if (VideoEditorApplication.getInstance().getMaterialStateMap().get("" + item.getOrder()) != null) {
                mStatus = VideoEditorApplication.getInstance().getMaterialStateMap().get("" + item.getOrder());

                // 如果存在数据库里面但是不存在本地文件
                if (mStatus == 3 && !item.title.startsWith("http://")
                        && !FileUtil.exists(item.title + "config.json")) {
                    // The database row is deleted and the status reset to 0; a task map entry is
                    // removed only if its own state is 3, so the icon becomes downloadable again.
                    VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(item.getOrder());
                    mStatus = 0;
                    DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder());
                    if (task != null) {
                        if (task.state == 3) {
                            VideoEditorApplication.getInstance().getTaskMap().remove("" + item.getOrder());
                        }
                    }
                }
            }

            switch (mStatus) {
            case 0:
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.coverView.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.state = 0;
                break;
            case 1:
                // A task in state 6 shows only the download icon; the break leaves holder.state at
                // the 0 set above, so a tap falls into onClick's state-6 resume branch.
                if (VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder()) != null) {
                    int state = VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder()).state;
                    if (state == 6) {
                        Logger.logInfo("SlidingFxAdapter", "taskList state=6");
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.coverView.setVisibility(View.GONE);
                        holder.progressText.setVisibility(View.GONE);
                        break;
                    }
                }

                holder.state = 1;
                holder.progressText.setVisibility(View.VISIBLE);
                holder.downloadIcon.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.VISIBLE);

                DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get("" + item.getOrder());

                if (task != null) {
                    // The size of the file on disk is preferred over the task's recorded length
                    // when the file exists.
                    File file = new File(task.sFilePath + File.separator + task.sFileName);
                    long downloadedLength = task.downloadLength;
                    if (file.exists()) {
                        downloadedLength = file.length();
                    }
                    float rate = (float) downloadedLength / task.fileSize;
                    // For example, 468 KB of 1024 KB gives a rate of 0.457, then floor(457) / 10 =
                    // 45 in integer division, shown as "45%". A fileSize of 0 makes the float
                    // division give Infinity or NaN rather than throw.
                    int progress = (int) Math.floor(rate * 1000) / 10;
                    holder.progressText.setText(progress + "%");
                } else {
                    holder.progressText.setText("0%");
                }

                break;
            case 2:
                Logger.logInfo("SlidingFxAdapter", "case1   View.GONE holder.state = 2  itemposition为" + position);
                // Shows the cover and progress text but leaves the progress text's content
                // unchanged.
                holder.state = 2;
                holder.downloadIcon.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.VISIBLE);
                holder.progressText.setVisibility(View.VISIBLE);
                break;
            case 3:
                // 如果到了3，直接显示是3，不显示下载icon
                holder.state = 3;
                holder.downloadIcon.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                // Clearing start on the list entry sends later binds of this item to the plain
                // branch with no overlay or listener.
                item.start = 0;
                items.get(position).start = 0;
                holder.itemImage.setOnClickListener(null);
                break;
            case 4:
                // Only records the state; the download icon and cover stay visible from the
                // defaults above, and a tap takes the upgrade path in onClick.
                holder.state = 4;
                break;
            case 5:
                holder.state = 5;
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.coverView.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                break;
            default:
                // Unknown statuses are recorded as 3, so taps do nothing, but the download icon is
                // still shown.
                Logger.logInfo("SlidingFxAdapter", "default  View.GONE    holder.state = 3    itemposition为" + position);
                holder.state = 3;
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.coverView.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                break;
            }
        } else if (listMode == 0 && item.end == 1) {
            // Locked items show only the lock and do not react to taps through this adapter.
            holder.itemImage.setOnClickListener(null);
            holder.coverView.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.progressText.setVisibility(View.GONE);

        } else {
            // Every overlay is hidden and the listener removed so a recycled row does not keep a
            // download click it no longer needs.
            holder.itemImage.setOnClickListener(null);
            holder.downloadIcon.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.coverView.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.itemImage:
            // The holder comes from the tag that getView set on the icon.
            currentHolder = (ViewHolder) v.getTag();
            if (currentHolder == null || currentHolder.material == null) {
                return;
            }
            // Rebuilt on every tap from the server zone URL so that downloadMaterial has a prefix
            // when the handler runs.
            downloadUrlPrefix = ConfigServer.getZoneUrl() + "/themeClient/downloadMaterial.htm?";

            // The task map is keyed by the string form of the material's getStatus() value, the
            // same value sent as materialId in the request.
            if (VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus()) != null) {
                Logger.logInfo("SlidingFxAdapter", "VideoEditorApplication.getInstance().getTaskMap().get(holder1.item.getId()).state"
                        + VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus()).state);
            }
            // A paused task (state 6) is resumed by resubmitting the existing task, unless the row
            // already shows as downloaded (state 3).
            if (VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus()) != null
                    && VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus()).state == 6 && currentHolder.state != 3) {
                Logger.logInfo("SlidingFxAdapter", "holder1.item.getId()" + currentHolder.material.getStatus());
                Logger.logInfo("SlidingFxAdapter", "holder1.state" + currentHolder.state);
                Logger.logInfo("SlidingFxAdapter", "state == 6");

                if (NetworkUtil.isNetworkAvailable(context)) {
                    DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus());

                    VideoEditorApplication.getInstance().getMaterialStateMap().put(task.materialID, 1);
                    DownloadUtils.addDownloadTask(task, context);

                    currentHolder.state = 1;
                    // getDownloadPermille() / 10 turns permille into whole percent; for example,
                    // 457 becomes 45.
                    currentHolder.progressText.setText(task.getDownloadPermille() / 10 + "%");
                    currentHolder.downloadIcon.setVisibility(View.GONE);
                    currentHolder.coverView.setVisibility(View.VISIBLE);

                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                }
            } else if (currentHolder.state == 0) {
                // 首次下载

                if (NetworkUtil.isNetworkAvailable(context)) {

                    if (currentHolder.material != null) {
                        currentHolder.downloadIcon.setVisibility(View.GONE);
                        currentHolder.coverView.setVisibility(View.VISIBLE);
                        currentHolder.progressText.setVisibility(View.VISIBLE);
                        currentHolder.progressText.setText("0%");
                        // The progress UI switches to 0% at once, and the handler then builds and
                        // submits the task with old version code 0.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putInt("oldVerCode", 0);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                }
            } else if (currentHolder.state == 4) {
                // 升级
                if (NetworkUtil.isNetworkAvailable(context)) {
                    if (currentHolder.material != null) {
                        currentHolder.downloadIcon.setVisibility(View.GONE);
                        currentHolder.coverView.setVisibility(View.VISIBLE);
                        currentHolder.progressText.setVisibility(View.VISIBLE);
                        currentHolder.progressText.setText("0%");
                        Logger.logInfo("SlidingFxAdapter", "holder1.item.getId()" + currentHolder.material.getStatus());

                        // The old version code comes from the stored database record; it stays 0
                        // if the material has no record.
                        int oldVerCode = 0;
                        DownloadTask task = VideoEditorApplication.getInstance().getDownloadManager().database
                                .getByMaterialId(currentHolder.material.getStatus());
                        if (task != null) {
                            oldVerCode = task.materialVerCode;
                        }
                        Message msg = Message.obtain();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putInt("oldVerCode", oldVerCode);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                }

            } else if (currentHolder.state == 1) {
                // While a download is running, a tap only refreshes the list so the progress text
                // updates.
                notifyDataSetChanged();
            } else if (currentHolder.state == 5) {
                // State 5 resumes only when a task for the material is still in the task map;
                // otherwise the tap does nothing.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    if (VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus()) != null) {
                        currentHolder.state = 1;
                        DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get("" + currentHolder.material.getStatus());
                        currentHolder.progressText.setVisibility(View.VISIBLE);
                        currentHolder.progressText.setText(task.getDownloadPermille() / 10 + "%");
                        currentHolder.downloadIcon.setVisibility(View.GONE);
                        currentHolder.coverView.setVisibility(View.VISIBLE);
                        VideoEditorApplication.getInstance().getMaterialStateMap().put("" + currentHolder.material.getStatus(), 1);
                        DownloadUtils.addDownloadTask(VideoEditorApplication.getInstance().getTaskMap()
                                .get("" + currentHolder.material.getStatus()), context);
                        notifyDataSetChanged();
                    }
                } else {
                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                }
            } else if (currentHolder.state == 2) {

            } else if (currentHolder.state == 3) {

            }
            break;
        default:
            break;
        }
    }

    /**
     * state uses the same values as the status in getView: 0 for none, 1 for downloading, 2, 3 for
     * done, 4 for upgrade and 5 for resumable; onClick branches on it.
     */
    public class ViewHolder {
        public ImageView itemImage;
        public ImageView itemImageCircle;
        public ImageView itemImageCircleEdit;
        public ImageView markerView;
        public TextView itemText;
        public ImageView downloadIcon;
        public ImageView lockIcon;

        /**
         * Set on every bind from the ClipItem's effect, so it always matches the row currently
         * shown.
         */
        public MusicMaterial material;
        public View coverView;
        public TextView progressText;
        public int state = 0;
    }

    /**
     * Builds the download URL and a DownloadTask from the material's fields and hands the task to
     * DownloadUtils.checkDownloadState. It returns true only when the second result element is
     * "0".
     */
    private boolean downloadMaterial(MusicMaterial item, String name, int status, int oldVerCode) {
        String isMusic = "1";
        // isMusic becomes "0" only if the material has a music id and that music's stored record
        // has a non-empty path. A record with an empty path is deleted, and "1" is sent instead.
        if (item.music_id > 0) {

            DownloadTask musicTask = VideoEditorApplication.getInstance().getDownloadManager().database
                    .getByMaterialId(item.music_id);
            if (musicTask != null) {
                if (TextUtils.isEmpty(musicTask.getMusicPath())) {
                    VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(item.music_id);
                    isMusic = "1";
                } else {
                    isMusic = "0";
                }
            } else {
                isMusic = "1";
            }

        }
        // For example, materialId 42, old version 0 and new version 3 give the prefix followed by
        // "lang=…&osType=1&materialId=42&verCode=0&newVerCode=3&isMusic=1".
        String urlStr = downloadUrlPrefix + "lang=" + VideoEditorApplication.language + "&osType=1&materialId="
                + item.getStatus() + "&verCode=" + oldVerCode + "&newVerCode=" + item.getType() + "&isMusic=" + isMusic;
        String sFilePath = StoragePaths.getMaterialDir();
        String sSubGroupId = "" + item.getStatus();
        String sFileName = item.getName();
        String sSubTitle = item.getGenre();
        // The fileSize field is filled from getStatus(), the same value used for materialId and
        // the subgroup id.
        int fileSize = item.getStatus();
        int duration = item.getDuration();
        int materialVerCode = item.getType();
        int likeCount = item.getLikeCount();
        double price = item.getPrice();
        String artist = item.getArtist();
        String album = item.getAlbum();
        String thumbImgUrl = item.getUrl();
        int purchaseCount = item.getCount();
        String vergo = item.getFileName();
        int score = item.getPlayCount();
        // The material's tags are serialized to JSON; a blank result shows a retry toast and
        // aborts before any task is built.
        String itemList = new Gson().toJson(item.getTags());
        Logger.logInfo("SlidingFxAdapter", "itemList为" + itemList);
        if (itemList == null || itemList.trim().length() <= 0) {
            ToastHelperV2.showResIdWithDuration(R.string.download_fail_try_again, -1, Toast.LENGTH_SHORT);
            return false;
        }
        String version = "";

        // The constructor is positional, so argument order must match DownloadTask. The last
        // argument becomes "supdate" only when the caller's status is 4, the upgrade path;
        // otherwise it is an empty string.
        DownloadTask task = new DownloadTask(0, "", urlStr, sFilePath, sSubGroupId, 0, sFileName, sSubTitle, ""
                + fileSize, item.music_id,
                duration, oldVerCode, materialVerCode, price, artist, album, thumbImgUrl, purchaseCount,
                vergo, score, itemList, likeCount, status, 1, null, null, null,
                status == 4 ? "supdate" : version);

        // Only index 1 of the returned array is inspected; any value other than "0", including
        // null, counts as failure.
        String[] result = DownloadUtils.checkDownloadState(task, context);

        if (result[1] != null && result[1].equals("0")) {
            return true;
        }
        return false;
    }
}
