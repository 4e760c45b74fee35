/*
 * Builds two tip dialogs through DialogUtils.createTipDialog, then relabels the OK button and
 * recolors the cancel button, so the dialog layout must hold views with ids bt_dialog_ok and
 * bt_dialog_cancel. The purchase dialog maps a material type code to a tracking source string and
 * hands it to VideoEditorApplication.startPurchase when OK is clicked. The update dialog builds a
 * view intent toward an app store, choosing the target by locale and by whether Google Play is
 * present, and uses the market URL when nothing resolves the intent.
 */
package com.pribelio.starmagic.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;

/**
 * 工具类 [包含弹框类]
 * 程序中会有点小功能需要用到 Dialog 的，所以将所有用到 Dialog 的工具提出来
 */
public class ProUpgradeDialogs {
    /**
     * 弹框购买 Pro
     * @param type 表示哪一种素材的购买
     * @param context 上下文
     */
    public static Dialog showBuyProDialog(final Context context, final int type)
    {
        String content = context.getString(R.string.buy_pro_tip_content_new);
        Dialog dialog = DialogUtils.createTipDialog(context, context.getString(R.string.setting_pay), content, true, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String fromgoogleString;
                // The type picks the source tag: 7 music, 1 sticker, 10 fx, 4 sound, 5 and 6 both
                // theme, 8 text, -1000001 the 20fx_pro tag with its own log event, and any other
                // value the default tag. Each tag is already percent-encoded, %3D standing for the
                // equals sign.
                switch(type)
                {
                    case 7:
                        fromgoogleString = "utm_source%3Dmaterial_music";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;
                    case 1:
                        fromgoogleString = "utm_source%3Dmaterial_sticker";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;
                    case 10:
                        fromgoogleString = "utm_source%3Dmaterial_fx";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;

                    case 4:
                        fromgoogleString = "utm_source%3Dmaterial_sound";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;
                    case 5:
                    case 6:
                        fromgoogleString = "utm_source%3Dmaterial_theme";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;
                    case 8:
                        fromgoogleString = "utm_source%3Dmaterial_text";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;
                    case -1000001:
                        fromgoogleString = "utm_source%3D20fx_pro";
                        Logger.logInfo("cxs", "FXACTIVITY_CLICK_PRO_BUY_NUM_LIMIT_20");
                        break;
                    default:
                        fromgoogleString = "utm_source%3D20other_xx";
                        Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_PRO_BUY");
                        break;
                }

                VideoEditorApplication.startPurchase(context, fromgoogleString);
            }
        });

        // The OK label is set after creation, replacing the label createTipDialog gave it, and
        // only the cancel button's color changes.
        Button bt = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        bt.setText(R.string.setting_purchase);
        bt = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        bt.setTextColor(context.getResources().getColor(R.color.bt_dialog_cancel_color));
        return dialog;
    }

    /**
     * 弹框建议用户升级一个更高的APP版本
     * @param context 上下文
     */
    public static void showUpdateAppDialog(final Context context)
    {
        String upgradeContent = context.getString(R.string.app_update_to_use_the_theme);
        Dialog dialog = DialogUtils.createTipDialog(context, context.getString(R.string.material_updtae_state), upgradeContent, true, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logInfo("cxs", "MATERIALACTIVITY_CLICK_UPDATE_APP");

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (DeviceUtil.getLocaleString().equals("zh-CN")) {
                    intent.setData(Uri.parse("market://details?id=" + VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                } else {
                    if(VideoEditorApplication.hasGooglePlay()){
                        intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                        intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
                    }else {
                        intent.setData(Uri.parse("market://details?id=" + VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                    }

                }
                // When resolveActivity finds no handler, only the data is replaced with marketUrl;
                // the action and any class name set above stay.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
                }
                context.startActivity(intent);

            }
        });

        // The title and the OK label both use the material_updtae_state string.
        Button bt = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        bt.setText(R.string.material_updtae_state);
        bt = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        bt.setTextColor(context.getResources().getColor(R.color.bt_dialog_cancel_color));
    }
}
