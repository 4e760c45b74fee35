/*
 * Shows one page of the welcome guide. newInstance stores the page index, onAttach reads it back
 * (0 without arguments), and onCreateView fills the image and two texts from arrays chosen by
 * locale and forceDefault. The start button, shown only on the last page, finishes the host
 * activity, and any held bitmap is recycled when the fragment is destroyed or detached.
 */
package com.pribelio.starmagic.sticker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DeviceUtil;

/**
 * 欢迎页
 *
 */
public class FuncGuideFragment extends Fragment {
	/**
	 * Static and shared by every instance: when true, the zh-CN branch is skipped even on a
	 * Chinese locale.
	 */
	private static boolean forceDefault = false;
	private int page;

	private static int[] chineseTitles = {
			R.string.guide_new_edit_experience,
			R.string.guide_add_gifs_to_video, R.string.guide_reverse_video};
	private static int[] chineseDescriptions = {
			R.string.guide_optimized_user_interaction,
			R.string.guide_various_online_gifs_supplied,
			R.string.guide_magic_function};

    /**
     * getPageCount returns its length and each page's image comes from it, so it needs more
     * entries than the largest page index.
     */
    private static int[] pages = new int[0];

    private static int[] englishTitles = {
			R.string.guide_new_edit_experience,
			R.string.guide_add_gifs_to_video, R.string.guide_reverse_video,};
	private static int[] englishDescriptions = {
			R.string.guide_optimized_user_interaction,
			R.string.guide_various_online_gifs_supplied,
			R.string.guide_magic_function};
	private int startButtonBg = R.drawable.bg_btn_func_guide_start_selector;
	private int startButtonBgAlt = R.drawable.bg_btn_func_guide_start_selector;
	private boolean enabled = true;
	private final String tag = "FuncGuideFragment";

	/**
	 * packageName is not used.
	 */
	public static int getPageCount(String packageName) {
		return pages.length;
	}

	public static FuncGuideFragment newInstance(int page) {
		FuncGuideFragment fragment = new FuncGuideFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	public FuncGuideFragment() {

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Reads the index before onCreateView, which indexes every array with it.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logInfo(tag, "onAttach");
		if (getArguments() != null) {
			page = getArguments().getInt("page");
		} else {
			page = 0;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logInfo(tag, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_func_guide, null);
		ImageView function_imageView = (ImageView) view
				.findViewById(R.id.func_image);
		TextView tvContentFirst = (TextView) view
				.findViewById(R.id.tv_content_first);
		TextView tvContentSecond = (TextView) view
				.findViewById(R.id.tv_content_second);
		Button startButton = (Button) view.findViewById(R.id.func_guide_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		int[] pages_;
		int[] titles_;
		int[] descriptions_;
		int startButtonBg_;
		// zh-CN selects the Chinese arrays only while forceDefault is false; every other case
		// takes the English arrays.
		if (
				"zh-CN".equals(DeviceUtil.getLocaleStringOf(getActivity())) && !forceDefault) {
			pages_ = pages;
			titles_ = chineseTitles;
			descriptions_ = chineseDescriptions;
			startButtonBg_ = startButtonBg;
		} else {
			pages_ = pages;
			titles_ = englishTitles;
			descriptions_ = englishDescriptions;
			startButtonBg_ = startButtonBgAlt;
		}

		// With n pages, only page n - 1 shows the button; INVISIBLE keeps the button's layout
		// space on the other pages.
		if (page == pages_.length - 1) {
			startButton.setVisibility(View.VISIBLE);
		} else {
			startButton.setVisibility(View.INVISIBLE);
		}
		// Each array must be longer than page, or this line throws ArrayIndexOutOfBoundsException.
		function_imageView.setImageResource(pages_[page]);
		tvContentFirst.setText(titles_[page]);
		tvContentSecond.setText(descriptions_[page]);
		return view;
	}

	Bitmap bitmap = null;

	public void onDestroy() {
		// The isRecycled check and the reset to null make the second release a no-op, for example
		// onDetach after onDestroy.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	public void onDetach() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDetach();
	}

}
