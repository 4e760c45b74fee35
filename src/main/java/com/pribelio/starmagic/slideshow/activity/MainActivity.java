package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.ads.InterstitialAdHelper;
import com.pribelio.starmagic.sticker.FuncGuideFragment;
import com.pribelio.starmagic.tool.EditItem;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.DeviceUtil;

import java.util.List;

/**
 * The home screen: one button for each top-level screen (a new project through the clip picker,
 * My Studio, the material store, the camera, painting a clip, Pro, recommended apps), and the
 * welcome guide over it when that has pages.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /** The clip picker's albums of each load type, kept between its openings. */
    public static List<EditItem> imageItems;
    public static List<EditItem> videoItems;
    public static List<EditItem> imageVideoItems;
    /** The load type of the picker's kept albums; "" (after a video or draft is deleted) reads them again. */
    public static String loadType = "";
    /** Set by the editor when it asks the picker for another load type than the kept one. */
    public static boolean loadTypeChanged;
    /** Set when drafts or videos were added or removed. */
    public static boolean studioListChanged;
    /** Set after an export ended. */
    public static boolean exportSuccessFlag;
    /** Whether the home screen is the one in front (an interstitial ad shows only over it). */
    public static boolean resumedFlag;
    /**
     * Read on each resume, and fixed once per creation by AdPolicy.
     */
    public static boolean needLoadInterstitialAd;
    /**
     * Set to true again on every creation of the home screen.
     */
    public static boolean needShowLoadingDialog;
    /** The rewarded ad offered in the editor; none is ever loaded. */
    public static RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_home_new_project).setOnClickListener(this);
        findViewById(R.id.btn_home_my_studio).setOnClickListener(this);
        findViewById(R.id.btn_home_material_store).setOnClickListener(this);
        findViewById(R.id.btn_home_camera).setOnClickListener(this);
        findViewById(R.id.btn_home_paint).setOnClickListener(this);
        findViewById(R.id.btn_home_buy_pro).setOnClickListener(this);
        findViewById(R.id.btn_home_be_pro).setOnClickListener(this);
        findViewById(R.id.btn_home_recommend).setOnClickListener(this);
        // a free user's home screen loads an interstitial and shows it, after the wait dialog, once loaded
        needLoadInterstitialAd = AdPolicy.isAdAllowed(this);
        needShowLoadingDialog = true;
        // savedInstanceState is null only on a first creation, so the guide does not reopen after
        // rotation or restore. It opens only when the locale has guide pages.
        if (savedInstanceState == null && FuncGuideFragment.getPageCount(DeviceUtil.getLocaleStringOf(this)) > 0) {
            startActivity(new Intent(this, FuncGuideActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only between onResume and onPause, or until another screen calls refreshState.
        resumedFlag = true;
        if (needLoadInterstitialAd) {
            // The ad helper is pointed at this instance before each load, so a recreated home
            // screen is the one it uses.
            InterstitialAdHelper.updateContext(this);
            InterstitialAdHelper.getInstance(this).loadAds(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedFlag = false;
    }

    /** Another screen came to the front (called by the screens that show over this one). */
    public static void refreshState() {
        resumedFlag = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home_new_project:
                // The picker opens for both images and videos, with its bottom bar, for the video
                // editor.
                Intent intent = new Intent(this, EditorChooseActivityTab.class);
                intent.putExtra("type", "input");
                intent.putExtra("load_type", "image/video");
                intent.putExtra("bottom_show", "true");
                intent.putExtra("editortype", "editor_video");
                startActivity(intent);
                break;
            case R.id.btn_home_my_studio:
                ActivityLauncher.launch(this, MyStudioActivity.class);
                break;
            case R.id.btn_home_material_store:
                ActivityLauncher.launch(this, MaterialActivity.class);
                break;
            case R.id.btn_home_camera:
                // with an action the camera builds a project of its clips and opens the editor
                startActivity(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).setClass(this, CameraActivity.class));
                break;
            case R.id.btn_home_paint:
                // The "type" extra tells the painting screen it was opened from home.
                startActivity(new Intent(this, PaintNewClipActivity.class).putExtra("type", "isFromMainActivity"));
                break;
            case R.id.btn_home_buy_pro:
                ActivityLauncher.launch(this, BuyVipActivity.class);
                break;
            case R.id.btn_home_be_pro:
                ActivityLauncher.launch(this, BeProActivity.class);
                break;
            case R.id.btn_home_recommend:
                ActivityLauncher.launch(this, RecommendAppActivity.class);
                break;
            default:
                break;
        }
    }
}
