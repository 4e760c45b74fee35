/*
 * Shows tip popups next to an anchor view, with HTML text taken from a string resource. Tips
 * appear centered above, below, left or right through showAtLocation, or hang from the anchor's
 * edge through showAsDropDown. Each show method inflates the tip layout, estimates lines, width
 * and height from paint measurements, and builds the window through createPopup. Ten milliseconds
 * later a posted runnable checks the TextView's real line count. If it differs, the runnable
 * replaces the window with one sized for that count, reusing the same content view.
 */
package com.pribelio.starmagic.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.pribelio.starmagic.R;

/**
 * popwindow 辅助与封装类
 * 
 */
public class PopupWindowHelper {
	
	
	
	/** 提示显示在控件的正上方或正下方
	 * @param context
	 * @param anchor   附着View
	 * @param textId   文本ID
	 * @param offsetX  x偏移量
	 * @param offsetY   y偏移量
	 * @param placement 显示方式：0 正上方，1 正下方，2 左侧，3 右侧
	 */
	@SuppressLint("NewApi")
	public static void showCenterTips(
			Context context,
			View anchor,
			int textId,
			int offsetX,
			int offsetY,
			int placement) {
		
		// The context must be an Activity, since it is cast to one. Nothing is shown while that
		// activity is finishing.
		if(context != null && !((Activity)context).isFinishing()){
			showCenterTipsWithListener(context, anchor, textId, offsetX, offsetY, placement, null);
		}
	}

