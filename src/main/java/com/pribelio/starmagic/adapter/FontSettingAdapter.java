/*
 * Backs a list of downloaded fonts in which each row shows the font name drawn in that font's own
 * preview typeface, next to a remove button. The fonts list is filled by addFonts and emptied by
 * clear. Neither method calls notifyDataSetChanged, so the owner must do that before the list
 * redraws. getView binds a row, requests the typeface asynchronously and routes the remove tap to
 * confirmDelete. confirmDelete opens a confirmation dialog whose accept action deletes the font,
 * drops the row and refreshes. confirmDialog is shared state that stops a second tap from opening
 * another dialog while one is showing.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.util.DialogUtils;
import com.xinmei365.fontsdk.FontCenter;
import com.xinmei365.fontsdk.bean.FailureInfo;
import com.xinmei365.fontsdk.bean.Font;
import com.xinmei365.fontsdk.callback.FontTypefaceCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体管理adapter
 */
public class FontSettingAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Starts as an empty list and is only changed in place, so it is non-null from construction
     * on.
     */
    private ArrayList<Font> fonts =new ArrayList<Font>();
    private FontCenter fontCenter;
    /**
     * Holds the most recent confirmation dialog; a remove tap is ignored while it is still
     * showing.
     */
    private Dialog confirmDialog = null;

    public FontSettingAdapter(Activity activity) {
        this.activity = activity;
        fontCenter = FontCenter.getInstance();
    }

    @Override
    public int getCount() {
        return fonts != null ? fonts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Captured as final so the click listener and the typeface callback act on the font bound
    	// to this row at bind time.
    	final Font font = fonts.get(position);
    	FontViewHolder holder;
    	if (convertView == null) {
    		holder=new FontViewHolder();
    		convertView=View.inflate(activity, R.layout.adapter_font_setting_list_item, null);
    		holder.name=(TextView) convertView.findViewById(R.id.tv_title);
    		holder.removeButton=(Button) convertView.findViewById(R.id.btn_remove_emoji_setting_item);
    		convertView.setTag(holder);
		}else{
			holder=(FontViewHolder) convertView.getTag();
		}
        // The typeface may arrive after this call returns; the id check in the callback discards
        // results meant for a different font once the row is recycled.
        applyPreviewTypeface(font, holder.name);
        // A new listener is set on every bind so a recycled button never removes the font that was
        // bound to it earlier.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (confirmDialog == null || !confirmDialog.isShowing())
                    confirmDelete(position, font);
            }
        });
        // Concatenating with "" turns a null name into the text "null" instead of throwing.
        holder.name.setText(""+font.getFontName());
        return convertView;
    }

    class FontViewHolder{
    	TextView name;
    	Button removeButton;
    }
    
    private void confirmDelete(final int position, final Font font) {
        // The position can be stale by the time the button is tapped, so it is range-checked
        // before a dialog is built.
        if (fonts != null && position < fonts.size() && font != null) {
            String remindStr = activity.getString(R.string.material_store_font_remove_confirm);
            confirmDialog = DialogUtils.createMessageDialog(activity, remindStr, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    font.delete();
                    // The list may have shrunk while the dialog was open, so the index is checked
                    // again; the row is removed by index, not by matching the font object.
                    if (position > -1 && position < fonts.size()) {
                        fonts.remove(position);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }
    
    protected void applyPreviewTypeface(final Font font, final TextView fontName) {
        font.getPreviewTypeface(new FontTypefaceCallBack() {

            @Override
            public void onSuccess(String arg0, Typeface typeface) {
                if (typeface == null){
                    return;
                }
                // A recycled TextView can receive a callback requested for another font; a result
                // whose key differs from this font's id is dropped.
                if (!font.getFontIdNo().equals(arg0)){
                    return;
                }
                fontName.setTypeface(typeface);
            }

            @Override
            public void onFailure(FailureInfo arg0) {
            }
        });
    }
    
    public void addFonts(List<Font> newFonts) {
        // A null or empty list adds nothing.
        if (newFonts != null && newFonts.size() > 0) {
            fonts.addAll(newFonts);
        }
    }
    
    public void clear() {
        fonts.clear();
    }
}
