package com.pribelio.starmagic.slideshow.activity;

import android.os.Bundle;

/**
 * A trim screen: only its running instance is used, by ShareActivity, which closes it when the
 * trim export it started is done. Nothing in the project starts it yet.
 */
public class TrimMultiSelectClipActivity extends BaseActivity {
    public static TrimMultiSelectClipActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each newly created screen replaces any earlier reference held here.
        instance = this;
    }
}
