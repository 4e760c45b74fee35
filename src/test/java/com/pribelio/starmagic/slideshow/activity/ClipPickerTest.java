package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.sticker.EditorChooseFragment;
import com.pribelio.starmagic.tool.ImageDetailInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The clip picker, opened from the home screen and by the editor. */
@RunWith(RobolectricTestRunner.class)
public class ClipPickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's media store as the picker reads it: the files put in it, images and videos. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * These lists are static because Robolectric creates the provider itself. They are cleared
         * before each test.
         */
        static final List<File> images = new ArrayList<File>();
        static final List<File> videos = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows hold only the columns that were asked for, in the order asked.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Queries whose path has "/video/" get the videos. Every other query gets the images.
            for (File file : uri.getPath().contains("/video/") ? videos : images) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Dates are in seconds, from lastModified() / 1000. Every video lasts 4000 ms,
                    // and any other column is 640.
                    row[i] = column.equals(MediaStore.MediaColumns.DATA) ? file.getPath()
                            : column.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName()
                            : column.equals(MediaStore.MediaColumns.DATE_MODIFIED) ? file.lastModified() / 1000
                            : column.equals(MediaStore.Video.VideoColumns.DURATION) ? 4000 : 640;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void registerMediaStore() {
        // The static album cache is cleared, so each test reads the store afresh. albums() waits
        // for it to be filled again.
        MainActivity.imageVideoItems = null;
        MediaStoreProvider.images.clear();
        MediaStoreProvider.videos.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering under the media store's authority sends the picker's resolver queries to
        // this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    private File image(String name) throws Exception {
        // Each image goes in a new folder, so each one forms an album of its own.
        File file = new File(folder.newFolder(), name);
        // This writes a real 640x480 PNG, so decoding the image works.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private File video(String name) throws Exception {
        // The video file stays empty. Its length and size come from metadata registered for its
        // path.
        File file = folder.newFile(name);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return file;
    }

    /**
     * Each round advances the main looper by 50 ms and sleeps 20 ms for background threads. After
     * 200 rounds the final assertion fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The text of the app's toast (a custom view) shown last. */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content)).getText().toString();
    }

    private static String count(Activity picker) {
        return ((TextView) picker.findViewById(R.id.tv_choose_count)).getText().toString();
    }

    /** The album list of the picker's first tab, once it is read (its footer after the albums). */
    private static ListView albums(EditorChooseActivityTab picker, int count) throws Exception {
        // The picker's fragments are attached after setup, so they are polled for.
        waitFor(() -> !picker.getSupportFragmentManager().getFragments().isEmpty());
        Fragment first = null;
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            // Only the first EditorChooseFragment is used, since the first tab holds the album
            // list.
            if (f instanceof EditorChooseFragment && first == null) {
                first = f;
            }
        }
        // If no EditorChooseFragment is attached, first is still null here and the test ends with
        // an exception.
        final ListView list = (ListView) first.getView().findViewById(R.id.editor_list);
        // The adapter holds one row per album plus the footer, so its count is count + 1.
        waitFor(() -> MainActivity.imageVideoItems != null && list.getAdapter().getCount() == count + 1);
        return list;
    }

    /** Taps a file in the album grid, found through the grid's own adapter (headers come between). */
    private static void tapFile(EditorChooseActivityTab picker, File file) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) picker.findViewById(R.id.gv_choose_album);
        Adapter cells = grid.getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            Object item = cells.getItem(i);
            // Header cells hold no ImageDetailInfo, so files are matched by path alone.
            if (item instanceof ImageDetailInfo && file.getPath().equals(((ImageDetailInfo) item).path)) {
                // The position is the adapter's own, which counts the headers.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // A file missing from the grid fails the test.
        throw new AssertionError("not shown: " + file);
    }

    @Test
    public void twoPhotosAndAVideoPickedOnTheHomeScreensNewProjectOpenTheEditorWithThreeClips() throws Exception {
        File first = image("beach.png");
        File second = image("hill.png");
        File movie = video("surf.mp4");
        MediaStoreProvider.images.add(first);
        MediaStoreProvider.images.add(second);
        MediaStoreProvider.videos.add(movie);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_new_project).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(EditorChooseActivityTab.class.getName(), open.getComponent().getClassName());

        EditorChooseActivityTab picker = Robolectric.buildActivity(EditorChooseActivityTab.class, open).setup().get();
        ListView list = albums(picker, 3);
        // One album per folder (each photo is in a folder of its own): open the album of each file
        // in turn, tap the file, and go back to the albums.
        for (File file : new File[]{first, second, movie}) {
            for (int album = 0; album < MainActivity.imageVideoItems.size(); album++) {
                // Each album holds a single file, so the album whose first file is this one is the
                // album to open.
                if (MainActivity.imageVideoItems.get(album).files.get(0).path.equals(file.getPath())) {
                    list.performItemClick(null, album, album);
                }
            }
            tapFile(picker, file);
            // Pressing back from the grid returns to the album list for the next file.
            picker.onBackPressed();
        }
        // Three taps across three albums make one selection of three.
        assertEquals(picker.getString(R.string.choose_clip_count, 3), count(picker));

        picker.findViewById(R.id.bt_choose_next).performClick();
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        MediaDatabase project = (MediaDatabase) editor.getSerializableExtra("serializableImgData");
        assertEquals(3, project.getClipArray().size());
        assertEquals(VideoEditData.IMAGE_TYPE, project.getClip(0).mediaType);
        assertEquals(VideoEditData.IMAGE_TYPE, project.getClip(1).mediaType);
        // Clips keep the order in which they were tapped.
        assertEquals(VideoEditData.VIDEO_TYPE, project.getClip(2).mediaType);
        assertEquals(movie.getPath(), project.getClip(2).path);
        assertEquals("image/video", editor.getStringExtra("load_type"));
        assertTrue(editor.getBooleanExtra("is_from_editor_choose", false));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void clipsPickedInAnotherAppGoBackToTheEditorThatAskedForThem() throws Exception {
        File photo = image("cat.png");
        File notes = folder.newFile("notes.txt");
        // A project built here stands in for the editor's own.
        MediaDatabase project = new MediaDatabase("", "");
        // The project starts with one clip, so the count starts at 1.
        project.addClip(image("dog.png").getPath(), "image/video", true);
        Intent open = new Intent().putExtra("type", "output").putExtra("load_type", "image/video")
                .putExtra("bottom_show", "true").putExtra("serializableImgData", project);
        EditorChooseActivityTab picker = Robolectric.buildActivity(EditorChooseActivityTab.class, open).setup().get();
        // The static flag is set by the extras that the editor sends.
        assertTrue(EditorChooseActivityTab.fromEditor);
        // The store is empty, so the list holds only its footer.
        ListView list = albums(picker, 0);

        // The list's footer asks another app for a file (request 1001).
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.ln_choose_manual_search).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
        assertEquals(1001, ask.requestCode);
        // A started-for-result activity is also recorded as started. It is drained here, so the
        // check after "next" sees only later starts.
        shadowOf(picker).getNextStartedActivity();
        // A file that is no photo or video is refused; the photo joins the project.
        shadowOf(picker).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(picker.getString(R.string.choose_clip_refused), toastText());
        assertEquals(picker.getString(R.string.choose_clip_count, 1), count(picker));
        shadowOf(picker).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(picker.getString(R.string.choose_clip_count, 2), count(picker));

        picker.findViewById(R.id.bt_choose_next).performClick();
        // When opened by the editor, "next" starts nothing. The clips go back as a result instead.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent back = shadowOf(picker).getResultIntent();
        assertTrue(back.getBooleanExtra("isEditorToChooseToEditor", false));
        MediaDatabase returned = (MediaDatabase) back.getSerializableExtra("serializableImgData");
        assertEquals(2, returned.getClipArray().size());
        // The picked photo follows the clip that the project already had.
        assertEquals(photo.getPath(), returned.getClip(1).path);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void nextWithoutAClipStaysOnThePicker() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_new_project).performClick();
        EditorChooseActivityTab picker = Robolectric.buildActivity(EditorChooseActivityTab.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The static flag is false again once the picker is opened from the home screen.
        assertFalse(EditorChooseActivityTab.fromEditor);
        picker.findViewById(R.id.bt_choose_next).performClick();
        // With no clip picked, "next" only shows a toast.
        assertEquals(picker.getString(R.string.choose_clip_none), toastText());
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertFalse(picker.isFinishing());
    }
}
