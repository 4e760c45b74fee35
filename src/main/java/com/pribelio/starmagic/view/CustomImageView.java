package com.pribelio.starmagic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square image: its height follows its width, for thumbnails in grids.
 */
public class CustomImageView extends ImageView {
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec too, so the height is measured under the
        // same limit as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
