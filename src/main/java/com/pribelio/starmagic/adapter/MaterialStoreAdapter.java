/*
 * Binds a list of material-store category names to rows. A row named "tips" gets a flipper layout
 * that is handed to a ViewInitListener to fill. Every other row reuses a tagged holder and shows
 * the category name, an icon, a count and a marker. The marker is shown when a configured category
 * version is newer than the one stored for the user. Counts come from an array loaded once in the
 * constructor, except for stickers, which are read from shared preferences on each bind, and one
 * category with a fixed text.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.util.ImageOptionsFactory;

import java.util.ArrayList;

public class MaterialStoreAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions imageLoader;
    private ArrayList<String> categories = null;
    /**
     * Raw list of Integer drawable ids, read by the same position as categories, so it must be at
     * least as long as categories.
     */
    private ArrayList iconResIds = null;
    private ViewInitListener listener;
    /**
     * Loaded once at construction. Index 0 is theme, 1 music, 2 fx, 3 text effect, 4 audio and 5
     * font, so the array needs at least six entries.
     */
    private String[] counts;

    public MaterialStoreAdapter(Context context, ViewInitListener listener, ArrayList<String> categories, ArrayList iconResIds) {
        this.context = context;
        this.categories = categories;
        this.iconResIds = iconResIds;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg, true, true, true);
        this.listener = listener;
        this.counts = AdUtils.getMaterialCounts(context);
    }

    public int getCount() {
        // A null list counts as zero rows, so the list asks for no views.
        return this.categories == null ? 0 : this.categories.size();
    }

    public Object getItem(int position) {
        return getCategory(position);
    }

    public String getCategory(int position) {
        return this.categories.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Picks the row type by comparing the category text, so a category literally named "tips"
     * always takes the flipper layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewFlipper flipper;
        if (this.categories.get(position).equals("tips")) {
            // Row 0 is always re-inflated. At any other position a non-null convertView is
            // returned unchanged, with no new binding.
            if (convertView == null || position == 0) {
                TipsViewHolder tipsHolder = new TipsViewHolder();
                convertView = this.inflater.inflate(R.layout.fragment_vs_contest_new_tips_item, null);
                flipper = (ViewFlipper) convertView.findViewById(R.id.home_advFlipper);
                tipsHolder.flipper = flipper;
                tipsHolder.indicator = (LinearLayout) convertView.findViewById(R.id.adv_ind);
                // The listener fills the flipper and indicator on the new view. It runs only when
                // a view is inflated here.
                this.listener.initView(convertView);
            }
        } else {
            MaterialViewHolder holder;
            // The tips view never gets a tag, so getTag() yields null and fails this check; a
            // recycled tips view is replaced by a fresh material row.
            if (convertView == null || !(convertView.getTag() instanceof MaterialViewHolder)) {
                holder = new MaterialViewHolder();
                convertView = this.inflater.inflate(R.layout.material_store_list_item, parent, false);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.rl_material_category_item_root);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name_material_item);
                holder.count = (TextView) convertView.findViewById(R.id.tv_count_material_item);
                holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover_material_item);
                holder.marker = (ImageView) convertView.findViewById(R.id.master_marker);
                convertView.setTag(holder);
            } else {
                holder = (MaterialViewHolder) convertView.getTag();
            }
            holder.name.setText(this.categories.get(position));
            // Stores the position as an Integer on the root so code reading the tag can tell which
            // row it is.
            holder.root.setTag(Integer.valueOf(position));
            // The unboxing cast throws if the element at this position is not an Integer.
            holder.cover.setBackgroundResource(((Integer) this.iconResIds.get(position)).intValue());
            //marker
            if (this.categories.get(position).equals(context.getString(R.string.material_category_theme))) {
                // For example, a configured theme version of 3 and a stored version of 2 show the
                // marker; 2 against 2 hides it.
                if (com.pribelio.starmagic.config.CategoryVersions.themeVersion > AdUtils.getThemeVersion(context))
                    holder.marker.setVisibility(View.VISIBLE);
                else holder.marker.setVisibility(View.GONE);

                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(counts[0]);
            } else if (this.categories.get(position).equals(context.getString(R.string.toolbox_music))) {
                if (com.pribelio.starmagic.config.CategoryVersions.musicVersion > AdUtils.getMusicVersion(context))
                    holder.marker.setVisibility(View.VISIBLE);
                else holder.marker.setVisibility(View.GONE);

                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(counts[1]);
            } else if (this.categories.get(position).equals(context.getString(R.string.editor_fx))) {
                if (com.pribelio.starmagic.config.CategoryVersions.fxVersion > AdUtils.getFxVersion(context))
                    holder.marker.setVisibility(View.VISIBLE);
                else holder.marker.setVisibility(View.GONE);

                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(counts[2]);
            } else if (this.categories.get(position).equals(context.getString(R.string.config_text_toolbox_effect))) {
                if (com.pribelio.starmagic.config.CategoryVersions.textEffectVersion > AdUtils.getTextEffectVersion(context))
                    holder.marker.setVisibility(View.VISIBLE);
                else holder.marker.setVisibility(View.GONE);

                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(counts[3]);
            } else if (this.categories.get(position).equals(context.getString(R.string.material_category_sticker))) {
                if (com.pribelio.starmagic.config.CategoryVersions.stickerVersion > AdUtils.getStickerVersion(context))
                    holder.marker.setVisibility(View.VISIBLE);
                else holder.marker.setVisibility(View.GONE);

                holder.count.setVisibility(View.VISIBLE);
                // The sticker count is re-read on every bind, so a value saved later shows the
                // next time the row is drawn; 100 is used when no value was saved.
                SharedPreferences sp1 = VideoEditorApplication.getInstance().getSharedPreferences("material_update_info", Context.MODE_PRIVATE);
                int stickerCount = sp1.getInt("stickerCount", 100);
                holder.count.setText(stickerCount + "");
            } else if (this.categories.get(position).equals(context.getString(R.string.material_category_audio))) {
                if (com.pribelio.starmagic.config.CategoryVersions.audioVersion > AdUtils.getAudioVersion(this.context))
                    holder.marker.setVisibility(View.VISIBLE);
                else holder.marker.setVisibility(View.GONE);

                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(counts[4]);
            } else if (this.categories.get(position).equals(context.getString(R.string.material_category_font))) {
                // Font and the next category only set the count. The marker keeps whatever
                // visibility the layout or an earlier binding of a recycled row left.
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(counts[5]);
            } else if (this.categories.get(position).equals(this.context.getString(R.string.config_text_toolbox_gip))) {
                holder.count.setVisibility(View.VISIBLE);
                // A fixed text instead of a loaded count. A category that matches no branch keeps
                // its previous count text and visibility.
                holder.count.setText("999");
            }
        }
        return convertView;
    }

    /**
     * Stored as the tag of each material row, so a recycled row can skip the view lookups.
     */
    private class MaterialViewHolder {
        public ImageView cover;
        public TextView count;
        public TextView name;
        public RelativeLayout root;
        public ImageView marker;

        MaterialViewHolder() {
        }
    }

    /**
     * Filled when a tips row is inflated but not attached to the view.
     */
    public class TipsViewHolder {
        public ViewFlipper flipper;
        public LinearLayout indicator;
    }

    /**
     * Given each newly inflated tips view so the caller can fill its flipper and indicator.
     */
    public interface ViewInitListener {
        void initView(View view);
    }
}
