package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.model.Dimension;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.sticker.ShotsFragment;
import com.pribelio.starmagic.sticker.VideoDraftFragment;

/**
 * My Studio: the exported videos (page 0, VideoDraftFragment) and the drafts (page 1,
 * ShotsFragment). A long press starts a selection; the pages report it on the bus (24: width =
 * page, height = selected count; 25: selection ended) and this screen's bar asks the page to
 * delete (26 videos, 28 drafts) or cancel (27 videos, 29 drafts). The extra "REQUEST_CODE" picks
 * the page shown first (the videos when absent, as after an export).
 */
public class MyStudioActivity extends BaseActivity implements View.OnClickListener, MessageListener {
    /** The open My Studio, closed by the share screen before it opens a new one. */
    public static MyStudioActivity instance;
    /** Set when the lists changed elsewhere: the screen reloads them when it comes back. */
    public static boolean restartPending;

    private View editBar;
    private TextView selectedText;
    /** The page of the current selection (0 videos, 1 drafts). */
    private int selectionPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_my_studio);
        editBar = findViewById(R.id.ll_mystudio_edit_bar);
        selectedText = (TextView) findViewById(R.id.tv_mystudio_selected);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        ViewPager pager = (ViewPager) findViewById(R.id.mystudio_viewpager);
        // FragmentPagerAdapter keeps each page's fragment in the manager once made, so getItem
        // builds a page only the first time it is needed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new VideoDraftFragment() : new ShotsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.mystudio_videos : R.string.mystudio_drafts);
            }
        });
        // Index 0 is the videos page and 1 the drafts; ViewPager clamps other values to the
        // nearest page.
        pager.setCurrentItem(getIntent().getIntExtra("REQUEST_CODE", 0));
        // onDestroy must remove these same keys, or the bus keeps calling a finished screen.
        MessageBus.getInstance().addListener(24, this);
        MessageBus.getInstance().addListener(25, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before recreate, so the rebuilt screen's own onResume does not
        // rebuild it again.
        if (restartPending) {
            restartPending = false;
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBus.getInstance().removeListener(24, this);
        MessageBus.getInstance().removeListener(25, this);
        // A newer My Studio may already have replaced the static, so only this screen's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onMessage(MessageEnvelope envelope) {
        if (envelope.getKey() == 24) {
            Dimension selection = (Dimension) envelope.getData();
            // A report of width 1 and height 3 means three drafts are selected; the page is kept
            // for the bar's buttons.
            selectionPage = selection.getWidth();
            selectedText.setText(getString(R.string.mystudio_selected, selection.getHeight()));
            editBar.setVisibility(View.VISIBLE);
        } else {
            editBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // selectionPage keeps its last value after the bar hides; any page other than 1 counts as
        // the videos.
        boolean drafts = selectionPage == 1;
        if (v.getId() == R.id.btn_delete) {
            MessageBus.getInstance().publish(drafts ? 28 : 26, null);
        } else {
            MessageBus.getInstance().publish(drafts ? 29 : 27, null);
        }
    }

    @Override
    public void onBackPressed() {
        // The bar stays up until the page answers the cancel with 25, so back here only asks for
        // the cancel.
        if (editBar.getVisibility() == View.VISIBLE) {
            onClick(findViewById(R.id.btn_cancel));
        } else {
            super.onBackPressed();
        }
    }
}
