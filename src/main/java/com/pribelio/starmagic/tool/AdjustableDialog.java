/*
 * Sizes a dialog window's width from the screen width: the full width less a margin on both sides,
 * halved on tablets when asked. Each setContentView override lets the framework install the
 * content first and then reapplies the width to this dialog, so the width is set again whenever
 * content is replaced. Both sizing methods accept any Dialog, not only this one.
 */
package com.pribelio.starmagic.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.util.DeviceUtil;

public class AdjustableDialog extends Dialog {
    public AdjustableDialog(Context context) {
        super(context);
    }

    public AdjustableDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setDialogWidth(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setDialogWidth(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        setDialogWidth(this);
    }

    public void setDialogWidth(Dialog dialog) {
        setDialogWidth(dialog, true);
    }

    public void setDialogWidth(Dialog dialog, boolean useHalfWidthInTable) {
        Context context = dialog.getContext();
        // Example: a 1080 px wide screen with a 24 px margin dimension gives 1080 - 48 = 1032 px;
        // on a tablet with the flag set that becomes 516.
        int width = context.getResources().getDisplayMetrics().widthPixels - (context.getResources().getDimensionPixelSize(R.dimen.dialog_margin_size) * 2);
        if (DeviceUtil.isTablet(context) && useHalfWidthInTable) {
            width /= 2;
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width;
        dialog.getWindow().setAttributes(lp);
    }

    public void setDialogWidthWithMargin(Dialog dialog, boolean useHalfWidthInTable, int margin) {
        Context context = dialog.getContext();
        // Unlike setDialogWidth, margin here is in dp and is converted with the screen density, so
        // 16 dp at density 2.0 takes 32 px from each side.
        int width = context.getResources().getDisplayMetrics().widthPixels - (DisplayUtil.dpToPx(context, (float) margin) * 2);
        if (DeviceUtil.isTablet(context) && useHalfWidthInTable) {
            width /= 2;
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width;
        dialog.getWindow().setAttributes(lp);
    }
}
