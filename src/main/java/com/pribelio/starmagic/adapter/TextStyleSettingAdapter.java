/*
 * Shows a grid of downloaded materials as cards, each with a name, an icon and a remove button,
 * backed by a mutable list of MusicMaterial. getView inflates a new item view on every call, sizes
 * it from the screen width, hides the held item, slides its neighbours while a drag is active, and
 * binds name and icon. The remove button opens a confirmation dialog. On confirm, a background
 * thread deletes the material's record and map entries and publishes a bus message, while the UI
 * thread removes the item from the list and refreshes the grid.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.tool.Callback;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class TextStyleSettingAdapter extends BaseAdapter {
    private Context context;
    private List<MusicMaterial> items;
    private int columnCount;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    public ImageLoader cacheManager;
    private int slideDistance;

    /**
     * Image options use ic_load_bg as the placeholder; the three true flags are passed through
     * unchanged to the factory.
     */
    public TextStyleSettingAdapter(Context context, List<MusicMaterial> items, int columnCount) {
        this.inflater = LayoutInflater.from(context);
        this.cacheManager = new ImageLoader(context);
        this.items = items;
        this.context = context;
        this.columnCount = columnCount;
        this.imageOptions = com.pribelio.starmagic.util.ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
    }

    /**
     * Clears the ImageLoader's cache only if one was created; clearCache is the public entry point
     * to it.
     */
    private void clearImageCache() {
        Logger.logDebug("cleanCacheTest", "EditListAdapter(EditorChoose)  clean");

        if (this.cacheManager != null) {
            this.cacheManager.clearCache();
        }

    }

    public void clearCache() {
        clearImageCache();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing instead of failing.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever an earlier item is removed.
        return position;
    }

    private MusicMaterial selectedItem = null;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // A fresh view and holder are built each time and convertView is ignored, so no state from
        // a recycled row can leak into this one.
        ViewHolder viewHolder = new ViewHolder();
        convertView = this.inflater.inflate(R.layout.emoji_setting_item, null);
        viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_material_theme_fx_sticker_item);
        viewHolder.cardView = (CardView) convertView.findViewById(R.id.fl_material_material_item);
        viewHolder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_material_material_item);
        viewHolder.previewLayout = (FrameLayout) convertView.findViewById(R.id.fl_preview_material_item);
        viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_material_icon);
        viewHolder.removeButton = (Button) convertView.findViewById(R.id.btn_remove_emoji_setting_item);
        viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_material_name);
        viewHolder.iconView.setScaleType(ScaleType.FIT_CENTER);
        // Two columns share the screen width minus 30dp. For example, if the screen is 1080px and
        // dpToPx turns 30dp into 90px, the width is (1080 - 90) / 2 = 495.
        int width = (VideoEditorApplication.getScreenWidth(context, true) - DisplayUtil.dpToPx(context, 30.0F)) / 2;
        int textHeight = context.getResources().getInteger(R.integer.material_grid_text_height);
        // Each cell is square for the preview plus a fixed text band taken from a resource in dp.
        AbsListView.LayoutParams containerParams = new AbsListView.LayoutParams(width, DisplayUtil.dpToPx(context, textHeight) + width);
        viewHolder.itemLayout.setLayoutParams(containerParams);
        int margin = DisplayUtil.dpToPx(context, context.getResources().getInteger(R.integer.material_grid_margin2));

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(width - margin*2, width - margin*2);

        viewHolder.previewLayout.setLayoutParams(contentParams);

        // The icon takes 35/47 of the cell width in integer math, e.g. 495 * 35 / 47 = 368, and is
        // centred inside the preview frame.
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width * 35 / 47, width * 35 / 47);
        imageParams.gravity = Gravity.CENTER;
        viewHolder.iconView.setLayoutParams(imageParams);
        if (this.animationsEnabled) {
            Logger.logInfo("EmojiSettingAdapter", "position == " + position);
            Logger.logInfo("EmojiSettingAdapter", "holdPosition == " + holdPosition);
            // The held item is drawn with its icon, button and name invisible, leaving an empty
            // slot. A holdPosition of -1 matches no row, so nothing is hidden when nothing is
            // held.
            if (position == holdPosition && !holdDisabled) {
                viewHolder.iconView.setVisibility(View.INVISIBLE);
                viewHolder.removeButton.setVisibility(View.INVISIBLE);
                viewHolder.nameView.setVisibility(View.INVISIBLE);
            }

            // Items after or before the held one slide by the drag distance
            if (scrollDirection != -1) {
                // Direction 1 moves later rows up by slideDistance pixels and direction 0 moves
                // earlier rows down by the same amount. The default -1 leaves every row still.
                if (scrollDirection == 1) {
                    if (position > holdPosition) {
                        convertView.startAnimation(createSlideAnimation(0, -slideDistance));
                    }
                } else if (scrollDirection == 0) {
                    if (position < holdPosition) {
                        convertView.startAnimation(createSlideAnimation(0, slideDistance));
                    }
                }
            }
        }

        // Binding is guarded by the list size, so a position past the end gives an unbound but
        // sized cell.
        if (this.items != null && this.items.size() > position) {
            selectedItem = this.items.get(position);
            viewHolder.nameView.setText(selectedItem.getName());
            // The tag carries the position so the shared click listener knows which item to
            // remove.
            viewHolder.removeButton.setTag(position);
            viewHolder.removeButton.setOnClickListener(removeClickListener);
            VideoEditorApplication.getInstance().displayImage(selectedItem.getGenre(), viewHolder.iconView, imageOptions);
        }
        return convertView;
    }

    private OnClickListener removeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();

            // A second dialog is opened only when none is showing, so repeated taps do not stack
            // confirmations.
            if (confirmDialog == null || !confirmDialog.isShowing()) {
                confirmRemove(index);
            }
        }
    };

    private Dialog confirmDialog = null;

    private void confirmRemove(final int index) {
        if (this.items != null && index < this.items.size()) {
            selectedItem = this.items.get(index);

            String msg = "";
            // The item's duration value picks which confirmation string is shown. Any value not
            // listed leaves the message empty.
            if (selectedItem.getDuration() == 5) {
                msg = context.getString(R.string.material_store_theme_remove_confirm);
            } else if (selectedItem.getDuration() == 10) {
                msg = context.getString(R.string.material_store_fx_remove_confirm);
            } else if (selectedItem.getDuration() == 8) {
                msg = context.getString(R.string.material_store_text_style_remove_confirm);
            } else if (selectedItem.getDuration() == 8) {
                msg = context.getString(R.string.material_store_text_style_remove_confirm);
            } else if (selectedItem.getDuration() == 1) {
                msg = context.getString(R.string.material_store_sticker_remove_confirm);
            }

            this.confirmDialog = DialogUtils.createMessageDialog(context, msg, false, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Id and type are read before the thread starts because the UI thread removes
                    // this index from the list right after, which would shift later items under
                    // the thread.
                    final int materialId = items.get(index).getStatus();
                    final int materialType = items.get(index).getDuration();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The database row and the task and state map entries are keyed by
                                // the value from getStatus. The maps use its string form.
                                VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(materialId);
                                (VideoEditorApplication.getInstance().getTaskMap()).remove("" + materialId);
                                (VideoEditorApplication.getInstance().getMaterialStateMap()).remove("" + materialId);

                                // Type 5 publishes bus code 7 and every other type publishes code
                                // 2, each with the removed index.
                                if (materialType == 5) {
                                    MessageBus.getInstance().publish(7, index);
                                } else {
                                    MessageBus.getInstance().publish(2, index);
                                }
                            } catch (Exception e) {
                                // Failures in the background cleanup are only printed, and the
                                // list removal below still happens.
                                e.printStackTrace();
                            }
                        }
                    }).start();


                    // The index is checked against the current size because the list may have
                    // changed since the dialog opened.
                    if (index > -1 && index < TextStyleSettingAdapter.this.items.size()) {
                        TextStyleSettingAdapter.this.items.remove(index);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    private class ViewHolder {
        public LinearLayout itemLayout;
        public CardView cardView;
        public FrameLayout previewLayout;
        ImageView iconView;
        Button removeButton;
        TextView nameView;
        public RelativeLayout contentLayout;
    }

    /**
     * Drag and slide state is read by getView. The scroll direction uses -1 for none, 1 to move
     * later rows up and 0 to move earlier rows down.
     */
    private List<MusicMaterial> itemBackup = new ArrayList<>();
    private boolean loadingEnabled = true;
    private int scrollDirection = -1;
    private int lastPosition = -1;
    private int holdPosition = -1;
    private boolean animationsEnabled = true;
    private boolean holdDisabled = false;
    /**
     * Builds a vertical move: X stays at 0 relative to the view, and Y goes from an absolute
     * offset to toValue in pixels. fillAfter keeps the view at its end position after the 100 ms
     * run.
     */
    public Animation createSlideAnimation(int from, int toValue) {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                from, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                toValue);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setFillAfter(true);
        anim.setDuration(100);
        // This call replaces the interpolator set above, so the motion accelerates throughout.
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * An anonymous Callback that overrides no methods.
     */
    public Callback defaultListener = new Callback(){};

}
