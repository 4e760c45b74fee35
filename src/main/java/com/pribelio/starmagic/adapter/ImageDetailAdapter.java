/*
 * Feeds a sticky-header grid of media files grouped by a date string held in each entry's title.
 * items starts as the EditItem's own files list and is modified in place. setItems numbers the
 * date groups in each entry's orientation field, appends invisible padding cells and refreshes.
 * getView shows a thumbnail with either a clip duration or, in "compress" mode, a file size.
 * getHeaderId reads the stored group number, and getHeaderView labels each group as today,
 * yesterday or its raw date.
 */
package com.pribelio.starmagic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.tool.EditItem;
import com.pribelio.starmagic.tool.ImageDetailInfo;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.view.CustomImageView;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.TimeUtil;
import com.pribelio.starmagic.view.RobotoMediumTextView;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;

public class ImageDetailAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private LayoutInflater inflater;
    private final Context context;
    /**
     * When equal to "compress", cells show a file size instead of a duration.
     */
    private String type;

    private final String tagName = "GridViewDetailAdapter";
    public ImageLoader imageLoader;
    private List<ImageDetailInfo> items;
    private int mode = 0;

    public ImageDetailAdapter(Context context, EditItem item, String type) {
        this.context = context;
        // Each adapter owns its own loader; clearCache empties that loader's cache.
        imageLoader = new ImageLoader(this.context);
        inflater = LayoutInflater.from(context);
        // The constructor does not call assignHeaderIds, so header ids come from whatever
        // orientation values the entries already hold until setItems runs.
        this.items = item.files;
        this.type = type;
    }

    /**
     * Writes group ids into each entry's orientation field and pads the list in place, so the
     * caller's list gains entries. For titles [A, A, B], the entries get 1, 1, 2, and the eight
     * padding cells copy title B and so join group 2.
     */
    private void assignHeaderIds(List<ImageDetailInfo> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        Map<String, Integer> dateToId = new HashMap<String, Integer>();
        int lastId = 1;
        ImageDetailInfo lastItem = items.get(items.size() - 1);
        // pad the list with invisible placeholder cells
        if (lastItem.height != -1) {
            for (int i = 0; i < 8; i++) {
                ImageDetailInfo info = new ImageDetailInfo();
                info.height = -1;
                info.title = lastItem.title;
                items.add(info);
            }
        }
        ListIterator<ImageDetailInfo> iter = items.listIterator();
        while (iter.hasNext()) {
            ImageDetailInfo entry = iter.next();
            // Numbering stops at the first entry that already has a positive id. On a list that
            // was numbered before, the loop exits at the first entry.
            if (entry.orientation > 0) {
                break;
            }
            String date = entry.title;
            if (!dateToId.containsKey(date)) {
                entry.orientation = lastId;
                // lastId advances only when a new date appears, so ids run 1, 2, 3… in order of
                // each date's first occurrence.
                dateToId.put(date, lastId++);
            } else {
                entry.orientation = dateToId.get(date);
            }
        }
    }

    public List<ImageDetailInfo> getItems() {
        return items;
    }

    @Override
    public Object getItem(int position) {
        return this.getItemAt(position);
    }

    public void setItems(List<ImageDetailInfo> items) {
        this.items = items;
        assignHeaderIds(this.items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public ImageDetailInfo getItemAt(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ItemViewHolder {
        public CustomImageView image;
        public TextView duration;
        public LinearLayout container;
        public RelativeLayout sizeLayout;
        public TextView fileSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;
        View retval = convertView;
        // A recycled view whose tag is not an ItemViewHolder, such as a header view, is discarded
        // and a fresh cell is inflated.
        if (convertView == null || convertView != null
                && !(convertView.getTag() instanceof ItemViewHolder)) {
            retval = inflater.inflate(R.layout.editorchoose_activity_detail_item, null);

            holder = new ItemViewHolder();
            holder.image = (CustomImageView) retval.findViewById(R.id.itemImage);
            holder.duration = (TextView) retval.findViewById(R.id.clip_duration);
            holder.container = (LinearLayout) retval.findViewById(R.id.itemLn);
            
            holder.sizeLayout = (RelativeLayout) retval.findViewById(R.id.layout_item_file_size);
            holder.fileSize = (TextView) retval.findViewById(R.id.item_file_size);
            
            retval.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        ImageDetailInfo item = items.get(position);
        if (item != null) {
            // Placeholder cells keep their slot in the grid but are hidden.
            if (item.height == -1) {

                retval.setVisibility(View.INVISIBLE);
            } else {
                retval.setVisibility(View.VISIBLE);
                
                Logger.logInfo("GridViewDetailAdapter", "time_modified===>" + item.duration);
                    // A positive modifiedTime selects the detailed cell showing a duration or
                    // size; otherwise only the thumbnail is shown, with all overlays gone.
                    if (item.modifiedTime > 0) {
                        imageLoader.displayImage(item.path, holder.image, "hsview");
                        holder.container.setVisibility(View.VISIBLE);
                        holder.duration.setVisibility(View.VISIBLE);
                        if (type != null && type.equals("compress")) {
                            try {
                                holder.container.setVisibility(View.GONE);
                                holder.sizeLayout.setVisibility(View.VISIBLE);
                                long size = FileUtil.getFileSize(item.path);
                                // The size text is produced by FileUtil.formatSize from the byte
                                // count read off the file at item.path.
                                String fileSize = FileUtil.formatSize(size, 1073741824L);
                                holder.fileSize.setText(fileSize);
                            } catch (NumberFormatException e) {
                                holder.duration.setText("0M");
                                e.printStackTrace();
                            }
                            
                        } else {
                            try {
                                holder.container.setVisibility(View.VISIBLE);
                                holder.sizeLayout.setVisibility(View.GONE);
                                holder.duration.setVisibility(View.VISIBLE);
                                // The long is converted through a string to an Integer. A value
                                // above Integer.MAX_VALUE, such as 3000000000, throws
                                // NumberFormatException and the cell shows "00:00".
                                holder.duration.setText(SystemUtility.getTimeMinSecMsFormtRound(Integer.valueOf(""+item.modifiedTime)));
                              
                            } catch (NumberFormatException e) {
                                holder.duration.setText("00:00");
                                e.printStackTrace();
                            }
                        }
                    } else {
                        imageLoader.displayImage(item.path, holder.image, "hsview");
                        holder.container.setVisibility(View.GONE);
                        holder.duration.setVisibility(View.GONE);
                        holder.sizeLayout.setVisibility(View.GONE);
                    }
            }
        }
        return retval;
    }
    
    private void cleanCache() {
    	Logger.logDebug("cleanCacheTest", "GridViewDetailAdapter (EditorChoose 第二个选择页面)  clean");
        if (imageLoader != null)
            imageLoader.clearCache();
    }

    /**
     * Public entry point for releasing the loader's cached images.
     */
    public void clearCache() {
        cleanCache();
    }

    public static class HeaderViewHolder {
        public RobotoMediumTextView headerText;
    }

    @Override
    public long getHeaderId(int position) {
        // Placeholders copy the last title, so they report the last group's id and sit under its
        // header.
        return items.get(position).orientation;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // As with item cells, a recycled view carrying another holder type is not reused.
        if (convertView == null
                || convertView != null && !(convertView.getTag() instanceof HeaderViewHolder)) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.editorchoose_activity_detail_header, parent,
                    false);
            holder.headerText = (RobotoMediumTextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        String currentTime = TimeUtil.formatCurrentTime("yyyy-MM-dd");
        // A null title is passed as an empty string so the date comparison gets a non-null value.
        // A difference of 0 days reads as today, 1 as yesterday, and any other value shows the raw
        // title.
        long days = TimeUtil.dateDiffDays(items.get(position).title ==null?"":items.get(position).title, currentTime, "yyyy-MM-dd");
        if(days==0){
        	holder.headerText.setText(R.string.today);
        }else if(days==1){
        	holder.headerText.setText(R.string.yesterday);
        }else{
        	holder.headerText.setText(items.get(position).title);
        }
        
        return convertView;
    }

}
