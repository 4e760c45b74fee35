/*
 * Lists MusicMaterial rows, each with a name and a remove button, and keeps drag-reorder state
 * that changes how rows are drawn. Tapping remove opens a confirmation dialog. Confirming it
 * deletes the item's download records and map entries on a background thread and publishes a
 * MessageBus event with the position, while the row is dropped from the list on the UI thread. The
 * helper Callback moves, removes and inserts entries and sets moveDirection and holdPosition;
 * getView reads these to hide the held row and slide its neighbours. The dialog path and the
 * helper path both edit the one list object that was passed in, so the caller sees every change.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.tool.Callback;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for emoji settings in the editor
 */
public class EmojiSettingAdapter extends BaseAdapter {

    public ImageLoader dataStore;

    private LayoutInflater inflater;

    /**
     * Backing list, the same object as items. It may be null, in which case getCount is 0 and no
     * row is bound.
     */
    private List<MusicMaterial> materials;

    /**
     * Pixel distance used by the neighbour slide in getView; it is negated when rows slide toward
     * the start.
     */
    private int slideOffset;

    /**
     * Holds the material last read by getView or confirmRemove; every bind overwrites it, so it
     * only has meaning within one call.
     */
    private MusicMaterial selectedItem = null;

    private Context context;

    /**
     * One listener is shared by every row's remove button; the row position comes from the button
     * tag set in getView.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            // Only one confirmation at a time: a tap while the previous dialog is still showing is
            // ignored.
            if (confirmDialog == null || !confirmDialog.isShowing()) {
                confirmRemove(position);
            }
        }

    };

    /**
     * Most recent confirmation dialog, kept so the remove listener can tell whether one is still
     * on screen.
     */
    private Dialog confirmDialog = null;

    public EmojiSettingAdapter(Context context, List<MusicMaterial> materials) {
        inflater = LayoutInflater.from(context);
        dataStore = new ImageLoader(context);
        this.materials = materials;
        // materials and items point to the same list, so drag edits through helper and removals
        // through the dialog act on one list.
        this.items = materials;
        this.context = context;
    }

    public void setMaterials(List<MusicMaterial> materials) {
        // Both references are replaced together so they stay the same list, then every row is
        // redrawn.
        this.materials = materials;
        this.items = materials;
        this.notifyDataSetChanged();
    }

    private class EmojiSettingHolder {
        Button removeButton;
        TextView nameView;
    }

    @Override
    public int getCount() {
        return materials != null ? materials.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        // Unlike getCount there is no null check: a null list, or an index at or past the size,
        // throws.
        return materials.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position doubles as the id, so ids change whenever rows are reordered or
        // removed.
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EmojiSettingHolder holder = new EmojiSettingHolder();
        // A fresh view is inflated on every call and convertView is not reused, so the visibility
        // and animation set below never carry over to another row.
        final View newView = inflater.inflate(
                R.layout.adapter_music_setting_item, null);

        holder.removeButton = (Button) newView
                .findViewById(R.id.btn_remove_emoji_setting_item);
        holder.nameView = (TextView) newView
                .findViewById(R.id.tv_material_name);

        // editMode is only assigned true in this class, so this drag handling runs on every bind.
        if (editMode) {
            Logger.logInfo("EmojiSettingAdapter", "position == " + position);
            Logger.logInfo("EmojiSettingAdapter",
                    "holdPosition == " + holdPosition);
            // The row at holdPosition has its name and button hidden while isDragging is false;
            // INVISIBLE keeps the row's space in the layout.
            if (position == holdPosition && !isDragging) {
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.nameView.setVisibility(View.INVISIBLE);
            }
            // Direction 1 slides rows after holdPosition by -slideOffset, direction 0 slides rows
            // before it by +slideOffset, and -1 leaves all rows still. Example: holdPosition 3
            // with direction 1 animates rows 4, 5 and onward only.
            if (moveDirection != -1) {
                if (moveDirection == 1) {
                    if (position > holdPosition) {
                        newView.startAnimation(createSlideAnimation(0,
                                -slideOffset));
                    }
                } else if (moveDirection == 0) {
                    if (position < holdPosition) {
                        newView.startAnimation(createSlideAnimation(0,
                                slideOffset));
                    }
                }
            }
        }

        // Skips binding when the list has shrunk below this position. The tag stores the position
        // at bind time, and notifyDataSetChanged rebinds every row, so tags follow removals.
        if (materials != null && materials.size() > position) {
            selectedItem = materials.get(position);
            holder.nameView.setText(selectedItem.getName());
            holder.removeButton.setTag(position);
            holder.removeButton.setOnClickListener(removeClickListener);
        }

        return newView;
    }

