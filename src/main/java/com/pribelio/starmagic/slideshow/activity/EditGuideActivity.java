/*
 * Shows a swipeable guide whose page count comes from EditGuideFragment for the device's locale
 * string. The adapter creates each page with EditGuideFragment.newInstance(position), and every
 * page selection moves the custom indicator to that position. The indicator is hidden when there
 * is one page or none, and shown otherwise.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.sticker.EditGuideFragment;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.view.CustomIndicator;

/**
 * 编辑引导页
 *
 */
public class EditGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private CustomIndicator indicator;
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_guide);
        initPager();
    }

    /**
     * init the viewpager
     */
    private void initPager() {
        indicator = (CustomIndicator) findViewById(R.id.guide_indicator);
        // The count depends on the locale, so the same count must size both the indicator and the
        // adapter.
        int numOfFragments = EditGuideFragment.getPageCount(DeviceUtil.getLocaleStringOf(this));
        indicator.setCount(numOfFragments);
        pager = (ViewPager) findViewById(R.id.guide_viewpager);
        // FragmentStatePagerAdapter keeps only nearby pages and saves the state of removed ones,
        // so getItem can be called again for a position.
        pager.setAdapter(new GuidePagerAdapter(this, getSupportFragmentManager(), numOfFragments));
        pager.setOnPageChangeListener(this);
        if (numOfFragments <= 1) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator's highlighted dot on the page just selected.
        indicator.setCurrentPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Holds a fixed page count set at construction; the stored context is not used by the shown
     * methods.
     */
    class GuidePagerAdapter extends FragmentStatePagerAdapter {
        private Context context;
        int count;

        public GuidePagerAdapter(Context context, FragmentManager fm, int count) {
            super(fm);
            this.context = context;
            this.count = count;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Each call builds a fresh fragment for position i; the adapter calls it only when no
            // saved fragment exists for that page.
            fragment = EditGuideFragment.newInstance(i);
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Delegates entirely to the base class, which restores or creates the fragment for
            // this position.
            Object itemObj = super.instantiateItem(container, position);
            return itemObj;
        }
    }
}
