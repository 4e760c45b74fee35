package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.sticker.EditGuideFragment;
import com.pribelio.starmagic.sticker.FuncGuideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The welcome guide over the home screen and the editing guide over a new project's picker. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    /**
     * Up to 100 × 50 ms = 5 s of looper time; the last call turns a timeout into a failure.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.call());
    }

    /** Shows the guide's only page and closes the guide with the page's button. */
    private static void closeWithButton(final Activity guide, final int button) throws Exception {
        // The page's views exist only once the guide's pager has built its page.
        waitFor(() -> guide.findViewById(button) != null);
        assertEquals(guide.getString(R.string.guide_new_edit_experience),
                ((TextView) guide.findViewById(R.id.tv_content_first)).getText().toString());
        assertEquals(View.VISIBLE, guide.findViewById(button).getVisibility());
        guide.findViewById(button).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void withPagesTheGuidesShowOverTheHomeScreenAndANewProject() throws Exception {
        // The first commit's page arrays are empty (so no guide shows); give each one page here.
        Field welcomePages = FuncGuideFragment.class.getDeclaredField("pages");
        // FuncGuideFragment's pages field is private, so it is set by reflection;
        // EditGuideFragment's is public.
        welcomePages.setAccessible(true);
        // Any drawable works; only the number of pages matters.
        int[] onePage = {R.drawable.ic_theme_none};
        welcomePages.set(null, onePage);
        EditGuideFragment.pages = onePage;
        // The finally puts back empty arrays, since these statics outlive the test and the other
        // tests run with no guide.
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The home screen starts the welcome guide as it opens.
            Intent welcome = shadowOf(home).getNextStartedActivity();
            assertEquals(FuncGuideActivity.class.getName(), welcome.getComponent().getClassName());
            closeWithButton(Robolectric.buildActivity(FuncGuideActivity.class, welcome).setup().get(), R.id.func_guide_start);

            home.findViewById(R.id.btn_home_new_project).performClick();
            EditorChooseActivityTab picker = Robolectric.buildActivity(EditorChooseActivityTab.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            // The picker starts the editing guide as it opens.
            Intent editing = shadowOf(picker).getNextStartedActivity();
            assertEquals(EditGuideActivity.class.getName(), editing.getComponent().getClassName());
            closeWithButton(Robolectric.buildActivity(EditGuideActivity.class, editing).setup().get(), R.id.bt_close);
        } finally {
            welcomePages.set(null, new int[0]);
            EditGuideFragment.pages = new int[0];
        }
    }
}
