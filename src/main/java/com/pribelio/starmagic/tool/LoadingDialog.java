/*
 * Builds a centered progress-wheel dialog with the custom progress theme and no visible dimming.
 * create() makes a new dialog on each call and stores it in the static currentDialog, replacing
 * any earlier one. It does not show the dialog, so callers must call show() themselves.
 */
package com.pribelio.starmagic.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.pribelio.starmagic.R;

public class LoadingDialog extends Dialog {
    private static LoadingDialog currentDialog = null;
    private Context context = null;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context) {
        currentDialog = new LoadingDialog(context, R.style.CustomProgressDialog);
        currentDialog.setContentView(R.layout.view_custom_progress_wheel);
        WindowManager.LayoutParams wmlp = currentDialog.getWindow().getAttributes();
        wmlp.dimAmount = 0.0f;
        wmlp.gravity = Gravity.CENTER;
        currentDialog.getWindow().setAttributes(wmlp);
        // With dimAmount 0 the dim layer is fully transparent.
        currentDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return currentDialog;
    }
}
