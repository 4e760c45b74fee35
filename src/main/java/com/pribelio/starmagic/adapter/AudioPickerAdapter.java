/*
 * Lists music materials for picking, each row showing a title, a formatted duration, a
 * tap-to-preview area and an add button that hands the material to a listener. Each duration is
 * read once through MediaPlayer and kept in a static cache that every adapter instance shares.
 * Preview tasks are stored per material, so a recycled row rebinds to whatever task belongs to the
 * material it now shows. Before a row click starts a new preview, the task of the previously
 * tapped row is stopped.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.task.AudioPreviewTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;

public class AudioPickerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MusicMaterial> items;

    private OnAddClickListener addListener;
    /**
     * -1 means no row has been tapped yet; a row click sets it and stopPlaying reads it, and
     * nothing here resets it.
     */
    private int selectedPosition = -1;
    /**
     * Holds one task per material, and a new tap on the same material replaces the old entry;
     * lookups depend on MusicMaterial's equals and hashCode.
     */
    private HashMap<MusicMaterial, AudioPreviewTask> playTasks;
    /**
     * Static, so cached durations, keyed by music path and in milliseconds as MediaPlayer reports
     * them, outlive the adapter and are shared by all instances.
     */
    public static Map<String, Integer> durationCache = new HashMap<String, Integer>();

    public AudioPickerAdapter(Context context, ArrayList<MusicMaterial> items) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        playTasks = new HashMap<MusicMaterial, AudioPreviewTask>();
        this.items = items;
    }

    /**
     * Existing preview tasks remain in playTasks after the list is replaced.
     */
    public void setItems(List<MusicMaterial> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setAddListener(OnAddClickListener listener) {
        this.addListener = listener;
    }

    /**
     * Resolves the material at the last tapped position in the current list and stops its task, if
     * that material has one.
     */
    public void stopPlaying() {
        if (selectedPosition < 0) {
            return;
        }
        MusicMaterial m = getItemAt(selectedPosition);
        AudioPreviewTask task = playTasks.get(m);
        if (task != null) {
            task.stop();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public MusicMaterial getItemAt(int position) {
        // Returns null for an empty list or a position past the end; for example, with 3 items,
        // position 3 gives null.
        return items.size() > 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = this.inflater.inflate(R.layout.adapter_material_audio_picker, viewGroup, false);
            holder.icon = (ImageView) view.findViewById(R.id.iv_sound_icon);
            holder.playIcon = (ImageView) view.findViewById(R.id.iv_sound_play_icon);
            holder.titleView = (TextView) view.findViewById(R.id.tv_title);
            holder.durationView = (TextView) view.findViewById(R.id.tv_duration);
            holder.addButton = (Button) view.findViewById(R.id.bt_add);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A recycled view may still show another row's playing state, so each bind first resets
        // the play icon to hidden with its animation drawable and makes the duration visible.
        holder.playIcon.setVisibility(View.GONE);
        holder.durationView.setVisibility(View.VISIBLE);
        holder.playIcon.setImageResource(R.drawable.anim_sound_drawable);

        final MusicMaterial material = getItemAt(position);
        // Each view's tag is overwritten with this material's task, or with null, so no stale task
        // from a previous row stays attached; an existing task is pointed at this row's icons, so
        // its animation follows the material.
        AudioPreviewTask task = playTasks.get(material);
        holder.icon.setTag(task);
        holder.playIcon.setTag(task);
        holder.addButton.setTag(task);
        holder.durationView.setTag(task);
        if (task != null) {
            task.bindViews(holder.playIcon, holder.icon, null);
        }

        holder.titleView.setText(material.getName());
        String audioPath = items.get(position).getMusicPath();
        // On a cache miss, MediaPlayer.create prepares the file just to read its duration, which
        // is then cached and the player released; if create returns null, the duration text is
        // left as it was.
        if (durationCache.containsKey(audioPath)) {
            int duration = durationCache.get(audioPath);
            holder.durationView.setText(SystemUtility.getTimeMinSecFormt(duration));
        } else {
            Uri MyUri = Uri.parse(audioPath);
            if (MyUri != null) {

                MediaPlayer mp = MediaPlayer.create(context, MyUri);
                if (mp != null) {
                    int duration = mp.getDuration();
                    holder.durationView.setText(SystemUtility.getTimeMinSecFormt(duration));
                    durationCache.put(audioPath, duration);
                    mp.release();
                }
            }
        }

        final ImageView playIcon = holder.playIcon;
        final ImageView icon = holder.icon;
        final Button addButton = holder.addButton;

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The previous preview must be stopped before selectedPosition changes, because
                // stopPlaying looks up the task through that position.
                stopPlaying();
                selectedPosition = position;
                // The row stays disabled here; the task receives the row view, and nothing in this
                // adapter re-enables it.
                v.setEnabled(false);
                AudioPreviewTask task = new AudioPreviewTask(material, v, playIcon, icon, addButton);
                playTasks.put(material, task);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled only while the listener call runs, since it is re-enabled
                // straight after that synchronous call.
                v.setEnabled(false);
                if (addListener != null) {
                    addListener.onAddClick(AudioPickerAdapter.this, material);
                }
                v.setEnabled(true);
            }
        });
        return view;
    }

    public interface OnAddClickListener {
        public void onAddClick(AudioPickerAdapter adapter, MusicMaterial material);
    }

    private class ViewHolder {
        ImageView icon;
        ImageView playIcon;
        TextView titleView;
        TextView durationView;
        Button addButton;
    }
}
