/*
 * Keeps a page indicator in step with a ViewPager. Each page selection logs a one-based page event
 * with the context and moves the indicator to the selected index; scroll callbacks do nothing.
 */
package com.pribelio.starmagic.guide;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.view.CustomIndicator;

public class GuidePageListener implements ViewPager.OnPageChangeListener{
	
	private CustomIndicator indicator ;
	private Context context;
	public GuidePageListener(Context context,CustomIndicator indicator){
		this.context = context;
		this.indicator = indicator;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int pos) {
		// pos is zero-based, so the first page logs GUIDE_PAGE_1.
		Logger.logInfoWithContext("cxs", context, "GUIDE_PAGE_"+(pos+1));
		indicator.setCurrentPosition(pos);
	}

}
