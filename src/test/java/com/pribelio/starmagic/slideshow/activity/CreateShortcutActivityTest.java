package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pribelio.starmagic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateShortcutActivityTest {

    @Test
    public void theLaunchersShortcutRequestGetsAShortcutToTheSplashScreen() {
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(request, 0);
        // Exactly one activity in the manifest may answer the launcher's create-shortcut request,
        // and it must be this one.
        assertEquals(1, found.size());
        assertEquals(CreateShortcutActivity.class.getName(), found.get(0).activityInfo.name);

        CreateShortcutActivity activity = Robolectric.buildActivity(CreateShortcutActivity.class, request).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(activity.getString(R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The extra defaults to true here, so the test passes only if the activity sets
        // "duplicate" to false itself.
        assertFalse(result.getBooleanExtra("duplicate", true));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(activity.getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the splash screen as a launcher start would, with ACTION_MAIN and
        // CATEGORY_LAUNCHER.
        assertEquals(SplashActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        assertTrue(shortcut.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void anyOtherLaunchIsCancelled() {
        // Started without ACTION_CREATE_SHORTCUT, the activity must still finish at once and
        // report RESULT_CANCELED.
        CreateShortcutActivity activity = Robolectric.buildActivity(CreateShortcutActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
