/*
 * Drives a recycler of font names, rendering each row's text in the typeface fetched for that name
 * and marking one position as selected. setFonts and setSelectedPosition each change state and
 * rebind everything. Clicks are forwarded to an optional listener together with the holder's
 * current adapter position.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;

import java.util.List;

public class DefaultFontAdapter extends RecyclerView.Adapter<DefaultFontAdapter.FontViewHolder> {
    private final Context context;
    private List<String> fonts;
    private OnFontClickListener listener;

    /**
     * Defaults to the first row; it is compared against the bound position, not against a font
     * name.
     */
    private int selected = 0;
    private LayoutInflater inflater;

    public DefaultFontAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setListener(OnFontClickListener listener) {
        this.listener = listener;
    }

    public void setFonts(List<String> fonts) {
        this.fonts = fonts;
        this.notifyDataSetChanged();
    }

    public void setSelectedPosition(int position){
        this.selected = position;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.fonts == null ? 0 : this.fonts.size();
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout container;

        public TextView fontText;

        public FontViewHolder(View view) {
            super(view);

            container = (FrameLayout) view.findViewById(R.id.fl_item);
            fontText = (TextView) view.findViewById(R.id.itemType);
        }
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        return this.inflateViewHolder(parent, pos);
    }

    public FontViewHolder inflateViewHolder(ViewGroup parent, int pos){
        // Inflates against the parent without attaching, so the parent's layout params apply while
        // the recycler adds the view itself.
        View convertView = inflater.inflate(R.layout.adapter_default_font, parent,false);
        FontViewHolder holder = new FontViewHolder(convertView);
        convertView.setTag(holder);
        return  holder;
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int pos) {
        this.bindFont(holder, pos);
    }

    public void bindFont(final FontViewHolder holder, int position){
        String font = this.fonts.get(position);

        Typeface ttf = VideoEditorApplication.getTypeface(font);
        holder.fontText.setTypeface(ttf);

        // Both branches set the state, because a recycled holder may still be marked selected from
        // another row.
        if (selected == position) {
            holder.container.setSelected(true);
        } else {
            holder.container.setSelected(false);
        }

        this.attachClickListener(holder);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A handler is attached only when a listener is already set, so setListener must be called
     * before rows bind; rows bound earlier get no click handler.
     */
    protected void attachClickListener(final FontViewHolder holder) {
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bound one, so it stays
                    // correct after inserts or moves. It can be NO_POSITION if the holder is no
                    // longer attached to a position.
                    int position = holder.getAdapterPosition();
                    listener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    public interface OnFontClickListener {
        public void onItemClick(View convertView, int position);
    }
}
