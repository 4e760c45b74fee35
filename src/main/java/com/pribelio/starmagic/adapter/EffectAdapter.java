/*
 * Supplies a strip of effect tiles, each an icon and a caption, sized so about five and a half fit
 * across the screen. Every tile is tagged with its position and wired to the click and touch
 * listeners passed in, which can read the item's position from that tag. One position can be
 * highlighted, and the GIF tile shows a marker when the stored setting allows it.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.tool.SettingsUtil;

import java.util.List;

public class EffectAdapter extends BaseAdapter {
    private final Context context;
    private List<ClipItem> items;
    /**
     * -1 means no tile is highlighted, since positions start at 0.
     */
    private int selected = -1;
    private boolean showSelection = true;

    public EffectAdapter(Context context, List<ClipItem> effectItems,
                         View.OnClickListener clickListener,
                         View.OnTouchListener touchListener) {
        this.context = context;
        this.items = effectItems;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        int effectNum = 5;
        int screenWidth = VideoEditorApplication.getScreenWidth(
                context, true);
        // Dividing by 5.5 leaves half a tile at the edge. For example, a 1080 px width gives 1080
        // / 5.5 = 196.36, rounded to 196 px per tile.
        int itemWidth = Math.round(screenWidth
                / (effectNum + 0.5f));
        itemParams = new RelativeLayout.LayoutParams(itemWidth,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public void setSelectedPosition(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    public void setShowSelection(boolean selection) {
        // Does not rebind by itself; the change shows on the next refresh, for example after
        // setSelectedPosition.
        this.showSelection = selection;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : items.size();
    }

    public ClipItem getEffect(int index) {
        return this.items == null ? null : this.items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * One params object is shared by every inflated tile container, so all tiles get the same
     * width.
     */
    RelativeLayout.LayoutParams itemParams = null;
    private android.view.View.OnClickListener clickListener;
    private android.view.View.OnTouchListener touchListener;

    class EffectViewHolder {
        LinearLayout container;
        ImageView icon;
        TextView label;
        ImageView marker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EffectViewHolder holder = null;

        if (convertView == null) {
            holder = new EffectViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.adapter_edit_advance, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.itemImage);
            holder.marker = (ImageView) convertView
                    .findViewById(R.id.iv_marker);
            holder.label = (TextView) convertView.findViewById(R.id.itemText);
            holder.container = (LinearLayout) convertView
                    .findViewById(R.id.ln_editor_effect_item);

            // Applied only at inflation; recycled containers keep this width.
            holder.container.setLayoutParams(itemParams);

            convertView.setTag(holder);
        } else {
            holder = (EffectViewHolder) convertView.getTag();
        }

        // Set on every bind so the shared listeners read the position of the item this container
        // shows now.
        holder.container.setTag(position);
        holder.container.setOnClickListener(this.clickListener);
        holder.container.setOnTouchListener(this.touchListener);

        ClipItem item = getEffect(position);

        // Reset first because a recycled row may have shown the marker for a GIF item.
        holder.marker.setVisibility(View.INVISIBLE);
        // item.type is a drawable resource id: it picks the marker case here and supplies the icon
        // below.
        switch (item.type) {
            case R.drawable.ic_proeditor_gif:
                if (SettingsUtil.isGifMarkerShown(context)) {
                    holder.marker.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        holder.icon.setImageResource(item.type);
        holder.label.setText(item.subtitle);

        // The highlight needs both the matching position and showSelection, so hiding the
        // selection keeps the stored position for later.
        if (this.selected == position && this.showSelection) {
            holder.icon.setSelected(true);
            holder.label.setSelected(true);
        } else {
            holder.icon.setSelected(false);
            holder.label.setSelected(false);
        }
        return convertView;
    }

    @Override
    public Object getItem(int index) {
        return getEffect(index);
    }
}
