package com.pribelio.starmagic.network;

import static org.junit.Assert.assertEquals;

import com.freevideomaker.http.request.RequestManager;
import com.google.gson.Gson;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.bean.MediaInfo;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.materialdownload.MaterialFolder;
import com.pribelio.starmagic.model.FilterGroup;
import com.pribelio.starmagic.model.GiphyItem;
import com.pribelio.starmagic.model.GiphyResult;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.model.OverlayGroup;
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.model.TransitionGroup;
import com.pribelio.starmagic.util.UrlEncoder;

import materialserver.MaterialServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Material lists of each type fetched from the material server replacement and parsed as the app does. */
@RunWith(RobolectricTestRunner.class)
public class MaterialListTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MaterialServer server;

    /**
     * Port 0 lets the server take any free port. The property points the app's server address at
     * it, so every request below reaches this local server.
     */
    @Before
    public void startServer() throws Exception {
        // The material files are laid out in the temporary folder before the server starts serving
        // it.
        MaterialFolder.create(temp.getRoot());
        server = new MaterialServer(temp.getRoot(), 0);
        System.setProperty("starmagic.server", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests do not send requests to a stopped server.
        System.clearProperty("starmagic.server");
    }

    @Test
    public void materialListOfEachTypeIsFetchedAndParsed() throws Exception {
        // The sticker store's GET (MaterialStickerFragment), for the types it can list: {type, ids...}.
        int[][] expected = {{1, 101, 102, 103}, {4, 401}, {7, 701}, {10, 1001}};
        // Each row holds the material type, then the ids expected, in order.
        for (int[] type : expected) {
            // versionName is URL-encoded twice, as the app sends it.
            String json = get(ConfigServer.getMaterialUrl() + "getMaterialList"
                    + "&pkgname=" + VideoEditorApplication.packageName + "&page=1&item=50&lang=en&osType=1"
                    + "&materialType=" + type[0] + "&versionCode=1&versionName=" + UrlEncoder.doubleUrlEncode("1.0 beta")
                    + "&screenResolution=720*1280");
            assertEquals(1, new JSONObject(json).getInt("ret"));
            // The list parses into MusicCategory. Each item's status carries the material id, and
            // its duration carries the material type.
            MusicCategory list = new Gson().fromJson(json, MusicCategory.class);
            assertEquals(type.length - 1, list.getMusics().size());
            for (int i = 1; i < type.length; i++) {
                assertEquals(type[i], list.getMusics().get(i - 1).getStatus());
                assertEquals(type[0], list.getMusics().get(i - 1).getDuration());
            }
            // Each row lists one item more than its count of ids, so entry i - 1 in the list
            // matches type[i].
            if (type[0] == 1) {
                // The store puts the list's title before each icon path: that is the icon's address.
                assertEquals("Hearts", list.getMusics().get(0).getName());
                assertEquals(4, get(list.getTitle() + list.getMusics().get(0).getGenre()).length());
            }
        }

        // The theme (5) and text style (8) stores post a MediaInfo through RequestManager.
        for (String[] store : new String[][]{{"/themeClient/getThemes.htm", "5", "501"}, {"/subtitleClient/getSubtitles.htm", "8", "801"}}) {
            // The reply arrives on another thread, and the queue hands it back to the test thread.
            final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
            MediaInfo info = new MediaInfo();
            info.setPosition(0);
            info.setActionPath(store[0]);
            // The cover URL field carries the material type, 5 or 8.
            info.setCoverUrl(store[1]);
            RequestManager.getInstance().sendRequest(info, RuntimeEnvironment.getApplication(),
                    (path, actionId, msg) -> replies.add(new String[]{path, "" + actionId, msg}));
            // poll gives null after 20 s, so a missing reply fails on the next line instead of
            // hanging.
            String[] reply = replies.poll(20, TimeUnit.SECONDS);
            // The callback gets back the action path and 1 as its action id.
            assertEquals(store[0] + " 1", reply[0] + " " + reply[1]);
            // After a one-item page, the next page starts at 1.
            assertEquals(1, new JSONObject(reply[2]).getInt("nextStartId"));
            MusicMaterial item = new Gson().fromJson(reply[2], MusicCategory.class).getMusics().get(0);
            assertEquals(Integer.parseInt(store[2]), item.getStatus());
            assertEquals(Integer.parseInt(store[1]), item.getDuration());
        }
    }

    @Test
    public void categoryListsComeBackFromTheEncryptedPost() throws Exception {
        // Each category list is a POST of the body JSON to its action path. startId picks the
        // page.
        String fx = ApiClient.request("/fxClient/getFxTypeList.htm?", body("/fxClient/getFxTypeList.htm?", 0));
        assertEquals(1, new JSONObject(fx).getInt("retCode"));
        List<ResourceItem> fxItems = new Gson().fromJson(fx, FilterGroup.class).getItems();
        assertEquals(1, fxItems.size());
        assertEquals(1000, fxItems.get(0).getItemId());
        // The thumbnail field carries the effect's name.
        assertEquals("Glow", fxItems.get(0).getThumbnail());
        assertEquals(1, fxItems.get(0).getWidth());

        String music = ApiClient.request("/musicClient/getMusicTypeList.htm?", body("/musicClient/getMusicTypeList.htm?", 0));
        List<ResourceItem> musicItems = new Gson().fromJson(music, TransitionGroup.class).getItems();
        assertEquals(2, musicItems.size());
        assertEquals(0, musicItems.get(1).getWidth());
        assertEquals(2, new JSONObject(music).getInt("nextStartId"));
        // Paging goes on from nextStartId.
        String rest = ApiClient.request("/musicClient/getMusicTypeList.htm?", body("/musicClient/getMusicTypeList.htm?", 1));
        assertEquals(71, new Gson().fromJson(rest, TransitionGroup.class).getItems().get(0).getItemId());

        String sound = ApiClient.request("/soundClient/getSoundTypeList.htm?", body("/soundClient/getSoundTypeList.htm?", 0));
        assertEquals(40, new Gson().fromJson(sound, OverlayGroup.class).getItems().get(0).getItemId());
    }

    @Test
    public void gifSearchAnswersFromFileNames() throws Exception {
        GiphyResult found = fetch("http://api.giphy.com/v1/stickers/search?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=0&q=happy");
        List<String> titles = new ArrayList<>();
        for (GiphyItem item : found.getData()) {
            titles.add(item.getTitle());
        }
        // Results come in no fixed order, so they are sorted before comparing.
        titles.sort(null);
        assertEquals("[happy-cat, happy-dog]", titles.toString());
        GiphyItem item = found.getData().get(0);
        // The original URL serves "GIF89a" followed by the item's title.
        assertEquals("GIF89a" + item.getTitle(), get(item.getMedia().getUrls().getOriginal()));

        // Trending holds 3 items, so offset 2 leaves only 1.
        assertEquals(3, fetch("http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=0").getData().size());
        assertEquals(1, fetch("http://api.giphy.com/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&limit=25&offset=2").getData().size());
    }

    /**
     * Turns the callback into a return value. onFailed becomes an AssertionError that is thrown on
     * the test thread, so the failure shows the message.
     */
    private GiphyResult fetch(String url) throws InterruptedException {
        final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        ApiClient.fetch(url, new AudioRepository.DataCallback() {
            @Override
            public void onSuccess(Object result) {
                replies.add(result);
            }

            @Override
            public void onFailed(String message) {
                replies.add(new AssertionError(message));
            }
        });
        Object reply = replies.poll(20, TimeUnit.SECONDS);
        if (reply instanceof AssertionError) throw (AssertionError) reply;
        // The result's toString is the response JSON.
        return new Gson().fromJson(reply.toString(), GiphyResult.class);
    }

    /**
     * The JSON body of a category request. actionId repeats the action path.
     */
    private static String body(String actionId, int startId) throws Exception {
        JSONObject data = new JSONObject();
        data.put("startId", startId);
        data.put("lang", "en");
        data.put("versionCode", 1);
        data.put("versionName", "1.0");
        data.put("actionId", actionId);
        data.put("osType", 1);
        data.put("pkgName", VideoEditorApplication.packageName);
        return data.toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails before the body is read.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
