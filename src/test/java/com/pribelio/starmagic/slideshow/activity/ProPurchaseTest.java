package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.freevideomaker.config.ConfigChecker;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.AdPolicy;

import hl.productor.fxlib.FxConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Be Pro, Buy Pro and the export's Pro gates: the store stand-in answers every purchase unpaid, so
 * only the test's own ConfigChecker.setProVersion(true) makes a user Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class ProPurchaseTest {

    /**
     * The Pro flag is static and outlives a test, so every test starts as a free user.
     */
    @Before
    public void freeUser() {
        ConfigChecker.setProVersion(false);
    }

    /**
     * These statics are changed by the export and Pro paths and would leak into later tests. Set
     * them back to the values these tests start from.
     */
    @After
    public void reset() {
        ConfigChecker.setProVersion(false);
        FxConfig.previewWidth = 720;
        FxConfig.exportWidth = 1280;
        FxConfig.previewWidthBak = 0;
        FxConfig.exportWidthBak = 0;
        FxConfig.themeWatermark = false;
        FxConfig.globalWatermark = false;
        VideoEditorApplication.freshLaunch = true;
        VideoEditorApplication.shareState = 0;
    }

    /**
     * A fresh row view is built from the adapter, so it reflects the current task state. A row
     * counts as done when its accessor image has a drawable.
     */
    private static boolean checked(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((ImageView) view.findViewById(R.id.iv_accessor)).getDrawable() != null;
    }

    @Test
    public void doingTheBeProTasksActivatesButLeavesAFreeUserFree() {
        // The controller is kept so the screen can be paused and resumed after the follow task.
        ActivityController<BeProActivity> controller = Robolectric.buildActivity(BeProActivity.class).setup();
        BeProActivity bePro = controller.get();
        ListView tasks = (ListView) bePro.findViewById(R.id.list_task);
        Button activate = (Button) bePro.findViewById(R.id.bt_bepro_activate);
        assertFalse(activate.isEnabled());

        // the editing-skill task: every skill viewed, then "task complete"
        BeProEditingSkillActivity skills = Robolectric.buildActivity(BeProEditingSkillActivity.class).setup().get();
        ListView skillList = (ListView) skills.findViewById(R.id.list_skill);
        Button complete = (Button) skills.findViewById(R.id.bt_bepro_activate);
        // Each skill click opens a dialog that must be dismissed before the next click. "Task
        // complete" stays disabled until the last skill has been viewed.
        for (int i = 0; i < BeProEditingSkillActivity.GIF_NAMES.length; i++) {
            assertFalse(complete.isEnabled());
            skillList.performItemClick(null, i, i);
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(checked(skillList, i));
        }
        assertTrue(complete.isEnabled());
        complete.performClick();
        assertTrue(skills.isFinishing());

        // share the app, follow the page
        tasks.performItemClick(null, 1, 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(bePro).getNextStartedActivity().getAction());
        // The follow task only shows as done once the screen is left and returns. Pause then
        // resume stands for that.
        tasks.performItemClick(null, 2, 2);
        controller.pause().resume();
        // Rows 0 to 2 are the skill task finished on its own screen, the share and the follow. All
        // three must be checked before activate is enabled.
        for (int row = 0; row < 3; row++) {
            assertTrue(checked(tasks, row));
        }
        assertTrue(activate.isEnabled());
        activate.performClick();

        // Activation is recorded, but the user stays free and ads stay allowed.
        assertTrue(SettingsUtil.isProActivated(bePro));
        assertFalse(VideoEditorApplication.isProVersion());
        assertTrue(AdPolicy.isAdAllowed(bePro));
    }

    @Test
    public void buyingProIsAnsweredUnpaidAndOpensTheStorePage() {
        BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class).setup().get();
        buy.findViewById(R.id.tv_vip_buy).performClick();

        Intent store = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the market address followed by this screen's referrer.
        assertTrue(store.getDataString().startsWith(VideoEditorApplication.marketUrl + "&referrer=utm_source%3Dacme"));
        assertFalse(VideoEditorApplication.isProVersion());
        assertTrue(AdPolicy.isAdAllowed(buy));
    }

    /** The editor's export request (tag 2) of a 1080p project on a 1080p screen. */
    private static ShareActivity openExport() {
        // The screen size is static state read when the export screen starts, so it must be set
        // before the activity is built.
        VideoEditorApplication.screenWidth = 1080;
        VideoEditorApplication.screenHeight = 1920;
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        MediaClip clip = new MediaClip("/v/a.mp4", null);
        clip.mediaType = VideoEditData.VIDEO_TYPE;
        clip.video_w_real = 1920;
        clip.video_h_real = 1080;
        // Duration and end time are equal, so the whole 4 s clip is exported.
        clip.duration = 4000;
        clip.endTime = 4000;
        project.getClipArray().add(clip);
        Intent intent = new Intent()
                .putExtra("serializableImgData", project)
                .putExtra("tag", 2)
                .putExtra("exporttype", "4")
                .putExtra("isClip1080p", true);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void aFreeUserAsking1080pExportGetsTheUnpaidProOfferAndAWatermark() {
        ShareActivity share = openExport();
        // A free user gets one of the two watermarks. Which one does not matter here.
        assertTrue(FxConfig.globalWatermark || FxConfig.themeWatermark);
        Dialog modes = ShadowDialog.getLatestDialog();
        View fullHd = modes.findViewById(R.id.ll_1080HD_mode_pro);
        assertEquals(View.VISIBLE, fullHd.getVisibility());

        fullHd.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        // The 1080p row opens a second dialog, the Pro offer, instead of switching the export
        // size.
        assertNotSame(modes, offer);
        assertNotEquals(1920, FxConfig.exportWidth);
        offer.findViewById(R.id.bt_dialog_ok).performClick();

        Intent store = shadowOf(share).getNextStartedActivity();
        assertNotNull(store);
        // The referrer tells the store this offer came from the 1080p export.
        assertTrue(store.getDataString().contains("referrer=utm_source%3Deditorexport1080p"));
        assertFalse(VideoEditorApplication.isProVersion());
    }

    @Test
    public void aUserMadeProGets1080pExportWithoutWatermark() {
        ConfigChecker.setProVersion(true);
        openExport();
        assertFalse(FxConfig.globalWatermark);
        assertFalse(FxConfig.themeWatermark);
        Dialog modes = ShadowDialog.getLatestDialog();

        modes.findViewById(R.id.ll_1080HD_mode_pro).performClick();
        // A Pro user's 1080p choice sets export width 1920 and preview width 1080, the screen
        // width.
        assertEquals(1920, FxConfig.exportWidth);
        assertEquals(1080, FxConfig.previewWidth);
        // The stored quality is zero-based. 1080p is the third mode, stored as 2, so 2 + 1 = 3.
        assertEquals(3, SettingsUtil.getExportQualityPref(VideoEditorApplication.getInstance(), -1) + 1);
    }

    @Test
    public void theLicenceCheckRefusesEvenAProUser() {
        ConfigChecker.setProVersion(true);
        BuyVipActivity screen = Robolectric.buildActivity(BuyVipActivity.class).setup().get();

        // The licence check fails even with the Pro flag set. It finishes the screen and sends the
        // user to the splash.
        assertFalse(VideoEditorApplication.verifyLicense(screen));
        assertTrue(screen.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
