/*
 * Shows installed materials as a two-column grid of cards, each with a thumbnail, a name and a
 * remove button. Every getView call inflates a fresh card, sizes it from the screen width and
 * styles it by gridType. Remove taps go through one shared listener that reads the row index from
 * the button's tag. That listener opens a confirmation dialog whose text depends on the material's
 * getDuration value. Accepting the dialog clears the material's download record and map entries on
 * a background thread and publishes a bus message, while the row is removed and the grid refreshed
 * on the calling thread. The hold and scroll fields drive optional hiding of one card and sliding
 * of its neighbours.
 */
package com.pribelio.starmagic.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.tool.Callback;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.ImageOptionsFactory;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends BaseAdapter {

	/**
	 * Overwritten by every bind and every delete, so it only holds the material touched most
	 * recently.
	 */
	private MusicMaterial selectedMaterial =null;
    private Context context;
    private List<MusicMaterial> materials;
    private LayoutInflater inflater;
    private DisplayImageOptions placeholder;
    public ImageLoader imageLoader;
    private int gridType;
    /**
     * Pixel distance used by the slide animations in getView.
     */
    private int slideOffset;
    
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag was set to the row index in getView and is unboxed here.
            int position = (int) view.getTag();
            // A tap while a confirmation dialog is still showing is ignored, so only one dialog is
            // open at a time.
            if (confirmDialog == null || !confirmDialog.isShowing())
                deleteMaterial(position);          
        }
    };
    
    private Dialog confirmDialog = null;
    private List<MusicMaterial> selectedList = new ArrayList<MusicMaterial>();
    private boolean showItems = true;

    public MaterialAdapter(Context context, List<MusicMaterial> materials,int gridType) {
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
        this.materials = materials;
        this.context = context;
        this.gridType = gridType;
        // Thumbnail options using ic_load_bg as the placeholder image.
        placeholder = ImageOptionsFactory.createOptions(R.drawable.ic_load_bg,true,true,true);
    }

    public void setMaterials(List<MusicMaterial> materials) {
        this.materials = materials;
        notifyDataSetChanged();
    }
    
    private void cleanCache() {
    	Logger.logDebug("cleanCacheTest", "EditListAdapter(EditorChoose)  clean");
        if (imageLoader != null)
            imageLoader.clearCache();
    }

    public void clearCache() {
        cleanCache();
    }
    
    @Override
    public int getCount() {
        return materials != null ? materials.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return materials.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	private class MaterialViewHolder {
		  public LinearLayout container;
		  public FrameLayout preview;
          public RelativeLayout contentLayout;
		  public CardView card;
		 
		  ImageView icon;
		  TextView name;
		  Button removeButton;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// convertView is ignored and a new card is inflated on every call, so no holder state
    	// carries over between rows.
    	final MaterialViewHolder holder =new MaterialViewHolder();
        convertView = inflater.inflate(R.layout.emoji_setting_item, null);
        holder.container=(LinearLayout) convertView.findViewById(R.id.ll_material_theme_fx_sticker_item);
        holder.card=(CardView) convertView.findViewById(R.id.fl_material_material_item);
        holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_material_material_item);
        holder.preview=(FrameLayout) convertView.findViewById(R.id.fl_preview_material_item);
        holder.icon=(ImageView) convertView.findViewById(R.id.iv_material_icon);
        // gridType 2 only fits the icon, 3 also tints the preview background, and 5 tints both
        // backgrounds without changing the scale type.
        if(gridType==2){
        	holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	
        }else if(gridType==3){
        	holder.preview.setBackgroundColor(context.getResources().getColor(R.color.material_store_grid_image_bg));
        	holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	
        }else if(gridType==5){
        	holder.preview.setBackgroundColor(context.getResources().getColor(R.color.material_store_grid_image_bg));
        	holder.icon.setBackgroundColor(context.getResources().getColor(R.color.material_store_grid_image_bg));
        }
        holder.removeButton =(Button) convertView.findViewById(R.id.btn_remove_emoji_setting_item);
        holder.name=(TextView) convertView.findViewById(R.id.tv_material_name);
        
        // Two columns share the screen width minus 30dp. For example, a 1080 px screen where
        // dpToPx(30) returns 90 gives (1080 − 90) / 2 = 495 px per card, and the card's height
        // adds the text strip to that width.
        int itemWidth = (VideoEditorApplication.getScreenWidth(context, true) - DisplayUtil.dpToPx(context, 30.0f)) / 2;
        int textHeight = context.getResources().getInteger(R.integer.material_grid_text_height);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemWidth+
        		DisplayUtil.dpToPx(context, textHeight));
        holder.container.setLayoutParams(params);


        int lmagin = DisplayUtil.dpToPx(context, context.getResources().getInteger(R.integer.material_grid_margin2));
        // The preview is a square inset by the grid margin on both sides.
        RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(itemWidth - lmagin*2, itemWidth - lmagin*2);
        holder.preview.setLayoutParams(thumbParams);
        if(gridType!=2){        
	        if(gridType==3){
	        	  // Multiplying before dividing keeps precision in integer math: 495 * 35 / 47 =
	        	  // 368. Dividing 35 / 47 first would give 0.
	        	  FrameLayout.LayoutParams thumbParam = new FrameLayout.LayoutParams(itemWidth*35/47, itemWidth*35/47);
	        	  thumbParam.gravity = Gravity.CENTER; 
	        	holder.icon.setLayoutParams(thumbParam);
	        }else if(gridType==5){
	            FrameLayout.LayoutParams thumbParam = new FrameLayout.LayoutParams(itemWidth*35/47, itemWidth*35/47);
	            thumbParam.gravity = Gravity.CENTER; 
	            holder.icon.setLayoutParams(thumbParam);
	        }
        }

        if (animationEnabled) {
            Logger.logInfo("EmojiSettingAdapter", "position == "+position);
            Logger.logInfo("EmojiSettingAdapter", "holdPosition == "+holdPosition);
            // The card at holdPosition has its content hidden unless hideHeld is set. With the
            // initial holdPosition of -1, no card matches.
            if (position == holdPosition && !hideHeld) {
            	holder.icon.setVisibility(View.INVISIBLE);
            	holder.removeButton .setVisibility(View.INVISIBLE);
            	holder.name.setVisibility(View.INVISIBLE);
            }
            // scrollDirection 1 slides cards after the held one up by slideOffset, 0 slides cards
            // before it down, and the initial -1 runs no slide.
            if (scrollDirection != -1) {
                if(scrollDirection == 1) {
                    if(position > holdPosition) {
                        convertView.startAnimation(createSlideAnimation(0, -slideOffset));
                    }
                } else if (scrollDirection == 0) {
                    if (position < holdPosition) {
                        convertView.startAnimation(createSlideAnimation(0, slideOffset));
                    }
                }
            }
        }
        // Without this bounds check the card is still returned, but with blank content.
        if (materials != null && materials.size() > position) {
        	selectedMaterial = materials.get(position);
            holder.name.setText(selectedMaterial.getName());
            holder.removeButton.setTag(position);
            holder.removeButton.setOnClickListener(removeClickListener);
            
            // getGenre() supplies the image address handed to the application's loader.
            VideoEditorApplication.getInstance().displayImage(selectedMaterial.getGenre(), holder.icon,placeholder);
            
        }
        return convertView;
    }
    
    
    /**
     * Picks the confirmation text from getDuration: 5, 10, 8 and 1 each map to a string, and any
     * other value leaves the message empty.
     */
    private void deleteMaterial(final int position){
    	 if (materials != null && position < materials.size()) {
    		 selectedMaterial = materials.get(position);
             
             String remindStr = "";
             if (selectedMaterial.getDuration() == 5) {
            	 remindStr = context.getString(R.string.material_store_theme_remove_confirm);
             } else if (selectedMaterial.getDuration() == 10) {
            	 remindStr = context.getString(R.string.material_store_fx_remove_confirm);
             } else if (selectedMaterial.getDuration() == 8) {
            	 remindStr = context.getString(R.string.material_store_text_style_remove_confirm);
             } else if (selectedMaterial.getDuration() == 8) {
            	 remindStr = context.getString(R.string.material_store_text_style_remove_confirm);
             } else if (selectedMaterial.getDuration() == 1) {
            	 remindStr = context.getString(R.string.material_store_sticker_remove_confirm);
             }
             confirmDialog = DialogUtils.createMessageDialog(context, remindStr, false, new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // The id and type are read on the UI thread before the worker starts, so the
                     // worker does not depend on the list after the row is removed.
                     final int materialId = materials.get(position).getStatus();
                     final int materialType = materials.get(position).getDuration();
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                         	try {
                                VideoEditorApplication.getInstance().getDownloadManager().database.deleteByMaterialId(materialId);
                                // Both maps are keyed by the id in string form.
                                VideoEditorApplication.getInstance().getTaskMap().remove(""+materialId);
                                VideoEditorApplication.getInstance().getMaterialStateMap().remove(""+materialId);
                         		
                         	    // The message code depends on the material type, and the payload
                         	    // is the removed row's index.
                         	    if (materialType == 5) {
                         	        MessageBus.getInstance().publish(7, position);                         	        
                         	    } else {
                         	        MessageBus.getInstance().publish(2, position);
                         	    }
                         	  
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                         }
                     }).start();
                     // The list may have changed while the dialog was open, so the index is
                     // checked again before removal.
                     if (position > -1 && position < materials.size()) {
                         materials.remove(position);
                     }
                     notifyDataSetChanged();
                 }
             });
         }
    }

    private int scrollDirection = -1;
    private int lastPosition = -1;
    private int holdPosition = -1;
    private boolean animationEnabled = true;
    private boolean hideHeld = false;
    
    /**
     * The view starts at its laid-out position and moves to the offsets given in pixels.
     * Fill-after keeps it there once the 100 ms run ends.
     */
    public Animation createSlideAnimation(final int xFrom, final int yFrom) {
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, xFrom, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, yFrom);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.setFillAfter(true);
        slide.setDuration(100);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }
    
    public Callback cacheHelper = new Callback() {

    };

}
