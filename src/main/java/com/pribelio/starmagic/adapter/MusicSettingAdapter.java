/*
 * Lists MusicMaterial rows, each with a name and a remove button, and keeps drag-reorder state
 * that changes how rows are drawn. Confirming a removal starts a background thread that deletes
 * the item's download records and map entries, publishes a MessageBus event, and deletes the
 * item's file directly and through LocalFileManager. The row itself leaves the list at once on the
 * UI thread. The helper Callback edits the materials list directly and sets moveDirection and
 * holdPosition, which getView reads to hide the held row and slide the rows on one side of it.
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
import com.pribelio.starmagic.download.LocalFileManager;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.tool.Callback;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;

import java.io.File;
import java.util.List;

public class MusicSettingAdapter extends BaseAdapter {

    public ImageLoader dataStore;

    private LayoutInflater inflater;

    /**
     * Kept by reference, so removals and drag edits change the caller's list; a null list gives a
     * count of 0.
     */
    private List<MusicMaterial> materials;

    private int slideOffset;

    /**
     * Overwritten by every bind and every confirmation, so it only holds a per-call value.
     */
    private MusicMaterial selectedItem = null;

    private Context context;

    /**
     * Used on the background thread after a confirmed removal to delete the material's path.
     */
    private LocalFileManager fm;

    private View.OnClickListener removeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The position comes from the tag set when the row was last bound.
            int position = (Integer) v.getTag();
            // A tap while an earlier confirmation is still showing is ignored, so dialogs do not
            // stack.
            if (confirmDialog == null || !confirmDialog.isShowing()) {
                confirmRemove(position);
            }
        }

    };

    private Dialog confirmDialog = null;

    /**
     * An ImageLoader and a LocalFileManager are built from the same context.
     */
    public MusicSettingAdapter(Context context, List<MusicMaterial> materials) {
        inflater = LayoutInflater.from(context);
        dataStore = new ImageLoader(context);
        this.materials = materials;
        this.context = context;
        this.fm = new LocalFileManager(context);
    }

    public void setMaterials(List<MusicMaterial> materials) {
        this.materials = materials;
        this.notifyDataSetChanged();
    }

    private class MusicSettingHolder {
        Button removeButton;
        TextView nameView;
    }

    @Override
    public int getCount() {
        return materials != null ? materials.size() : 0;
    }

    public MusicMaterial getMaterial(int index) {
        // No null or bounds check; getItem and the confirm dialog both rely on it.
        return materials.get(index);
    }

    @Override
    public Object getItem(int index) {
        return getMaterial(index);
    }

    @Override
    public long getItemId(int index) {
        // The position is the id, so ids shift after reorders and removals.
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MusicSettingHolder holder = new MusicSettingHolder();
        // Every call inflates a new view and ignores convertView, so hidden views and running
        // animations stay with this row only.
        final View newView = inflater.inflate(
                R.layout.adapter_music_setting_item, null);

        holder.removeButton = (Button) newView
                .findViewById(R.id.btn_remove_emoji_setting_item);
        holder.nameView = (TextView) newView
                .findViewById(R.id.tv_material_name);

        if (editMode) {
            Logger.logInfo("MusicSettingAdapter", "position == " + position);
            Logger.logInfo("MusicSettingAdapter",
                    "holdPosition == " + holdPosition);
            // With isDragging only assigned false, the row at holdPosition always has its name and
            // button made INVISIBLE, keeping its space.
            if (position == holdPosition && !isDragging) {
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.nameView.setVisibility(View.INVISIBLE);
            }
            // Forward direction (1) shifts later rows left by slideOffset and backward direction
            // (0) shifts earlier rows right; for example, holdPosition 2 with direction 0 animates
            // rows 0 and 1.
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

        // Binds only when the position still exists; the tag lets the shared listener find this
        // row.
        if (materials != null && materials.size() > position) {
            selectedItem = materials.get(position);
            holder.nameView.setText(selectedItem.getName());
            holder.removeButton.setTag(position);
            holder.removeButton.setOnClickListener(removeClickListener);
        }

        return newView;
    }

    /**
     * getDuration values 1, 7 and 4 each pick a confirmation string, and any other value gives an
     * empty message. A null list or a position at or past the end shows no dialog.
     */
    private void confirmRemove(final int position) {
        if (materials != null && position < materials.size()) {
            selectedItem = materials.get(position);
            String message = "";
            switch (selectedItem.getDuration()) {
                case 1:
                    message = context
                            .getString(R.string.material_store_sticker_remove_confirm);
                    break;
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
                            // The material object is captured before the row is removed below, so
                            // the thread keeps working with this item after the list shifts.
                            final MusicMaterial material = getMaterial(position);
                            final int itemId = material.getStatus();
                            // Cleanup runs in parallel with the list removal below, which does not
                            // wait for it.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Map keys are the getStatus value as a string; for
                                        // example, 17 becomes "17".
                                        VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(itemId);
                                        VideoEditorApplication.getInstance().getTaskMap()
                                                .remove(itemId + "");
                                        VideoEditorApplication.getInstance().getMaterialStateMap()
                                                .remove(itemId + "");
                                        // A getDuration value of 3 publishes event 7 and any other
                                        // value publishes event 2, each with the removed position.
                                        if (material.getDuration() == 3) {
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

                                        // The file at getMusicPath is deleted if it exists, then
                                        // the same path goes to LocalFileManager. A null path
                                        // makes new File throw, which the catch prints.
                                        String rootPath = material.getMusicPath();
                                        File rootFile = new File(rootPath);
                                        if (rootFile.exists()) {
                                            rootFile.delete();
                                        }
                                        fm.deleteByPath(rootPath);

                                    } catch (Exception ex) {
                                        // Any failure stops the remaining cleanup steps and is
                                        // only printed; the row is removed regardless.
                                        ex.printStackTrace();
                                    }
                                }

                            }).start();

                            // Re-checked because the list may have changed while the dialog was
                            // open.
                            if (position > -1 && position < materials.size()) {
                                materials.remove(position);
                            }
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    /**
     * Translates the view horizontally between two absolute pixel offsets over 100 ms, holding the
     * end position afterwards.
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
        // Replaces the interpolator set above, so the motion only accelerates.
        slideLeftAnimation.setInterpolator(accelerateInterpolator);

        return slideLeftAnimation;
    }

    private boolean enabled = true;
    // drag callbacks: track the shift direction and the held position
    public Callback helper = new Callback() {
        // Tracks the drag direction: -1 becomes 1 for a forward move and 0 for a backward one, and
        // a move against the current direction returns it to -1. Example: from -1, reorder(4,1)
        // gives 0, then reorder(1,2) gives -1.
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

            // Moves the item within materials itself; a toIndex of -1 removes it without
            // reinsertion and keeps the old holdPosition.
            MusicMaterial item = materials.get(fromIndex);
            if (item == null)
                return;
            materials.remove(fromIndex);
            if (toIndex != -1)
                materials.add(toIndex, item);
            notifyDataSetChanged();

            if (toIndex != -1) {
                // The held row follows the dragged item, and getView hides it.
                holdPosition = toIndex;
            }
        }

        // Removes the entry, redraws, and remembers the index in pendingPosition until insert
        // clears it.
        public void remove(int index) {
            MusicMaterial item = materials.get(index);
            if (item == null)
                return;
            materials.remove(index);
            notifyDataSetChanged();
            pendingPosition = index;
        }

        // The direction string picks the shift before removal: "left" gives 1, "right" gives 0,
        // and anything else leaves it unchanged.
        public void remove(int index, String direction) {
            if (direction.equals("left")) {
                moveDirection = 1;
            }
            else if (direction.equals("right")) {
                moveDirection = 0;
            }
            remove(index);
        }

        // Reinserting resets direction and pendingPosition to -1, so rows stop sliding on the next
        // bind.
        public void insert(int index, MusicMaterial item) {
            materials.add(index, item);
            notifyDataSetChanged();
            moveDirection = -1;
            pendingPosition = -1;
        }

        // A removal is allowed only when the index change matches the direction; for example, (5,
        // 2, "right") is true and (5, 2, "left") is false.
        public boolean canRemove(int from, int to, String direction) {
            if (direction.equals("left") && from < to)
                return true;
            else if (direction.equals("right") && from > to)
                return true;

            return false;
        }
    };
    /**
     * -1 means no shift, 1 forward and 0 backward.
     */
    private int moveDirection = -1;
    private int pendingPosition = -1;
    /**
     * -1 matches no row, so nothing is hidden until a reorder sets it.
     */
    private int holdPosition = -1;
    /**
     * Only assigned true in this class, so getView always applies the drag handling.
     */
    private boolean editMode = true;

    private boolean isDragging = false;

}