	/**
	 * 
	 * @param context
	 * @param anchor  附着View
	 * @param textId   文本ID
	 * @param offsetX  x偏移量
	 * @param offsetY   y偏移量
	 * @param placement 显示方式：0 正上方，1 正下方，2 左侧，3 右侧
	 */
	@SuppressLint("NewApi")
	public static void showCenterTipsWithListener(
			final Context context,
			final View anchor,
			int textId,
			int offsetX,
			int offsetY,
			int placement,
			final OnDismissListener listener) {
		// An anchor that is hidden or not yet laid out has no size to place against, so the call
		// does nothing.
		if (anchor == null || anchor.getVisibility() != View.VISIBLE 
				|| anchor.getWidth() == 0 || anchor.getHeight() == 0) {
			return;
		}
		
		float density = anchor.getResources().getDisplayMetrics().density;
		final View popupView =  LayoutInflater.from(context).inflate(R.layout.popup_tips_center, null);
		final TextView textView = (TextView) popupView.findViewById(R.id.textView_poptipscenter);
		anchor.getResources().getDimensionPixelSize(R.dimen.pop_tips_lay_padding);
		
		if(placement==1){
			textView.setBackgroundResource(R.drawable.pop_up_center);
		}
		
		// A missing string resource yields null, and the popup is then skipped.
		final Spanned text = getHtmlText(context, textId);
		if (text == null) return;
		textView.setText(text);	
		
		// The estimated line count comes from the one-line text width divided by the maximum tip
		// width. Text that wraps early at word breaks can need more lines than this, and the
		// delayed check below corrects that.
		int lines = measureLineCount(text.toString(), textView);
		int textWidth = measureTextWidth(text.toString(), textView);
		
		float textLineHeight = measureLineHeight(text.toString(), textView);
		float textLineSpace = 0.0f;
		int textHeight = calculateTextHeight(lines, textLineHeight, textLineSpace);
		
		// Padding scales with density divided by 1.5 and is truncated to int: 20 and 35 pixels at
		// density 1.5, 40 and 70 pixels at density 3.
		int popW = textWidth + (int)(20 * density / 1.5F);
		final int popH = textHeight + (int) (35 * density / 1.5F);
		
		try {
			final int tempLines = lines;
			final float tempTextLineHeight = textLineHeight;
			final int tempTextWidth = textWidth;
			final float tempTextLineSpace = textLineSpace;
			
			final PopupWindow popupWindow = createPopup(popupView, popW, popH, listener);
			
			// The coordinates are screen coordinates taken from the anchor's on-screen position,
			// so the offsets are pixels relative to the anchor.
			int [] windowPos = calculatePosition(anchor, placement, popW, popH, offsetX, offsetY);
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, windowPos[0], windowPos[1]);
			
			Logger.logDebug("PopupWindowHelper", "pop高宽：" + "textHeight" + textHeight 
					+ " popW:" + popW + " popH:" + popH+" lines:"+lines+"--"+windowPos[0]+"---"+windowPos[1]);
			
			// 实际行数与估算不同时，按实际行数重新显示
			anchor.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// By now the TextView has been laid out at the popup's width, so
						// getLineCount gives the real wrap count. The width stays at the first
						// estimate; only the height changes.
						int newLines = textView.getLineCount();
						
						Logger.logInfo("PopupWindowHelper", "new lines:" + newLines);
						
						if (tempLines != newLines) {
							// Clearing the listener first keeps this internal dismissal from
							// reaching the caller, who would otherwise see the tip close while it
							// is being replaced.
							popupWindow.setOnDismissListener(null);
							popupWindow.dismiss();
							
							int newTextHeight = calculateTextHeight(newLines, tempTextLineHeight, tempTextLineSpace);
							int newPopW = tempTextWidth + (int) (20 * density / 1.5F);
							int newPopH = newTextHeight + (int) (35 * density / 1.5F);
						
							int [] windowPos1 = calculatePosition(anchor, placement, newPopW, newPopH, offsetX, offsetY);
							// The rebuilt popup takes over the caller's dismiss listener.
							PopupWindow tempPopupWindow = createPopup(popupView, newPopW, newPopH, listener);
							tempPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, windowPos1[0], windowPos1[1]);
							Logger.logInfo("PopupWindowHelper", "new runs" + +newPopW+"   "+newPopH+"   "+windowPos1[0]+"   "+windowPos1[1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	//底部对齐
	/**
	 * @param context
	 * @param anchor   附着View
	 * @param textId   文本ID
	 * @param offsetX  x偏移量
	 * @param offsetY   y偏移量
	 * @param placement 显示方向
	 */
	public static void showDropDownTips(Context context, View anchor, int textId, int offsetX, int offsetY, int placement) {
		// Same Activity cast and finishing check as in showCenterTips.
		if(context != null && !((Activity)context).isFinishing()){
			showDropDownTipsWithListener(context, anchor, textId, offsetX, offsetY, placement, null);
		}
	}
	//底部对齐
	@SuppressLint("NewApi")
	public static void showDropDownTipsWithListener(final Context context, final View anchor, int textId, int offsetX, int offsetY, int placement, final OnDismissListener listener) {
		if (anchor == null || anchor.getVisibility() != View.VISIBLE 
				|| anchor.getWidth() == 0 || anchor.getHeight() == 0) {
			return;
		}
		
		float density = anchor.getResources().getDisplayMetrics().density;
		final View popupView =  LayoutInflater.from(context).inflate(R.layout.popup_tips_center, null);
		final TextView textView = (TextView) popupView.findViewById(R.id.textView_poptipscenter);
		// pop_up_right is the default background. Placement 2 switches to pop_up_left, and
		// placement 3 sets pop_up_right again.
		textView.setBackgroundResource(R.drawable.pop_up_right);
		anchor.getResources().getDimensionPixelSize(R.dimen.pop_tips_lay_padding);
		
		if(placement==2){
			textView.setBackgroundResource(R.drawable.pop_up_left);
		}else if(placement==3){
			textView.setBackgroundResource(R.drawable.pop_up_right);
		}
		
		final Spanned text = getHtmlText(context, textId);
		if (text == null) return;
		textView.setText(text);	
		
		int lines = measureLineCount(text.toString(), textView);
		int textWidth = measureTextWidth(text.toString(), textView);
		
		float textLineHeight = measureLineHeight(text.toString(), textView);
		float textLineSpace = 0;
		int textHeight = calculateTextHeight(lines, textLineHeight, textLineSpace);
		
		int popW = textWidth + (int)(20 * density / 1.5F);
		int popH = textHeight + (int) (35 * density / 1.5F);
		
		final int tempLines = lines;
		final float tempTextLineHeight = textLineHeight;
		final int tempTextWidth = textWidth;
		final float tempTextLineSpace = textLineSpace;
		
		final PopupWindow popupWindow = createPopup(popupView, popW, popH, listener);
		
		System.out.println(">>>>>>>>>>>>"+popW+"===="+popH+"---"+textLineHeight+"==="+textHeight);
		
		// Puts the point 32 scaled units in from the popup's right edge over the anchor's center.
		// For example, at density 1.5 with popW 200 and anchor width 60, offset_top is 200-32-30 =
		// 138. The popup then starts 138 pixels left of the anchor, and its point at 168 lands on
		// the anchor center at 30.
		int offset_top=(int)(popW-32 * density / 1.5F-anchor.getWidth()/2);
		
		// For placement 2 the same point is measured from the popup's left edge: 32-30 gives 2, so
		// the popup starts 2 pixels left of the anchor.
		if(placement==2){
			offset_top=(int)(32 * density / 1.5F-anchor.getWidth()/2);
		}
		
		popupWindow.showAsDropDown(anchor, -offset_top + offsetX, offsetY);
		
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				int newLines = textView.getLineCount();
				
				if (tempLines != newLines) {
					popupWindow.setOnDismissListener(null);
					popupWindow.dismiss();
					
					int newTextHeight = calculateTextHeight(newLines, tempTextLineHeight, tempTextLineSpace);
					int newPopW = tempTextWidth + (int) (20 * density / 1.5F);
					int newPopH = newTextHeight + (int) (35 * density / 1.5F);
					
					PopupWindow tempPopupWindow = createPopup(popupView, newPopW, newPopH, listener);
					
					// The re-shown popup uses the new width and the same edge offset as the first
					// show.
					int offset_top=(int)(newPopW-32 * density / 1.5F-anchor.getWidth()/2);
					if(placement==2){
						offset_top=(int)(32 * density / 1.5F-anchor.getWidth()/2);
					}
					tempPopupWindow.showAsDropDown(anchor, -offset_top + offsetX, offsetY);
				}
				
				Logger.logInfo("PopupWindowHelper", "new lines:" + newLines);
			}
		}, 10);
	}
	
	
	
