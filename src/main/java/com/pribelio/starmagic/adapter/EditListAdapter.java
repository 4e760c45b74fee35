/*
 * Shows edit entries as rows with a thumbnail, a trimmed title and a count label, loading
 * thumbnails through an image loader whose cache clearCache empties. Entries of type -1 use a
 * fixed icon resource and put their path text in the count label. All other entries load the image
 * at their path and show how many files they hold.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.tool.EditItem;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.view.CustomImageView;

import java.util.List;

public class EditListAdapter extends BaseAdapter {
    private byte[] lock = new byte[] {};
    private Context context;
    private LayoutInflater inflater;
    /**
     * Exposed publicly; the same loader fills thumbnails in getView and is emptied by clearCache.
     */
    public ImageLoader cache;

    private List<EditItem> items;

    private class EditViewHolder {
        public LinearLayout content;
        CustomImageView thumbnail;
        TextView label;
        TextView labelCount;
    }

    public void setItems(List<EditItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void cleanCache() {
        Logger.logDebug("cleanCacheTest",
                "EditListAdapter(EditorChoose)  clean");
        if (cache != null) {
            cache.clearCache();
        }
    }

    public EditListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        cache = new ImageLoader(this.context);
    }

    /**
     * 清楚所有缓存
     */
    public void clearCache() {
        cleanCache();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;

    }

    @Override
    public Object getItem(int position) {
        // Requires setItems to have supplied a list; unlike getCount, there is no null fallback
        // here.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        EditViewHolder holder = null;

        if (view == null) {
            holder = new EditViewHolder();

            view = inflater.inflate(R.layout.adapter_edit_list_item, null);
            holder.content = (LinearLayout) view.findViewById(R.id.ll_content);
            holder.thumbnail = (CustomImageView) view
                    .findViewById(R.id.adapter_edit_image);

            holder.label = (TextView) view.findViewById(R.id.adapter_edit_label);
            holder.labelCount = (TextView) view
                    .findViewById(R.id.adapter_edit_label_count);
            view.setTag(holder);
        } else if (view != null) {
            holder = (EditViewHolder) view.getTag();
        }
        // Checks the index against the current list; a position past the end leaves the recycled
        // row's previous content in place instead of throwing.
        if (items != null && items.size() > i) {

            EditItem item = items.get(i);
            if (item != null) {
                if (item.title != null) {
                    holder.label.setText(String.format("%s", item.title.trim()));
                } else {
                    holder.label.setText("");
                }
                if (item.type != -1) {
                    cache.displayImage(item.path, holder.thumbnail, "hsview");
                    int count = 0;
                    if (item.files == null) {
                        count = 0;
                    } else {
                        // With includesExtras set, the count leaves out eight entries, so 12 files
                        // show 4. Otherwise every file counts, and a null file list shows 0.
                        if (item.includesExtras) {
                            count = item.files.size() - 8;
                        } else {
                            count = item.files.size();
                        }
                    }
                    holder.labelCount.setText(String.format("%s", count));
                } else {
                    // Rows of type -1 skip the loader and show the item's icon resource, with the
                    // path string used as the secondary text.
                    holder.thumbnail.setImageResource(item.iconResId);
                    holder.labelCount.setText(item.path);
                }
            }
        }

        return view;
    }

}
