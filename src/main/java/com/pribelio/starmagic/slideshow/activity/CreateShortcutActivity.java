/*
 * Answers a launcher's create-shortcut request: started with the CREATE_SHORTCUT action it returns
 * RESULT_OK with the app name, launcher icon and an intent that opens SplashActivity; any other
 * action returns RESULT_CANCELED, and in both cases the activity finishes itself through
 * AppManager right away.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.pribelio.starmagic.AppManager;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;

/**
 * 创建快捷方式
 */
public class CreateShortcutActivity extends BaseActivity {
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        createShortcut();
    }

    //创建快捷方式
    public void createShortcut() {
        String action = getIntent().getAction();
        if ("android.intent.action.CREATE_SHORTCUT".equals(action)) {
            Intent addShortcutIntent = new Intent();
            // "duplicate" set to false asks the launcher not to add a second copy of the same
            // shortcut.
            addShortcutIntent.putExtra("duplicate", false);//是否允许重复添加，默认为不允许。
            //快捷方式名称
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.app_name));

            // 快捷方式的图标
            if(VideoEditorApplication.isAlternateBuild()) {
            }
            Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            Intent myIntent = new Intent(getApplicationContext(), SplashActivity.class);// 启动程序的Activity
            // MAIN and LAUNCHER make the shortcut start SplashActivity the same way the app icon
            // does.
            myIntent.setAction(Intent.ACTION_MAIN);
            myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
            setResult(RESULT_OK, addShortcutIntent);
            Logger.logInfo("cxs", "CREATE_SHORTCUT_ACTIVITY_ADD");
        } else {
            setResult(RESULT_CANCELED);
            Logger.logInfo("cxs", "CREATE_SHORTCUT_ACTIVITY_CANCEL");
        }

        // Runs on both branches, so the activity never stays open after answering.
        AppManager.getInstance().finishActivity(getClass());
    }

    @Override
    public void onBackPressed() {
        // Back also closes through AppManager instead of the default handling.
        AppManager.getInstance().finishActivity(getClass());
    }
}
