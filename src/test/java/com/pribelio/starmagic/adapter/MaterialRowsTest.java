package com.pribelio.starmagic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.freevideomaker.http.request.RequestManager;
import com.google.gson.Gson;
import com.pribelio.starmagic.bean.MediaInfo;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.download.LocalMaterialStore;
import com.pribelio.starmagic.download.MaterialRecordStore;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.FileDownloaderService;
import com.pribelio.starmagic.materialdownload.MaterialFolder;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.xinmei365.fontsdk.FontCenter;
import com.xinmei365.fontsdk.bean.Font;

import materialserver.MaterialServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Store and "my materials" rows: removing one, downloading one from the server, fonts. */
@RunWith(RobolectricTestRunner.class)
public class MaterialRowsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * An activity rather than the application, since the rows open confirmation dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);

    /**
     * Status carries the material id, as list items do when the download test matches them;
     * duration carries the type, 7 and 4 below.
     */
    private static MusicMaterial material(int id, int type, String name) {
        MusicMaterial m = new MusicMaterial();
        m.setStatus(id);
        m.setDuration(type);
        m.setName(name);
        return m;
    }

    /**
     * Polls up to 100 × 50 ms = 5 s, idling the main looper between tries, then asserts once more
     * so a timeout fails here.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void removeConfirmedOnARowRemovesThatRowAndItsRecord() throws Exception {
        // A stored record for material 11, type 7, matching the first row, so removing that row
        // has a record to delete.
        DownloadTask record = new DownloadTask();
        record.materialID = "11";
        record.materialType = 7;
        record.state = 3;
        VideoEditorApplication.getInstance().getDownloadManager().database.save(record);
        final List<Object> events = new ArrayList<Object>();
        // Collects what is sent on channel 2; after the removal exactly one message, with data 0,
        // must have come.
        MessageBus.getInstance().addListener(2, new MessageListener() {
            public void onMessage(MessageEnvelope envelope) {
                events.add(envelope.getData());
            }
        });
        final List<MusicMaterial> rows = new ArrayList<MusicMaterial>(Arrays.asList(
                material(11, 7, "Beat"), material(12, 4, "Boing"), material(13, 4, "Pop")));
        MusicSettingAdapter adapter = new MusicSettingAdapter(activity, rows);
        View first = adapter.getView(0, null, parent);
        adapter.getView(2, null, parent);

        first.findViewById(R.id.btn_remove_emoji_setting_item).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.material_store_music_remove_confirm),
                ((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString());
        // The row goes at once; the record deletion and the message may come later, hence the
        // waits.
        confirm.findViewById(R.id.bt_dialog_ok).performClick();

        assertEquals(2, adapter.getCount());
        assertEquals("Boing", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.tv_material_name)).getText().toString());
        waitFor(() -> VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(11) == null);
        waitFor(() -> events.equals(Arrays.<Object>asList(0)));
    }

    @Test
    public void aSoundShownAsDownloadingWithoutATaskPausesOnATap() {
        // With the map at 1 for "61" and no download task for it, a tap must move the map to 5 and
        // show the state icon.
        VideoEditorApplication.getInstance().getMaterialStateMap().put("61", 1);
        MaterialAudioAdapter adapter = new MaterialAudioAdapter(activity, false, 0, new LocalMaterialStore(activity), null);
        adapter.appendList(new ArrayList<MusicMaterial>(Arrays.asList(material(61, 4, "Rain"))), true);
        View row = adapter.getView(0, null, parent);

        row.findViewById(R.id.btn_download_material_item).performClick();
        assertEquals(Integer.valueOf(5), VideoEditorApplication.getInstance().getMaterialStateMap().get("61"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_download_state_material_item).getVisibility());
    }

    @Test
    public void textStyleDownloadedFromItsRowComesFromTheMaterialServer() throws Exception {
        // The served files, the app pointed at that server, and a device on Wi-Fi with free space,
        // which the download checks.
        MaterialFolder.create(temp.getRoot());
        MaterialServer server = new MaterialServer(temp.getRoot(), 0);
        System.setProperty("starmagic.server", server.getUrl());
        MaterialFolder.onWifiWithFreeSpace();
        try {
            // the text style store's list, as its screen asks for it
            final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
            MediaInfo info = new MediaInfo();
            info.setPosition(0);
            info.setActionPath("/subtitleClient/getSubtitles.htm");
            info.setCoverUrl("8");
            // The reply arrives on a callback; the test blocks up to 20 s for it.
            RequestManager.getInstance().sendRequest(info, activity, (path, actionId, msg) -> replies.add(msg));
            ArrayList<MusicMaterial> styles = new Gson().fromJson(replies.poll(20, TimeUnit.SECONDS), MusicCategory.class).getMusics();
            MaterialTextStyleListViewAdapter adapter = new MaterialTextStyleListViewAdapter(null, activity, null,
                    false, 0, new MaterialRecordStore(activity));
            adapter.addMaterials(styles, true);
            View row = adapter.getView(0, null, parent);
            assertEquals("Neon", ((TextView) row.findViewById(R.id.tv_name_material_item)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_download_state_material_item).getVisibility());

            row.findViewById(R.id.btn_download_material_item).performClick();
            // The tap only asks for the download service; the test then starts it itself, as the
            // system would.
            waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
            Robolectric.buildService(FileDownloaderService.class,
                    shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            // Done when the zip is unpacked into "801material" and the record holds state 3, as in
            // the finished-download test.
            final File folder = new File(StoragePaths.getMaterialDir(), "801material");
            waitFor(() -> new File(folder, "config.json").isFile()
                    && VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(801).state == 3);
            assertEquals("{}", new String(Files.readAllBytes(new File(folder, "config.json").toPath()), "UTF-8"));
        } finally {
            server.stop();
            System.clearProperty("starmagic.server");
        }
    }

    @Test
    public void fontsAreDownloadedFromTheFontFolderAndRemovedFromTheManager() throws Exception {
        File source = temp.newFolder("offered");
        File local = temp.newFolder("fonts");
        // The font library reads its offered and local folders from these properties; one
        // 20000-byte font is offered.
        System.setProperty("fontsdk.source", source.getPath());
        System.setProperty("fontsdk.local", local.getPath());
        Files.write(new File(source, "Brush.ttf").toPath(), new byte[20000]);
        ArrayList<MusicMaterial> rows = new ArrayList<MusicMaterial>();
        for (Font font : FontCenter.getInstance().getFonts()) {
            MusicMaterial m = new MusicMaterial();
            m.setFont(font);
            rows.add(m);
        }
        FontListAdapter list = new FontListAdapter(activity, 0);
        list.addFontsAndRefresh(rows, true);
        View row = list.getView(0, null, parent);
        assertEquals("Brush", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_download_material_item).getVisibility());

        row.findViewById(R.id.btn_download_material_item).performClick();
        // The whole 20000 bytes must be copied before the row hides its download button.
        waitFor(() -> new File(local, "Brush.ttf").length() == 20000);
        waitFor(() -> row.findViewById(R.id.btn_download_material_item).getVisibility() == View.GONE);

        final List<Font> found = new ArrayList<Font>();
        // The manager list is built from what the scan reported; removal must empty it and delete
        // the local file.
        FontCenter.getInstance().scanFonts(new com.xinmei365.fontsdk.callback.FontScanCallBack() {
            public void onSuccess(List<Font> fonts) {
                found.addAll(fonts);
            }

            public void onFailure(String message) {
            }
        });
        FontSettingAdapter manager = new FontSettingAdapter(activity);
        manager.addFonts(found);
        manager.getView(0, null, parent).findViewById(R.id.btn_remove_emoji_setting_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals(0, manager.getCount());
        assertTrue(!new File(local, "Brush.ttf").exists());
    }

}
