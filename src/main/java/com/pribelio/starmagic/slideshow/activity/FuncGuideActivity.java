package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.guide.GuidePageListener;
import com.pribelio.starmagic.sticker.FuncGuideFragment;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.view.CustomIndicator;

/**
 * The welcome guide shown over the home screen: FuncGuideFragment's pages, the dots following
 * them; "Start" on the last page closes it.
 */
public class FuncGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_guide);
        CustomIndicator indicator = (CustomIndicator) findViewById(R.id.guide_indicator);
        // The page count depends on the device locale. MainActivity opens this screen only when it
        // is above zero. The same count feeds both the dots and the adapter, so they stay in step.
        final int count = FuncGuideFragment.getPageCount(DeviceUtil.getLocaleStringOf(this));
        indicator.setCount(count);
        ViewPager pager = (ViewPager) findViewById(R.id.guide_viewpager);
        // A state pager may drop fragments that are off screen. getItem must build a fresh page
        // for the position rather than hand back a kept one.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return FuncGuideFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return count;
            }
        });
        // The listener moves the dots with the pages.
        pager.setOnPageChangeListener(new GuidePageListener(this, indicator));
    }
}
