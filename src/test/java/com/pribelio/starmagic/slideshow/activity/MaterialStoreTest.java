/*
 * Robolectric tests of the material store, run against a MaterialServer that serves a temporary
 * folder. Each test reaches the store from the home screen, the audio picker or the effects
 * screen. It opens category screens and their pages, runs downloads through FileDownloaderService,
 * then checks what appears on the "my materials" page or comes back to the screen that opened the
 * store. The helpers chain as store, open or opening, list, page and count, openCategoryList,
 * download, and returnResult. waitFor polls the main looper because loading happens off the main
 * thread. The server URL reaches the app through the starmagic.server system property, which is
 * set before each test and cleared after it along with the pro flag.
 */
package com.pribelio.starmagic.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.freevideomaker.config.ConfigChecker;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.MaterialGiphySettingAdapter;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.FileDownloaderService;
import com.pribelio.starmagic.materialdownload.MaterialFolder;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.GiphyItem;
import com.pribelio.starmagic.util.superlistviewandgridview.SuperListview;

import materialserver.MaterialServer;

import org.xvideo.videoeditor.database.MediaDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The material store from the home screen, on the material server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MaterialStoreTest {
    /**
     * A fresh folder for each test, holding the server's materials. Tests that add or copy files
     * in it change only their own run.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MaterialServer server;

    @Before
    public void startServer() throws Exception {
        // The folder is filled before the server starts. The row counts and material ids the tests
        // assert depend on what MaterialFolder.create puts there.
        MaterialFolder.create(temp.getRoot());
        server = new MaterialServer(temp.getRoot(), 0);
        // Set before any activity is built, so every screen in the test reads this server's URL.
        System.setProperty("starmagic.server", server.getUrl());
        MaterialFolder.onWifiWithFreeSpace();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("starmagic.server");
        // One test turns the pro flag on. Resetting this static setting keeps it from carrying
        // into later tests.
        ConfigChecker.setProVersion(false);
    }

    /**
     * Polls up to 300 rounds. Each round advances the main looper by 50 ms of virtual time and
     * sleeps 20 ms of real time, so that both posted UI work and background threads can progress.
     * The final assertion makes a condition that never holds fail the test instead of passing
     * silently.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The store's categories, opened from the home screen. */
    private static MaterialActivity store() {
        // Robolectric only records the intent the button would start. The test builds the next
        // activity from that recorded intent, and the other helpers follow the same pattern.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_home_material_store).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MaterialActivity.class, open).setup().get();
    }

    /** Taps the store's row of a category and opens the category screen it asks for. */
    private static MaterialCategoryActivity open(MaterialActivity store, int row) {
        return opening(store, row).get();
    }

    /**
     * Returns the controller rather than the activity, so a caller can drive lifecycle steps such
     * as recreate.
     */
    private static ActivityController<MaterialCategoryActivity> opening(MaterialActivity store, int row) {
        ListView categories = (ListView) store.findViewById(R.id.lv_material_store);
        categories.performItemClick(null, row, row);
        Intent open = shadowOf(store).getNextStartedActivity();
        assertEquals(MaterialCategoryActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MaterialCategoryActivity.class, open).setup();
    }

    /** The list of a page of a category screen (0 the store, 1 my materials). */
    private static AbsListView list(MaterialCategoryActivity category, int page) throws Exception {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The helper
        // waits until that page's fragment is attached before looking inside it.
        final String tag = "android:switcher:" + R.id.material_category_viewpager + ":" + page;
        waitFor(() -> category.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment fragment = category.getSupportFragmentManager().findFragmentByTag(tag);
        List<View> found = new ArrayList<View>();
        // Takes the first list-like view found depth-first. A SuperListview is unwrapped to its
        // inner list so callers always get an AbsListView.
        collect(fragment.getView(), found);
        View list = found.get(0);
        return list instanceof SuperListview ? ((SuperListview) list).getList() : (ListView) list;
    }

    private static ListAdapter page(MaterialCategoryActivity category, int page) throws Exception {
        return list(category, page).getAdapter();
    }

    /** Taps a category on a page of a category screen; returns the list of its materials, loaded. */
    private static MaterialListActivity openCategoryList(MaterialCategoryActivity category, int page, int row) throws Exception {
        // Waits until the page has more than `row` rows, so the tap lands on a loaded row. It then
        // waits until the material grid has a first row before returning.
        waitFor(() -> count(category, page) > row);
        list(category, page).performItemClick(null, row, row);
        Intent open = shadowOf(category).getNextStartedActivity();
        assertEquals(MaterialListActivity.class.getName(), open.getComponent().getClassName());
        MaterialListActivity materials = Robolectric.buildActivity(MaterialListActivity.class, open).setup().get();
        waitFor(() -> firstRow(materials) != null);
        return materials;
    }

    private static View firstRow(MaterialListActivity materials) {
        GridView grid = (GridView) materials.findViewById(R.id.gv_material_list);
        // A null return means the grid has not loaded yet, which keeps waitFor polling.
        return grid.getAdapter().getCount() == 0 ? null : grid.getAdapter().getView(0, null, grid);
    }

    /** Taps the view and runs the download it starts to its end. */
    private static void download(Activity screen, View tap, int materialId) throws Exception {
        // getNextStartedService removes one recorded service each time it is called, so this empty
        // loop drains the services started before the tap. The service peeked afterwards is then
        // the one the tap started.
        while (shadowOf(screen.getApplication()).getNextStartedService() != null) {
            // the services started before the tap
        }
        tap.performClick();
        waitFor(() -> shadowOf(screen.getApplication()).peekNextStartedService() != null);
        // Robolectric records service starts without running them. The test builds
        // FileDownloaderService from the recorded intent and delivers a single start command with
        // flags 0 and startId 1.
        Robolectric.buildService(FileDownloaderService.class,
                shadowOf(screen.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the download manager's database holds a record for the material id and that
        // record's state is 3.
        waitFor(() -> VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(materialId) != null
                && VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(materialId).state == 3);
    }

    /** A screen's result handed back to the screen that opened it. */
    private static void returnResult(Activity from, Activity to) {
        // Requires the screen to have finished. Its result code and intent are then delivered to
        // the opener as the result of the intent that started it.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Stops descending once a list is found, so views nested inside a list are never collected.
     * Only ViewGroups are searched further.
     */
    private static void collect(View view, List<View> found) {
        if (view instanceof SuperListview || view instanceof ListView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * A page whose list has no adapter yet counts as 0 rows, so waitFor can keep polling instead
     * of throwing.
     */
    private static int count(MaterialCategoryActivity category, int page) throws Exception {
        ListAdapter adapter = page(category, page);
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Opens each of the store's rows in turn as its own category screen. It checks that the
     * screen's title matches the tapped row and that page 0 shows the number of categories the
     * server folder holds for that kind.
     */
    @Test
    public void theStoreListsEachKindOfMaterialFromTheServer() throws Exception {
        MaterialActivity store = store();
        ListView categories = (ListView) store.findViewById(R.id.lv_material_store);
        assertEquals(7, categories.getAdapter().getCount());
        // rows: themes, music, effects, text styles, stickers, GIFs, sound effects; the server's
        // folder has 1 theme, 2 music categories, 1 effect category, 1 text style, 3 stickers,
        // 3 GIFs and 1 sound category
        int[] expected = {1, 2, 1, 1, 3, 3, 1};
        for (int row = 0; row < expected.length; row++) {
            final MaterialCategoryActivity category = open(store, row);
            assertEquals(((TextView) categories.getAdapter().getView(row, null, categories)
                            .findViewById(R.id.tv_name_material_item)).getText().toString(),
                    ((TextView) category.findViewById(R.id.tv_material_category_title)).getText().toString());
            final int rows = expected[row];
            waitFor(() -> count(category, 0) == rows);
        }
    }

    @Test
    public void aTextStyleDownloadedInTheStoreShowsUnderMyMaterials() throws Exception {
        final MaterialCategoryActivity styles = open(store(), 3);
        waitFor(() -> count(styles, 0) == 1);
        ListAdapter list = page(styles, 0);
        // The FrameLayout only serves as a parent for inflating the row.
        View row = list.getView(0, null, new android.widget.FrameLayout(styles));
        assertEquals("Neon", ((TextView) row.findViewById(R.id.tv_name_material_item)).getText().toString());
        // Before the download, the "my materials" page (page 1) is empty. After it, that page must
        // show exactly the one style.
        assertEquals(0, count(styles, 1));

        download(styles, row.findViewById(R.id.btn_download_material_item), 801);

        ((ViewPager) styles.findViewById(R.id.material_category_viewpager)).setCurrentItem(1);
        waitFor(() -> count(styles, 1) == 1);
    }

    @Test
    public void aProTextStyleMeetsTheProGateForAFreeUserAndDownloadsForAProUser() throws Exception {
        // An empty file with the .pro extension is placed beside material 801 in the server
        // folder. The test expects this to make Neon a pro-only style.
        new File(temp.getRoot(), "8/801-Neon.pro").createNewFile();
        final MaterialCategoryActivity styles = open(store(), 3);
        waitFor(() -> count(styles, 0) == 1);
        View download = page(styles, 0).getView(0, null, new android.widget.FrameLayout(styles))
                .findViewById(R.id.btn_download_material_item);

        download.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After a full second of looper time with the dialog showing, no service may have been
        // started. This is how the test shows that a free user's tap downloads nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(styles.getApplication()).peekNextStartedService());

        ShadowDialog.getLatestDialog().dismiss();
        // With the pro flag on, the same button must now start FileDownloaderService.
        ConfigChecker.setProVersion(true);
        download.performClick();
        waitFor(() -> shadowOf(styles.getApplication()).peekNextStartedService() != null);
        assertEquals(FileDownloaderService.class.getName(),
                shadowOf(styles.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void myGifsKeepTheirAddAndDeleteButtonsWhenTheScreenIsRecreated() throws Exception {
        // Recreates the GIF screen before reading its "my GIFs" page. The row must still show its
        // operate buttons after the screen is rebuilt.
        ActivityController<MaterialCategoryActivity> gifs = opening(store(), 5);
        gifs.recreate();
        AbsListView mine = list(gifs.get(), 1);
        MaterialGiphySettingAdapter rows = (MaterialGiphySettingAdapter) mine.getAdapter();
        List<DownloadTask> downloaded = new ArrayList<DownloadTask>();
        downloaded.add(new DownloadTask());
        // A single blank DownloadTask is enough to make the adapter draw one row.
        rows.setItems(downloaded);
        assertEquals(View.VISIBLE, rows.getView(0, null, mine).findViewById(R.id.layout_giphy_operate).getVisibility());
    }

    @Test
    public void aGifSearchFindsTheGifsByName() throws Exception {
        final MaterialCategoryActivity gifs = open(store(), 5);
        waitFor(() -> count(gifs, 0) == 3);
        EditText search = (EditText) gifs.findViewById(R.id.edt_toolbar_search);
        search.setText("happy");
        // Calling onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key.
        // The page must then drop from 3 GIFs to the 2 whose titles contain "happy".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> count(gifs, 0) == 2);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            titles.add(((GiphyItem) page(gifs, 0).getItem(i)).getTitle());
        }
        // The titles are sorted because the test does not rely on the order the search returns
        // them in.
        titles.sort(null);
        assertEquals("[happy-cat, happy-dog]", titles.toString());
    }

    @Test
    public void aMusicOfAMusicCategoryDownloadsAndShowsUnderMyMusic() throws Exception {
        // Row 1 is music. Its first category, Pop, is opened, and material 701 is downloaded from
        // it.
        MaterialCategoryActivity music = open(store(), 1);
        MaterialListActivity pop = openCategoryList(music, 0, 0);
        assertEquals("Pop", ((TextView) categoryRow(music).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Pop", ((TextView) pop.findViewById(R.id.tv_material_list_title)).getText().toString());
        download(pop, firstRow(pop).findViewById(R.id.btn_download_material_item), 701);
        // The downloaded music lands in the music directory under "<id>material", here
        // 701material/music.mp3.
        assertTrue(new File(StoragePaths.getMusicDir(), "701material/music.mp3").isFile());
        ((ViewPager) music.findViewById(R.id.material_category_viewpager)).setCurrentItem(1);
        waitFor(() -> count(music, 1) == 1);
    }

    private static View categoryRow(MaterialCategoryActivity category) throws Exception {
        return page(category, 0).getView(0, null, list(category, 0));
    }

    @Test
    public void aMusicCategoryThatGainsAMaterialIsMarkedUntilItIsTapped() throws Exception {
        // Every open below builds a new category screen from the same store, so each one reads the
        // marker state fresh.
        MaterialActivity store = store();
        MaterialCategoryActivity first = open(store, 1);
        waitFor(() -> count(first, 0) == 2);
        assertEquals(View.GONE, categoryRow(first).findViewById(R.id.marker).getVisibility());

        // Copying Pop's 701 zip as 702 gives the category a new material on the server. The next
        // open must mark the Pop row.
        Files.copy(new File(temp.getRoot(), "7/70-Pop/701-Beat.zip").toPath(),
                new File(temp.getRoot(), "7/70-Pop/702-Drums.zip").toPath());
        MaterialCategoryActivity gained = open(store, 1);
        waitFor(() -> count(gained, 0) == 2);
        assertEquals(View.VISIBLE, categoryRow(gained).findViewById(R.id.marker).getVisibility());

        // Tapping the marked row is what clears the mark. The third open must show it hidden
        // again.
        list(gained, 0).performItemClick(null, 0, 0);
        MaterialCategoryActivity seen = open(store, 1);
        waitFor(() -> count(seen, 0) == 2);
        assertEquals(View.GONE, categoryRow(seen).findViewById(R.id.marker).getVisibility());
    }

    @Test
    public void aSoundOfASoundCategoryDownloadsAndTheAudioPickerListsIt() throws Exception {
        // Row 6 is sounds. Material 401 is downloaded from the first sound category.
        MaterialListActivity funny = openCategoryList(open(store(), 6), 0, 0);
        download(funny, firstRow(funny).findViewById(R.id.btn_download_material_item), 401);
        assertTrue(new File(StoragePaths.getMusicDir(), "401material/audio.mp3").isFile());
        // The picker is built after the download, so the one sound already in the music directory
        // is what it lists.
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class).setup().get();
        waitFor(() -> ((ListView) picker.findViewById(R.id.audio_picker_listview)).getAdapter().getCount() == 1);
    }

    @Test
    public void anFxOfAnFxCategoryDownloadsOnACardTapAndShowsUnderMyEffects() throws Exception {
        MaterialCategoryActivity effects = open(store(), 2);
        MaterialListActivity glow = openCategoryList(effects, 0, 0);
        download(glow, firstRow(glow).findViewById(R.id.fl_material_material_item), 1001);
        assertTrue(new File(StoragePaths.getFxDir(), "1001material/sound.json").isFile());
        ((ViewPager) effects.findViewById(R.id.material_category_viewpager)).setCurrentItem(1);
        waitFor(() -> count(effects, 1) == 1);
    }

    @Test
    public void aStickerDownloadsOnACardTapAndShowsUnderMyStickers() throws Exception {
        MaterialCategoryActivity stickers = open(store(), 4);
        waitFor(() -> count(stickers, 0) == 3);
        View row = page(stickers, 0).getView(0, null, list(stickers, 0));
        download(stickers, row.findViewById(R.id.fl_material_material_item), 101);
        ((ViewPager) stickers.findViewById(R.id.material_category_viewpager)).setCurrentItem(1);
        waitFor(() -> count(stickers, 1) == 1);
    }

    @Test
    public void aMusicPickedInTheAudioPickersStoreComesBackToThePicker() throws Exception {
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class).setup().get();
        // From the picker the store opens as a category screen. Here the categories are taken from
        // page 1 of that screen.
        picker.findViewById(R.id.ll_OpenOtherApp_music).performClick();
        MaterialCategoryActivity audio = Robolectric.buildActivity(MaterialCategoryActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ((ViewPager) audio.findViewById(R.id.material_category_viewpager)).setCurrentItem(1);
        MaterialListActivity pop = openCategoryList(audio, 1, 0);
        download(pop, firstRow(pop).findViewById(R.id.btn_download_material_item), 701);
        // Tapping the state icon of the downloaded row picks the material. That finishes the list
        // screen, and each result is then passed back one screen at a time.
        firstRow(pop).findViewById(R.id.iv_download_state_material_item).performClick();
        returnResult(pop, audio);
        returnResult(audio, picker);
        // The picker must finish with result code 1 and pass back, as extra_data, the path of the
        // downloaded music.
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(new File(StoragePaths.getMusicDir(), "701material/music.mp3").getPath(),
                new File(shadowOf(picker).getResultIntent().getStringExtra("extra_data")).getPath());
    }

    @Test
    public void anFxPickedInTheStoreIsAddedByTheEffectsScreen() throws Exception {
        // Tool 12 of the editor opens the effects screen. The window focus change and the idle
        // give the screen the events and time it waits for before it can be used.
        EditorActivity editor = ConfigFxActivityTest.openEditor(ConfigFilterActivityTest.project(temp));
        ShadowActivity.IntentForResult opened = ConfigFxActivityTest.openTool(editor, 12);
        ActivityController<ConfigFxActivity> controller = Robolectric.buildActivity(ConfigFxActivity.class, opened.intent).setup();
        controller.windowFocusChanged(true);
        ConfigFxActivityTest.idle(500);
        ConfigFxActivity screen = controller.get();
        // Add: the effect list pops up; its first item is the store.
        screen.findViewById(R.id.conf_add_music).performClick();
        ConfigFxActivityTest.idle(500);
        RecyclerView effects = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.rv_effect);
        // RecyclerView creates view holders only during layout. Without this measure and layout,
        // findViewHolderForAdapterPosition finds nothing.
        effects.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        effects.layout(0, 0, 1000, 400);
        effects.findViewHolderForAdapterPosition(0).itemView.performClick();
        MaterialCategoryActivity store = Robolectric.buildActivity(MaterialCategoryActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        MaterialListActivity glow = openCategoryList(store, 0, 0);
        download(glow, firstRow(glow).findViewById(R.id.fl_material_material_item), 1001);
        firstRow(glow).findViewById(R.id.iv_download_state_material_item).performClick();
        returnResult(glow, store);
        returnResult(store, screen);
        ConfigFxActivityTest.idle(500);
        shadowOf(screen).clickMenuItem(R.id.action_next_tick);
        // The effect picked in the store must be the first effect in the project that the editor
        // gets back, with fxId 1001.
        MediaDatabase back = ConfigFxActivityTest.backInEditor(editor, opened, screen, 12);
        assertEquals(1001, back.getFxU3DEntityList().get(0).fxId);
    }
}
