package com.pribelio.starmagic.materialdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicCategory;
import com.pribelio.starmagic.model.MusicMaterial;

import materialserver.MaterialServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.ConfigServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

/** Materials downloaded by FileDownloaderService, started as the store adapters start it. */
@RunWith(RobolectricTestRunner.class)
public class MaterialDownloadTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MaterialServer server;
    private Application app;
    /** What the app-wide download listener hears: "start <downloaded>", "finish" or "error <message>". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** When set, the download is paused (as the store's pause button does) once this many bytes are in. */
    private volatile int pauseAt;

    @Before
    public void startServer() throws Exception {
        MaterialFolder.create(temp.getRoot());
        server = new MaterialServer(temp.getRoot(), 0);
        System.setProperty("starmagic.server", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        VideoEditorApplication.getInstance().downloadListener = new MaterialDownloadListener() {
            @Override
            public void onDownloadError(Exception error, String message, Object task) {
                events.add("error " + message);
            }

            @Override
            public void onDownloadFinish(Object task) {
                events.add("finish");
            }

            @Override
            public void onDownloadStart(Object task) {
                if (pauseAt > 0 && ((DownloadTask) task).downloadLength >= pauseAt) {
                    pauseAt = 0;
                    VideoEditorApplication.getInstance().getDownloadManager().pauseTask((DownloadTask) task);
                }
                events.add("start " + ((DownloadTask) task).downloadLength);
            }
        };
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("starmagic.server");
    }

    @Test
    public void materialIsDownloadedUnzippedAndRecordedDone() throws Exception {
        startDownload(taskFor(listed(1, 101)));
        assertEquals("finish", next("finish"));

        File folder = new File(StoragePaths.getMaterialDir(), "101material");
        assertEquals("{\"name\":\"Hearts\"}", new String(Files.readAllBytes(new File(folder, "config.json").toPath()), "UTF-8"));
        DownloadTask row = VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(101);
        assertEquals(3, row.state);
        assertEquals(1, row.materialType);
        assertEquals(new File(temp.getRoot(), "1/101-Hearts.zip").length(), row.fileSize);
    }

    @Test
    public void aFailedMaterialAskedForAgainStartsOneDownload() throws Exception {
        MaterialFolder.onWifiWithFreeSpace();
        DownloadTask failed = taskFor(listed(1, 101));
        failed.state = 6;
        VideoEditorApplication.getInstance().getTaskMap().put("101", failed);

        String[] result = DownloadUtils.checkDownloadState(taskFor(listed(1, 101)), app);

        assertEquals("0", result[1]);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndsOnlyWhenTheWholeFileIsIn() throws Exception {
        startDownload(taskFor(listed(1, 103)));
        next("finish");
        try (ZipFile zip = new ZipFile(new File(temp.getRoot(), "1/103-Odd.zip"))) {
            assertEquals(zip.getEntry("odd.bin").getSize(), new File(StoragePaths.getMaterialDir(), "103material/odd.bin").length());
        }
    }

    @Test
    public void interruptedDownloadResumesFromItsSizeFile() throws Exception {
        final DownloadTaskManager manager = VideoEditorApplication.getInstance().getDownloadManager();
        pauseAt = 4096;
        startDownload(taskFor(listed(1, 102)));
        while (pauseAt > 0) {
            next("start");
        }
        Thread.sleep(500);

        File zip = new File(StoragePaths.getMaterialDir(), "102");
        long total = new File(temp.getRoot(), "1/102-Big.zip").length();
        try (DataInputStream size = new DataInputStream(new FileInputStream(zip.getPath() + ".size"))) {
            assertEquals(total, size.readInt());
        }
        long partial = zip.length();
        assertTrue(partial >= 4096 && partial < total);
        assertEquals(1, manager.database.getByMaterialId(102).state);

        events.clear();
        DownloadUtils.addDownloadTask(VideoEditorApplication.getInstance().getTaskMap().get("102"), app);
        startService();
        // The first bytes after the resume land behind those already there (less 10), not at 0.
        String first = next("start");
        assertTrue(first, Long.parseLong(first.substring(6)) > partial - 10);
        next("finish");
        assertArrayEquals(MaterialFolder.bigEntry(),
                Files.readAllBytes(new File(StoragePaths.getMaterialDir(), "102material/big.bin").toPath()));
        assertEquals(3, manager.database.getByMaterialId(102).state);
    }

    @Test
    public void downloadFromAServerThatIsGoneIsReportedFailed() throws Exception {
        DownloadTask task = taskFor(listed(1, 101));
        server.stop();
        startDownload(task);
        assertEquals("error " + app.getString(com.pribelio.starmagic.R.string.download_fail_try_again), next("error"));
        assertFalse(VideoEditorApplication.getInstance().getMaterialStateMap().containsKey("101"));
        assertFalse(new File(StoragePaths.getMaterialDir(), "101material").exists());
    }

    @Test
    public void aServerThatKeepsEndingTheFileShortFailsTheDownloadAfterThreeTries() throws Exception {
        // the size says 100 bytes, but every transfer ends with none
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger transfers = new AtomicInteger();
        cut.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("ContentLengths", "100");
            if (exchange.getRequestHeaders().containsKey("Range")) {
                transfers.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        cut.start();
        try {
            DownloadTask task = taskFor(listed(1, 101));
            task.zipUrl = "http://127.0.0.1:" + cut.getAddress().getPort() + "/zip?materialId=101";
            startDownload(task);
            assertEquals("error " + app.getString(com.pribelio.starmagic.R.string.download_fail_try_again), next("error"));
            Thread.sleep(500);
            assertFalse(events.contains("finish"));
            assertEquals(3, transfers.get());
        } finally {
            cut.stop(0);
        }
    }

    /** The listed item of a type with the given id, from the sticker store's list request. */
    private MusicMaterial listed(int type, int id) throws Exception {
        String json = get(ConfigServer.getMaterialUrl() + "getMaterialList&page=1&item=50&materialType=" + type);
        for (MusicMaterial item : new Gson().fromJson(json, MusicCategory.class).getMusics()) {
            if (item.getStatus() == id) return item;
        }
        throw new AssertionError("not listed: " + id);
    }

    /** The task as MaterialListViewAdapter builds it for a listed item. */
    private DownloadTask taskFor(MusicMaterial item) {
        String url = ConfigServer.getMaterialUrl() + "downMaterialItem&" + "lang=en&osType=1&materialId=" + item.getStatus()
                + "&verCode=0&newVerCode=" + item.getType();
        return new DownloadTask(0, "", url, StoragePaths.getMaterialDir(), item.getStatus() + "", 0, item.getName(),
                item.getGenre(), item.getStatus() + "", item.music_id, item.getDuration(), 0, item.getType(), item.getPrice(),
                item.getArtist(), item.getAlbum(), item.getUrl(), item.getCount(), item.getFileName(), item.getPlayCount(),
                new Gson().toJson(item.getTags()), item.getLikeCount(), 0, 1, null, null, null);
    }

    private void startDownload(DownloadTask task) {
        DownloadUtils.addDownloadTask(task, app);
        startService();
    }

    /** Runs the service the app asked for, as the system would. */
    private void startService() {
        Robolectric.buildService(FileDownloaderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The next listener event of a kind; progress events of other kinds are skipped. */
    private String next(String kind) throws InterruptedException {
        while (true) {
            String event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + kind, event);
            if (event.startsWith(kind)) return event;
            assertFalse(event, event.startsWith("error"));
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
