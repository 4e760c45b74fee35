package com.pribelio.starmagic.slideshow.activity;

import android.support.v4.app.Fragment;

/**
 * The base of the store pages (MaterialGiphyFragment, MaterialThemeFragment,
 * MaterialThemeStoreFragment): a support fragment, shown in a pager by its screen.
 */
public class BaseFragment extends Fragment {
}