    /**
     * The material's getDuration value picks the message: 7 and 4 choose string resources, and any
     * other value leaves the message empty. Nothing happens when the list is null or the position
     * is at or past its end.
     */
    private void confirmRemove(final int position) {
        if (materials != null && position < materials.size()) {
            selectedItem = materials.get(position);
            String message = "";
            switch (selectedItem.getDuration()) {
                case 7:
                    message = context
                            .getString(R.string.material_store_music_remove_confirm);
                    break;
                case 4:
                    message = context
                            .getString(R.string.material_store_sound_effects_remove_confirm);
                    break;
            }
            confirmDialog = DialogUtils.createMessageDialog(context, message,
                    false, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Id and type are read on the UI thread before the row is removed
                            // below, so the background thread never indexes the list after it has
                            // shifted.
                            final int itemId = materials.get(position).getStatus();
                            final int itemType = materials.get(position).getDuration();
                            // Cleanup runs off the UI thread, and the row removal below does not
                            // wait for it, so the row can disappear before its records are gone.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Deletes the download records, then removes the id from
                                        // the task map and the state map, whose keys are the id as
                                        // a string; for example, 42 becomes "42".
                                        VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(itemId);
                                        VideoEditorApplication.getInstance().getTaskMap()
                                                .remove(itemId + "");
                                        VideoEditorApplication.getInstance().getMaterialStateMap()
                                                .remove(itemId + "");
                                        // A getDuration value of 5 publishes event 7 and any other
                                        // value publishes event 2; both carry the removed
                                        // position.
                                        if (itemType == 5) {
                                            MessageBus.getInstance()
                                                    .publish(
                                                            7,
                                                            position);
                                        } else {
                                            MessageBus.getInstance()
                                                    .publish(
                                                            2,
                                                            position);
                                        }
                                    } catch (Exception ex) {
                                        // Failures are only printed; the row is still removed from
                                        // the list on the UI thread.
                                        ex.printStackTrace();
                                    }
                                }

                            }).start();

                            // The bounds are checked again because the list may have changed
                            // between showing the dialog and confirming it.
                            if (position > -1 && position < materials.size()) {
                                materials.remove(position);
                            }
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * Horizontal move from fromX to toX pixels with no vertical change, lasting 100 ms; fillAfter
     * keeps the row at toX once it ends.
     */
    public Animation createSlideAnimation(int fromX, int toX) {
        TranslateAnimation slideLeftAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, fromX,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, toX);
        AccelerateDecelerateInterpolator smoothInterpolator = new AccelerateDecelerateInterpolator();

        slideLeftAnimation.setInterpolator(smoothInterpolator);
        slideLeftAnimation.setFillAfter(true);
        slideLeftAnimation.setDuration(100);

        AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        // This second setInterpolator replaces the first, so the slide accelerates instead of
        // easing in and out.
        slideLeftAnimation.setInterpolator(accelerateInterpolator);

        return slideLeftAnimation;
    }

    /**
     * The same list as materials. The drag callback below edits this list.
     */
    private List<MusicMaterial> items = new ArrayList<MusicMaterial>();
    private boolean enabled = true;
    // drag callbacks: track the shift direction and the held position
    public Callback helper = new Callback() {
        // moveDirection goes from -1 to 1 on a forward move (fromIndex < toIndex) and to 0 on a
        // backward one. A move against the current direction resets it to -1, and a move in the
        // same direction keeps it. Example: from -1, reorder(2,5) gives 1, then reorder(5,3) gives
        // -1.
        public void reorder(int fromIndex, int toIndex) {
            if (moveDirection == -1) {
                if (fromIndex < toIndex) {
                    moveDirection = 1;
                }
                else if (fromIndex > toIndex) {
                    moveDirection = 0;
                }
            }
            else if (moveDirection == 1) {
                if (fromIndex > toIndex) {
                    moveDirection = -1;
                }
            }
            else if (moveDirection == 0) {
                if (fromIndex < toIndex) {
                    moveDirection = -1;
                }
            }

            // The item is taken out and reinserted at toIndex; a toIndex of -1 drops it and leaves
            // holdPosition unchanged.
            MusicMaterial item = items.get(fromIndex);
            if (item == null)
                return;
            items.remove(fromIndex);
            if (toIndex != -1)
                items.add(toIndex, item);
            notifyDataSetChanged();

            if (toIndex != -1) {
                // holdPosition follows the item to its new index, which getView uses to hide that
                // row.
                holdPosition = toIndex;
            }
        }

        // Removes the entry and records its index in pendingPosition; insert sets it back to -1.
        public void remove(int index) {
            MusicMaterial item = items.get(index);
            if (item == null)
                return;
            items.remove(index);
            notifyDataSetChanged();
            pendingPosition = index;
        }

        // "left" sets direction 1 and "right" sets 0 before the removal; any other string keeps
        // the current direction, and a null string throws.
        public void remove(int index, String direction) {
            if (direction.equals("left")) {
                moveDirection = 1;
            }
            else if (direction.equals("right")) {
                moveDirection = 0;
            }
            remove(index);
        }

        // Putting an item back ends the move: direction and pendingPosition return to -1, so
        // getView stops sliding rows.
        public void insert(int index, MusicMaterial item) {
            items.add(index, item);
            notifyDataSetChanged();
            moveDirection = -1;
            pendingPosition = -1;
        }

        // True only for a "left" move with from < to or a "right" move with from > to; for
        // example, (1, 4, "left") is true and (1, 4, "right") is false.
        public boolean canRemove(int from, int to, String direction) {
            if (direction.equals("left") && from < to)
                return true;
            else if (direction.equals("right") && from > to)
                return true;

            return false;
        }
    };
    /**
     * -1 means no shift, 1 forward and 0 backward, as set by helper and read in getView.
     */
    private int moveDirection = -1;
    private int pendingPosition = -1;
    /**
     * Index of the held row; -1 matches no row.
     */
    private int holdPosition = -1;
    private boolean editMode = true;

    /**
     * Only assigned false in this class, so the held row is hidden on every bind.
     */
    private boolean isDragging = false;

}
