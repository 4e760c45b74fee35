/*
 * Supplies cells for a font picker, where each entry is a name string matched against Font objects
 * by the name FontNameUtil derives from each font's local path. A matched cell shows the font's
 * name, drawn in a preview typeface that loads asynchronously. The special entry "more_font" shows
 * a button instead, which opens a material category screen titled with the font category string.
 * setFonts replaces both lists, and setSelectedPosition marks one cell by showing its background
 * image.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.slideshow.activity.ActivityLauncher;
import com.pribelio.starmagic.util.FontNameUtil;
import com.xinmei365.fontsdk.FontCenter;
import com.xinmei365.fontsdk.bean.FailureInfo;
import com.xinmei365.fontsdk.bean.Font;
import com.xinmei365.fontsdk.callback.FontTypefaceCallBack;

import java.util.ArrayList;
import java.util.List;

public class FontAdapter extends BaseAdapter {

    private final Context context;

    /**
     * -1 means no cell shows the selection background.
     */
    private int selectedPosition = -1;

    private PopupWindow popup;

    /**
     * Width in pixels for each cell's views; the height comes from a dimension resource.
     */
    private int itemWidth;

    private FontCenter fontCenter;

    /**
     * Entries compared with font names; the value "more_font" marks the add-button cell.
     */
    private List<String> fontPaths;

    private List<Font> fonts;

    public FontAdapter(Context context, int itemWidth, PopupWindow popup) {
        super();
        this.context = context;
        this.itemWidth = itemWidth;
        this.popup = popup;
        this.fontCenter = FontCenter.getInstance();
        fontPaths = new ArrayList<String>();
        fonts = new ArrayList<Font>();
    }

    @Override
    public int getCount() {
        return fontPaths != null ? fontPaths.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry string, not a Font object.
        return getFontPath(position);
    }

    public String getFontPath(int position) {
        return fontPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redraws all cells so the previous selection loses its background.
        notifyDataSetChanged();
    }

    /**
     * Copies both lists into new ArrayLists, so later changes to the caller's lists do not reach
     * the adapter. fontPaths is emptied even when paths is null or empty, but notifyDataSetChanged
     * only runs when paths has entries.
     */
    public void setFonts(List<String> paths, List<Font> fonts) {
        if (this.fonts != null) {
            this.fonts = new ArrayList<Font>();
            this.fonts.addAll(fonts);
        }
        if (fontPaths != null) {
            this.fontPaths = new ArrayList<String>();
        }
        if (paths != null && paths.size() > 0) {
            this.fontPaths.addAll(paths);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontHolder holder;
        // Views are looked up once per inflated cell and cached in its tag; recycled cells reuse
        // the holder.
        if (convertView == null) {
            holder = new FontHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_my_font, null);
            holder.backgroundImage = (ImageView) convertView
                    .findViewById(R.id.itemImageBack);
            holder.addButton = (Button) convertView
                    .findViewById(R.id.btn_add_more_font);
            // A single LayoutParams object, itemWidth wide by the dimension height and centered,
            // is shared by the background, the button and the label.
            FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(
                    itemWidth,
                    context.getResources().getDimensionPixelSize(
                            R.dimen.pop_config_text_font_item_height));
            itemParams.gravity = Gravity.CENTER;
            holder.backgroundImage.setLayoutParams(itemParams);
            holder.addButton.setLayoutParams(itemParams);
            holder.typeLabel = (TextView) convertView
                    .findViewById(R.id.itemType);
            holder.typeLabel.setLayoutParams(itemParams);
            convertView.setTag(holder);
        } else {
            holder = (FontHolder) convertView.getTag();
        }

        holder.backgroundImage.setTag(position);
        String fontPath = fontPaths.get(position);
        // The add-button cell hides the label, and every other cell hides the button.
        if (fontPath.equals("more_font")) {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.addButton.setTag("btn_add_more_font");
            holder.typeLabel.setVisibility(View.GONE);
        } else {
            Font font = null;
            // The scan has no break, so when several fonts map to the same name the last one wins;
            // with no match, the label text is left as it was.
            for (int i = 0; i < fonts.size(); i++) {
                if (FontNameUtil.getFontName(fonts.get(i).getFontLocalPath())
                        .equals(fontPath)) {
                    font = fonts.get(i);
                }
            }
            holder.addButton.setVisibility(View.GONE);
            holder.typeLabel.setVisibility(View.VISIBLE);
            if (font != null) {
                holder.typeLabel.setText(font.getFontName());
                applyPreviewTypeface(font, holder.typeLabel);
            }
        }
        // The listener is set on every bind, including cells whose button is hidden.
        holder.addButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("static-access")
            @Override
            public void onClick(View v) {
                // open the material store on the font category
                Bundle b = new Bundle();
                // The bundle carries the category index, title and type, and 12 goes through as
                // the third argument.
                b.putInt("categoryIndex",
                        7);
                b.putString(
                        "categoryTitle",
                        context.getString(R.string.material_category_font));
                b.putInt("category_type",
                        1);
                ActivityLauncher.openMaterialCategory(context, b, 12);
            }
        });
        // Only the cell at selectedPosition shows the background image.
        if (position == selectedPosition) {
            holder.backgroundImage.setVisibility(View.VISIBLE);
        } else {
            holder.backgroundImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    class FontHolder {
        public TextView typeLabel;
        public ImageView backgroundImage;
        public Button addButton;
    }

    /**
     * Requests the preview typeface asynchronously. The callback sets it on the label only when it
     * is non-null and its key equals this font's getFontIdNo; on failure the label keeps its
     * current typeface.
     */
    protected void applyPreviewTypeface(final Font entity,
            final TextView mInfoTextView) {
        entity.getPreviewTypeface(new FontTypefaceCallBack() {
            @Override
            public void onSuccess(String key, Typeface tf) {
                if (tf != null) {
                    if (entity.getFontIdNo().equals(key)) {
                        mInfoTextView.setTypeface(tf);
                    }
                }
            }

            @Override
            public void onFailure(FailureInfo arg0) {
            }
        });
    }

}
