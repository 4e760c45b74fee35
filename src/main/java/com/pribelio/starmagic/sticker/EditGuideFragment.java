/*
 * Shows one page of an editing guide. newInstance stores the page index in the arguments, onAttach
 * reads it back (0 when there are none), and onCreateView uses it to index the shared image, title
 * and description arrays. The close button appears only on the last page and finishes the host
 * activity.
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
import com.pribelio.starmagic.util.DeviceUtil;

public class EditGuideFragment extends Fragment {

    /**
     * Public and mutable: getPageCount reports its length and onCreateView takes each page's image
     * from it, so it must hold more entries than any page index shown.
     */
    public static int[] pages = new int[0];

    private static int[] chineseTitles = {R.string.guide_new_edit_experience,
            R.string.guide_add_gifs_to_video, R.string.guide_reverse_video};

    private static int[] chineseDescriptions = {
            R.string.guide_optimized_user_interaction,
            R.string.guide_various_online_gifs_supplied,
            R.string.guide_magic_function};
    private static int[] englishTitles = {R.string.guide_new_edit_experience,
            R.string.guide_add_gifs_to_video, R.string.guide_reverse_video};

    private static int[] englishDescriptions = {
            R.string.guide_optimized_user_interaction,
            R.string.guide_various_online_gifs_supplied,
            R.string.guide_magic_function};

    private int page;
    private Bitmap bitmap;

    public EditGuideFragment() {
    }

    /**
     * The package name argument is ignored.
     */
    public static int getPageCount(String packageName) {
        return pages.length;
    }

    public static EditGuideFragment newInstance(int param1) {
        EditGuideFragment fragment = new EditGuideFragment();
        Bundle args = new Bundle();
        args.putInt("page", param1);
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The index is read at attach time, before onCreateView needs it.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            page = getArguments().getInt("page");
        } else {
            page = 0;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_guide, null);
        ImageView function_imageView = (ImageView) view.findViewById(R.id.func_image);
        TextView tvContentFirst = (TextView) view.findViewById(R.id.tv_content_first);
        TextView tvContentSecond = (TextView) view.findViewById(R.id.tv_content_second);
        Button button = (Button) view.findViewById(R.id.bt_close);
        int[] pages_;
        int[] titles_;
        int[] descriptions_;

        // Only the title and description arrays depend on the locale; both branches share pages.
        if ("zh-CN".equals(DeviceUtil.getLocaleStringOf(getActivity()))) {
            pages_ = pages;
            titles_ = chineseTitles;
            descriptions_ = chineseDescriptions;
        } else {
            pages_ = pages;
            titles_ = englishTitles;
            descriptions_ = englishDescriptions;
        }

        // The last page is length - 1. With three entries, only page 2 shows the button, and
        // INVISIBLE still keeps the button's layout space on the other pages.
        if (page == pages_.length - 1) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // All three arrays are indexed by the same page, so each must be longer than page or this
        // line throws ArrayIndexOutOfBoundsException.
        function_imageView.setImageResource(pages_[page]);
        tvContentFirst.setText(titles_[page]);
        tvContentSecond.setText(descriptions_[page]);
        return view;
    }

    /**
     * Releases the held bitmap, if any, when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
