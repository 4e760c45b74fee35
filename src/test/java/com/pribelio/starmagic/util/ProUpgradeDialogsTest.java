package com.pribelio.starmagic.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.freevideomaker.config.ConfigChecker;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeDialogsTest {

    /**
     * The pro flag is static and outlives a test, so every test ends as a free user again.
     */
    @After
    public void free() {
        ConfigChecker.setProVersion(false);
    }

    @Test
    public void buyingProFromAMaterialIsAnsweredUnpaidAndTheUserStaysFree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog dialog = ProUpgradeDialogs.showBuyProDialog(activity, 7);
        assertTrue(dialog.isShowing());
        // Confirming the purchase dialog closes it but grants nothing: ads stay allowed and the
        // watermark stays.
        dialog.findViewById(R.id.bt_dialog_ok).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(AdPolicy.isAdAllowed(activity));
        assertFalse(AdUtils.isWatermarkRemoved(activity));
        assertFalse(AdUtils.isAdFree(activity));
    }

    @Test
    public void aUserMadeProHasNoAdsAndNoWatermark() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the pro flag by itself is enough to turn off ads and the watermark.
        ConfigChecker.setProVersion(true);

        assertFalse(AdPolicy.isAdAllowed(activity));
        assertTrue(AdUtils.isWatermarkRemoved(activity));
        assertTrue(AdUtils.isAdFree(activity));
    }
}
