/*
 * Lists stored GIF download records in a three-column grid, with delete and add buttons whose
 * visibility depends on the mode given to the constructor. Mode 0 shows only the store delete
 * icon, and any other mode shows the operation layout. Each button carries its row index as its
 * tag. A delete goes through one confirmation dialog at a time. On confirm, a background thread
 * removes the record from the download database and the application material state map, then
 * publishes the index on MessageBus with code 2, while the row is removed from items right away.
 * release clears the image loader's cache.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;

import java.util.List;

/**
 * 素材列表适配器
 */
public class MaterialGiphySettingAdapter extends BaseAdapter {

    private Context context;
    private List<com.pribelio.starmagic.model.DownloadTask> items;
    private com.pribelio.starmagic.model.DownloadTask selectedItem = null;

    private DisplayImageOptions placeholderOptions;
    public com.pribelio.starmagic.image.ImageLoader database;
    private int editorMode;
    /**
     * Kept so that a second delete tap while this dialog is showing is ignored.
     */
    private Dialog confirmDialog = null;


    public MaterialGiphySettingAdapter(Context context, List<com.pribelio.starmagic.model.DownloadTask> items, int mode) {

        database = new com.pribelio.starmagic.image.ImageLoader(context);
        this.items = items;
        this.context = context;
        this.editorMode = mode;
        placeholderOptions = com.pribelio.starmagic.util.ImageOptionsFactory.createOptions(R.drawable.ic_load_bg,
                true, true, true);
    }

    /**
     * Stores the caller's list by reference, so confirmed deletions remove rows from that same
     * list. An unmodifiable list would make that removal throw UnsupportedOperationException.
     */
    public void setItems(List<com.pribelio.starmagic.model.DownloadTask> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void closeDatabase() {
        if (database != null)
            database.clearCache();
    }

    public void release() {
        closeDatabase();
    }

    public int getCount() {
        int c = items != null ? items.size() : 0;
        return c;
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    private class ViewHolder {
        public LinearLayout rootLayout;
        public RelativeLayout itemLayout;
        public FrameLayout previewFrame;
        public ImageView coverImage;
        public ImageView storeDeleteButton;
        public LinearLayout historyDeleteButton;
        public LinearLayout historyAddButton;
        public LinearLayout operateLayout;
    }

    public View getView(final int index, View arg1, ViewGroup arg2) {
        final com.pribelio.starmagic.model.DownloadTask item = (com.pribelio.starmagic.model.DownloadTask) getItem(index);
        ViewHolder holder = null;

        if (arg1 == null) {
            holder = new ViewHolder();
            arg1 = LayoutInflater.from(context).inflate(R.layout.material_giphy_setting_item, arg2, false);
            holder.rootLayout =  (LinearLayout) arg1.findViewById(R.id.ll_material_theme_fx_sticker_item);
            holder.itemLayout = (RelativeLayout) arg1.findViewById(R.id.rl_material_material_item);

            holder.coverImage = (ImageView) arg1.findViewById(R.id.iv_cover_material_item);

            holder.previewFrame = (FrameLayout) arg1.findViewById(R.id.fl_preview_material_item);

            holder.storeDeleteButton = (ImageView)arg1.findViewById(R.id.img_giphy_store_del);

            holder.historyDeleteButton = (LinearLayout)arg1.findViewById(R.id.img_giphy_history_del);
            holder.historyAddButton = (LinearLayout)arg1.findViewById(R.id.img_giphy_history_add);
            holder.operateLayout = (LinearLayout)arg1.findViewById(R.id.layout_giphy_operate);

            // Same square sizing as the result grid (screen width minus 30 dp, divided by 3 in
            // integer pixels), applied here to the preview frame through RelativeLayout
            // parameters.
            int itemWidth = (VideoEditorApplication.getScreenWidth(context, true) - DisplayUtil.dpToPx(context, 30.0f)) / 3;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    itemWidth, itemWidth);
            holder.previewFrame.setLayoutParams(params);

            arg1.setTag(holder);
        } else {
            holder = (ViewHolder) arg1.getTag();
        }
        VideoEditorApplication.getInstance().displayImage(item.materialIcon, holder.coverImage, placeholderOptions);
        if (editorMode == 0) {
            holder.operateLayout.setVisibility(View.GONE);
            holder.storeDeleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.operateLayout.setVisibility(View.VISIBLE);
            holder.storeDeleteButton.setVisibility(View.GONE);
        }

        // Listeners and index tags are reassigned on every bind because a recycled view can show a
        // different row, and the index is what the listeners act on.
        holder.storeDeleteButton.setOnClickListener(deleteClickListener);
        holder.historyDeleteButton.setOnClickListener(deleteClickListener);
        holder.historyAddButton.setOnClickListener(editorClickListener);

        holder.storeDeleteButton.setTag(index);
        holder.historyDeleteButton.setTag(index);
        holder.historyAddButton.setTag(index);
        return arg1;
    }


    /**
     * Only closes the hosting screen and logs the event. The context must be an Activity or the
     * cast throws.
     */
    private View.OnClickListener editorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            ((Activity) context).finish();
            Logger.logInfoWithContext("cxs", context, "MATERIAL_GIPHY_SETTING_ADD_EDITOR");
        }
    };


    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();

            // The empty branch deliberately does nothing while a confirmation is already on
            // screen.
            if (confirmDialog != null && confirmDialog.isShowing()) {
            } else {
                if (editorMode == 0) {
                    Logger.logInfoWithContext("cxs", context, "MATERIAL_GIPHY_SETTING_DELECT");
                } else {
                    Logger.logInfoWithContext("cxs", context, "MATERIAL_GIPHY_SETTING_DELECT_EDITOR");
                }
                confirmDelete(position);
            }
        }
    };

    private void confirmDelete(final int position) {
        // Guards against a stale index after the list has shrunk. Tags set in getView are never
        // negative.
        if (items == null || position >= items.size()) return;
        if (selectedItem == null) {
            selectedItem = items.get(position);
        }
        String content = context.getString(R.string.material_store_gif_remove_confirm);
        confirmDialog = DialogUtils.createMessageDialog(
                context, content, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is read on the UI thread before the worker starts, so the
                        // immediate items.remove below cannot change which record the worker
                        // deletes.
                        final String materialGiphyId = items.get(position).materialGiphyId;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    VideoEditorApplication.getInstance().getDownloadManager().database.deleteByGiphyId(materialGiphyId);
                                    // The "" + concatenation matches the key form used when the
                                    // map was written.
                                    if (VideoEditorApplication.getInstance().getMaterialStateMap().get("" + materialGiphyId) != null) {
                                        VideoEditorApplication.getInstance().getMaterialStateMap().remove(materialGiphyId);
                                    }
                                    // Publishes the index the row had before removal, so listeners
                                    // receive the pre-removal position.
                                    MessageBus.getInstance().publish(
                                            2,
                                            Integer.valueOf(position));
                                    Logger.logInfoWithContext("cxs", context, "MATERIAL_GIPHY_SETTING_DELECT_SUCCESS");
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        // The row is removed at once on the UI thread without waiting for the
                        // database delete. The bounds check covers a list that changed while the
                        // dialog was open.
                        if (position > -1 && position < items.size()) {
                            items.remove(position);
                        }
                        notifyDataSetChanged();
                    }
                });
    }
}
