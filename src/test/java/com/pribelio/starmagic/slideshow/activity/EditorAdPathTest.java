package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.ads.AdConstants;
import com.pribelio.starmagic.ads.InterstitialAdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/** The ads of the editor and the home screen with the ads stand-in, where every load fails. */
@RunWith(RobolectricTestRunner.class)
public class EditorAdPathTest {

    @Test
    public void theEditorsAdsFailToLoadAndTheEditorGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These paths are never created. The editor must start even so.
        MediaDatabase project = new MediaDatabase("/out", "/tmp");
        MediaClip clip = new MediaClip("/p/a.jpg", null);
        clip.mediaType = VideoEditData.IMAGE_TYPE;
        clip.duration = 3000;
        project.getClipArray().add(clip);
        Intent intent = new Intent()
                .putExtra("serializableImgData", project)
                .putExtra("load_type", "image")
                .putExtra("isone_clip", "true");
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // Runs the ad loads that were posted during setup.
        shadowOf(Looper.getMainLooper()).idle();

        // the banner: one AdView on the first (high) unit; a failure other than no-fill keeps it
        LinearLayout banner = (LinearLayout) editor.findViewById(R.id.ly_banner);
        assertEquals(1, banner.getChildCount());
        AdView adView = (AdView) banner.getChildAt(0);
        assertEquals(AdConstants.highBannerAdUnitId, adView.getAdUnitId());
        // An AdView with no children has shown no ad.
        assertEquals(0, adView.getChildCount());

        // the interstitial the editor prepares on resume: a load fails, nothing is shown
        InterstitialAdHelper.getInstance(editor).loadAds(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(InterstitialAdHelper.isAdLoaded());
        assertNull(ShadowDialog.getLatestDialog());
        // A failed interstitial must neither show a dialog nor close the editor.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void theHomeScreensInterstitialFailsToLoadAndNothingShows() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADMOB")) {
            // "|=" makes the check pass if any line logged under the tag matches.
            failed |= item.msg.equals("Admob onAdFailedToLoad:2");
        }
        assertTrue(failed);
        // No interstitial is loaded, and no dialog has been opened in its place.
        assertFalse(InterstitialAdHelper.isAdLoaded());
        assertNull(ShadowDialog.getLatestDialog());
        // not shown, so the home screen loads it again when it comes back
        assertTrue(MainActivity.needLoadInterstitialAd);
    }
}
