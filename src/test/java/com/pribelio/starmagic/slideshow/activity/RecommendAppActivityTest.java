package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.starmagic.R;

import materialserver.MaterialServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xvideo.videoeditor.database.ConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The recommended apps from the home screen, listed from the material server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theHomeScreensRecommendedAppsShowTheServersListAndOpenAnApp() throws Exception {
        // The server's address is only known from getUrl, so every address below is built from it.
        MaterialServer server = new MaterialServer(temp.getRoot(), 0);
        File download = temp.newFolder("download");
        // Only the first bytes of a PNG signature. The file just has to be served; the test checks
        // the row text, not the icon.
        Files.write(new File(download, "star-music.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The list the recommend screen loads has a single app. Its apk address is never fetched;
        // it is only handed on in the view intent.
        Files.write(new File(download, "playlist.txt").toPath(), ("{\"applist\":[{\"title\":\"Star Music\","
                + "\"imageurl\":\"" + server.getUrl() + "/download/star-music.png\","
                + "\"apkurl\":\"http://127.0.0.1/star-music.apk\",\"info\":\"A music player\"}]}").getBytes(StandardCharsets.UTF_8));
        // Cleared in the finally block, so later tests do not see this server.
        System.setProperty("starmagic.server", server.getUrl());
        // the app reads this address once, when it starts; this test's server started later
        ConfigServer.SERVER_URL = ConfigServer.getZoneUrl();
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            home.findViewById(R.id.btn_home_recommend).performClick();
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(RecommendAppActivity.class.getName(), open.getComponent().getClassName());
            RecommendAppActivity apps = Robolectric.buildActivity(RecommendAppActivity.class, open).setup().get();
            ListView list = (ListView) apps.findViewById(R.id.recommend_listview);
            // The adapter is set only once the list has downloaded. After 300 rounds (about 6 s
            // slept) the loop gives up, and getAdapter below is then null.
            for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }

            View row = list.getAdapter().getView(0, null, list);
            // The title is shown in the itemSize view.
            assertEquals("Star Music", ((TextView) row.findViewById(R.id.itemSize)).getText().toString());
            assertEquals("A music player", ((TextView) row.findViewById(R.id.item_info)).getText().toString());
            list.performItemClick(row, 0, 0);
            Intent view = shadowOf(apps).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Clicking a row opens the apk address as given, not a store page.
            assertEquals("http://127.0.0.1/star-music.apk", view.getDataString());
        } finally {
            server.stop();
            System.clearProperty("starmagic.server");
        }
    }
}
