package com.pribelio.starmagic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.google.gson.Gson;
import com.pribelio.starmagic.config.CategoryVersions;
import com.pribelio.starmagic.download.MusicCategoryListener;
import com.pribelio.starmagic.model.ResourceItem;
import com.pribelio.starmagic.tool.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.VideoEditData;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;
import java.util.List;

/** Lists as their screens fill them: the rows' texts and states, and what a tap on a row does. */
@RunWith(RobolectricTestRunner.class)
public class AdapterListsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(app);

    /**
     * Inflates a fresh row each call (no recycled view), so every assertion sees the adapter's
     * state after the latest change.
     */
    private TextView text(android.widget.Adapter adapter, int position, int id) {
        return (TextView) adapter.getView(position, null, parent).findViewById(id);
    }

    @Test
    public void cameraSizesMarkTheSavedSizeAndATappedSizeIsSaved() {
        DpiAdapter adapter = new DpiAdapter(app, new ArrayList<String>());
        // The first size is expected marked with the select color and every other size plain
        // white.
        adapter.setItems(Arrays.asList("1280\u00d7720", "1920\u00d71080"), 0, 1);
        int marked = app.getResources().getColor(R.color.capture_dpi_select_color);

        assertEquals("1280\u00d7720", text(adapter, 0, R.id.tv_opera).getText().toString());
        assertEquals(marked, text(adapter, 0, R.id.tv_opera).getCurrentTextColor());
        assertEquals(Color.WHITE, text(adapter, 1, R.id.tv_opera).getCurrentTextColor());

        // Saving reads back under the same key, 1, that setItems was given, and the tapped row
        // takes the marked color.
        adapter.applySelection(adapter.getEntry(1), 1);
        assertEquals("1920\u00d71080", SettingsUtil.getVideoDpi(app, 1));
        assertEquals(marked, text(adapter, 1, R.id.tv_opera).getCurrentTextColor());
    }

    @Test
    public void storeHomeShowsCountsAndMarksACategoryWithNewMaterials() {
        // A static, raised here so the theme row shows its marker; nothing resets it afterwards.
        CategoryVersions.themeVersion = 3;
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(
                app.getString(R.string.material_category_theme), app.getString(R.string.toolbox_music)));
        MaterialStoreAdapter adapter = new MaterialStoreAdapter(app, null, names,
                new ArrayList<Integer>(Arrays.asList(R.drawable.ic_load_bg, R.drawable.ic_load_bg)));

        View theme = adapter.getView(0, null, parent);
        View music = adapter.getView(1, null, parent);
        assertEquals(names.get(0), ((TextView) theme.findViewById(R.id.tv_name_material_item)).getText().toString());
        // The music row shows "100" though no count was passed in.
        assertEquals("100", ((TextView) music.findViewById(R.id.tv_count_material_item)).getText().toString());
        assertEquals(View.VISIBLE, theme.findViewById(R.id.master_marker).getVisibility());
        assertEquals(View.GONE, music.findViewById(R.id.master_marker).getVisibility());
    }

    @Test
    public void clipGridKeepsTheAddTileLastAndTheFirstClipCanBeDeleted() {
        MediaClip add = new MediaClip(null, null);
        // The add tile is given first but must end up last: after setClips, position 2 holds it
        // and the photo and video move to 0 and 1.
        add.addMadiaClip = 1;
        MediaClip photo = new MediaClip(null, null);
        photo.path = "/none/a.jpg";
        photo.duration = 2000;
        photo.mediaType = VideoEditData.IMAGE_TYPE;
        MediaClip video = new MediaClip(null, null);
        video.path = "/none/b.mp4";
        video.mediaType = VideoEditData.VIDEO_TYPE;
        video.startTime = 1000;
        // The video runs 1000 to 4000 ms, so its row shows 3000 ms as "00:03"; the photo's own
        // 2000 ms plays no part.
        video.endTime = 4000;
        final List<Integer> picked = new ArrayList<Integer>();
        SortClipAdapter adapter = new SortClipAdapter(app);
        adapter.setClipListener(new SortClipAdapter.SortClipListener() {
            public void onClipMoved(SortClipAdapter a, int start, int end) {
            }

            public void onItemSelected(int item) {
                picked.add(item);
            }

            public void onMoveFinished() {
            }
        });
        adapter.setClips(new ArrayList<MediaClip>(Arrays.asList(add, photo, video)));

        assertEquals(1, adapter.getClip(2).addMadiaClip);
        assertEquals("0", text(adapter, 0, R.id.clip_index).getText().toString());
        assertTrue(text(adapter, 1, R.id.clip_durations).getText().toString().startsWith("00:03"));

        // Only the tap on position 2, the add tile, reaches the listener; the delete on row 0 then
        // reports 0, giving [2, 0].
        adapter.onAddTileClicked(0);
        adapter.onAddTileClicked(2);
        adapter.getView(0, null, parent).findViewById(R.id.clip_del).performClick();
        assertEquals(Arrays.asList(2, 0), picked);
    }

    @Test
    public void soundCategoriesShowTheirTitlesAndMarkANewerVersion() {
        // as the server lists them: title in thumbnail, version in width; the screen puts the
        // version last seen in height
        Gson gson = new Gson();
        ResourceItem seen = gson.fromJson("{\"itemId\":40,\"thumbnail\":\"Funny\",\"width\":3}", ResourceItem.class);
        // Funny was last seen at version 2 and is now listed at 3, so it is marked. Nature has no
        // seen version: it gets no marker and its listed 5 is stored instead.
        seen.setHeight(2);
        ResourceItem unseen = gson.fromJson("{\"itemId\":41,\"thumbnail\":\"Nature\",\"width\":5}", ResourceItem.class);
        MusicCategoryListener store = new MusicCategoryListener(app);
        MusicCategoryAdapter adapter = new MusicCategoryAdapter(app, false, 0, store);
        adapter.setCategories(new ArrayList<ResourceItem>(Arrays.asList(seen, unseen)));

        View funny = adapter.getView(0, null, parent);
        View nature = adapter.getView(1, null, parent);
        assertEquals("Funny", ((TextView) funny.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, funny.findViewById(R.id.marker).getVisibility());
        assertEquals(View.GONE, nature.findViewById(R.id.marker).getVisibility());
        assertEquals(5, store.queryVersion(41));
    }

    @Test
    public void cameraClipDeleteRemovesItsRowAndTellsTheCamera() {
        // Static cache filled first so no clip file is read. 61000 ms is 1 min 1.0 s, shown as
        // "01:01.0".
        CaptureClipAdapter.durationCache.put("/clips/a.mp4", 2000);
        CaptureClipAdapter.durationCache.put("/clips/b.mp4", 61000);
        final List<String> removed = new ArrayList<String>();
        CaptureClipAdapter adapter = new CaptureClipAdapter(app,
                new ArrayList<String>(Arrays.asList("/clips/a.mp4", "/clips/b.mp4")),
                new CaptureClipAdapter.OnClipActionListener() {
                    public void onClipRemoved(int index, String clip) {
                        removed.add(index + " " + clip);
                    }

                    public void onClipsChanged() {
                    }
                });
        assertEquals("01:01.0", text(adapter, 1, R.id.clip_duration).getText().toString());

        // The delete both drops the path from the adapter's own list and reports the index and
        // path it had.
        adapter.getView(0, null, parent).findViewById(R.id.clip_del).performClick();
        assertEquals(Arrays.asList("/clips/b.mp4"), adapter.clips);
        assertEquals(Arrays.asList("0 /clips/a.mp4"), removed);
    }

    @Test
    public void recommendedAppsShowTheirTextsAndFetchTheirIconsOnce() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // Port 0 takes any free port; the URL below reads the real one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every requested path is kept, so a second fetch of the icon would show up twice.
            asked.add(exchange.getRequestURI().getPath());
            byte[] png = new byte[]{(byte) 0x89, 'P', 'N', 'G'};
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/cut.png";
            HashMap<String, String> app1 = new HashMap<String, String>();
            app1.put("imageurl", icon);
            app1.put("title", "Cut");
            GridImageAdapter<String> adapter = new GridImageAdapter<String>(app,
                    new ArrayList<HashMap<String, String>>(Arrays.asList(app1)), R.layout.gridview_dialog_grid_item,
                    new String[]{"imageurl", "title"}, new int[]{R.id.img_icon, R.id.txt_name});

            View row = adapter.getView(0, null, parent);
            assertEquals("Cut", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
            final ImageView image = (ImageView) row.findViewById(R.id.img_icon);
            // Up to 100 × 50 ms = 5 s, idling the main looper each time so the image callback
            // posted there can run.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(image.getDrawable() != null);
            // Binding the same row again must use the loaded icon: the server still saw the path
            // only once.
            adapter.getView(0, null, parent);
            assertEquals(Arrays.asList("/cut.png"), asked);
        } finally {
            // Stops at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