	/**
	 * Shows the tip above the anchor with showAsDropDown. A y offset of minus anchor height minus
	 * popH moves the window from below the anchor's bottom edge so that it ends at the anchor's
	 * top. For example, anchor height 60 and popH 100 give y = -160 before offsetY is added.
	 */
	public static void showBottomTips(final Context context, final View anchor, int textId, int offsetX, int offsetY,int placement, final OnDismissListener listener) {
		if (anchor == null || anchor.getVisibility() != View.VISIBLE 
				|| anchor.getWidth() == 0 || anchor.getHeight() == 0) {
			return;
		}
		
		float density = anchor.getResources().getDisplayMetrics().density;
		final View popupView =  LayoutInflater.from(context).inflate(R.layout.popup_tips_center, null);
		final TextView textView = (TextView) popupView.findViewById(R.id.textView_poptipscenter);
		// pop_bottom_left is the default background and is kept for placement 2; placement 3 uses
		// pop_bottom_right.
		textView.setBackgroundResource(R.drawable.pop_bottom_left);
		anchor.getResources().getDimensionPixelSize(R.dimen.pop_tips_lay_padding);
		
		if(placement==2){
			textView.setBackgroundResource(R.drawable.pop_bottom_left);
		}else if(placement==3){
			textView.setBackgroundResource(R.drawable.pop_bottom_right);
		}
		
		final Spanned text = getHtmlText(context, textId);
		if (text == null) return;
		textView.setText(text);	
		
		int lines = measureLineCount(text.toString(), textView);
		int textWidth = measureTextWidth(text.toString(), textView);
		
		float textLineHeight = measureLineHeight(text.toString(), textView);
		float textLineSpace = 0;
		int textHeight = calculateTextHeight(lines, textLineHeight, textLineSpace);
		
		int popW = textWidth + (int)(20 * density / 1.5F);
		int popH = textHeight + (int) (35 * density / 1.5F);
		
		final int tempLines = lines;
		final float tempTextLineHeight = textLineHeight;
		final int tempTextWidth = textWidth;
		final float tempTextLineSpace = textLineSpace;
		
		final PopupWindow popupWindow = createPopup(popupView, popW, popH, listener);
		
		// For placements other than 2 this uses the same horizontal rule as the drop-down tip. For
		// placement 2 the offset is 32 scaled units with no anchor-width term, so the popup starts
		// that far left of the anchor's left edge.
		int offset_top=(int)(popW-32 * density / 1.5F-anchor.getWidth()/2);
		
		if(placement==2){
			offset_top=(int)(32 * density / 1.5F);
		}
		
		popupWindow.showAsDropDown(anchor,-offset_top + offsetX,-anchor.getHeight()- popH + offsetY);
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				int newLines = textView.getLineCount();
				
				if (tempLines != newLines) {
					popupWindow.dismiss();
					
					int newTextHeight = calculateTextHeight(newLines, tempTextLineHeight, tempTextLineSpace);
					int newPopW = tempTextWidth + (int) (20 * density / 1.5F);
					int newPopH = newTextHeight + (int) (35 * density / 1.5F);
					PopupWindow tempPopupWindow = createPopup(popupView, newPopW, newPopH, null);
					// This re-show uses the same horizontal offset and the new popH for y.
					int newOffset = placement==2 ? (int)(32 * density / 1.5F)
							: (int)(newPopW-32 * density / 1.5F-anchor.getWidth()/2);
					tempPopupWindow.showAsDropDown(anchor, -newOffset + offsetX, -anchor.getHeight()- newPopH + offsetY);
				}
				
				Logger.logInfo("PopupWindowHelper", "new lines:" + newLines);
			}
		}, 10);
	}
	
	
	
	/**
	 * Every tip window is built here: focusable, not touchable itself, and closed by outside
	 * touches. The transparent background drawable is what lets outside touches dismiss a
	 * PopupWindow on older platform versions.
	 */
	private static PopupWindow createPopup(View popupView, int width, int height, OnDismissListener listener) {
		final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
		popupWindow.setAnimationStyle(R.style.popup_animation);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.update();
		popupWindow.setOnDismissListener(listener);
		
		return popupWindow;
	}
	
	/**
	 * Returns screen x and y for showAtLocation. Placements 0 and 1 center the popup on the
	 * anchor: with anchor left 100, width 60 and popW 200, x is 100-(100-30) = 30. Placement 0
	 * puts the popup's bottom at the anchor's top, and placement 1 puts its top at the anchor's
	 * bottom. Any other placement gives (0, 0).
	 */
	private static int[] calculatePosition(View anchor, int placement, int popW, int popH,
			int offsetX, int offsetY) {
		int windowPos[] = new int[2];
		int anchorHeight = anchor.getHeight();
		int anchorWidth = anchor.getWidth();
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorLoc[] = location;
		int anchorLeft = anchorLoc[0];
		int anchorTop = anchorLoc[1];
		
		int xPos = 0;
		int yPos = 0;
		switch (placement) {
			case 0:
				xPos = anchorLeft - (popW / 2 - anchorWidth / 2) + offsetX;
				yPos = anchorTop - popH + offsetY;
				break;
			case 1:
				xPos = anchorLeft - (popW / 2 - anchorWidth / 2) + offsetX;
				yPos = anchorTop + anchorHeight + offsetY;
				break;
			case 2:
				// Left placement ends at the anchor's left edge, clamped so x never goes below 0.
				xPos = (anchorLeft - popW - offsetX) < 0 ? 0
						: (anchorLeft - popW - offsetX);
				// For the side placements, offsetY is subtracted, so a positive value moves the
				// popup up. Placement 2 subtracts offsetX, so on both sides a positive offsetX
				// widens the gap from the anchor.
				yPos = anchorTop - offsetY;
				break;
			case 3:
				xPos = anchorLeft + anchorWidth + offsetX;
				yPos = anchorTop - offsetY;
				break;
		}
		
		windowPos[0] = xPos;
		windowPos[1] = yPos;
		return windowPos;
	}
	
	/**
	 * Returns the resource string parsed as HTML, or null when the id cannot be resolved.
	 */
	private static Spanned getHtmlText(Context context, int textId) {
		Spanned log = null;
		
		try {
			String text = context.getResources().getString(textId);
			log = Html.fromHtml(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return log;
	}
	
	
	private static int measureLineCount(String text, TextView textView) {
		
		int maxTextW = textView.getResources().getDimensionPixelSize(R.dimen.pop_tip_max_width);
		Paint paint = textView.getPaint();
		int lineTextW = (int)paint.measureText(text);
		
		// Counts lines as the one-line width over the maximum width, rounded up: 450 pixels of
		// text at a 200-pixel maximum gives ceil(2.25) = 3. Empty text gives 0 lines.
		return (int)Math.ceil((float)lineTextW / maxTextW);
	}
	
	private static int measureTextWidth(String text, TextView textView) {
		
		int maxTextW = textView.getResources().getDimensionPixelSize(R.dimen.pop_tip_max_width);
		 Paint paint = textView.getPaint();
		int lineTextW =(int)Math.ceil( paint.measureText(text));
		
		// The width is capped at the maximum tip width, so any text that needs wrapping is shown
		// at exactly that width.
		if(lineTextW >= maxTextW){
			return maxTextW;
		}else{
			return lineTextW;
		}
	}
	
	/**
	 * Height is lines times line height plus the gaps between lines: 3 lines of height 20 with
	 * spacing 0 give 60. Every caller passes spacing 0.
	 */
	private static int calculateTextHeight(int lines, float textLineHeight, float textLineSpace) {
		return (int)Math.ceil(lines * textLineHeight + (lines - 1) * textLineSpace);
	}
	
	/**
	 * Sets the tip text size on the TextView's own paint, where the change persists. Returns the
	 * ceiling of descent minus ascent. Line count and width are measured before this call, so they
	 * use the paint's earlier size.
	 */
	private static float measureLineHeight(String text, TextView textView) {
		 TextPaint textPaint = textView.getPaint();
		 textPaint.setTextSize(textView.getResources().getDimensionPixelSize(R.dimen.pop_tips_text_size));
	     
	        FontMetrics fm = textPaint.getFontMetrics();  
	        return (float) Math.ceil(fm.descent - fm.ascent);  
	}
	
	
	
}
