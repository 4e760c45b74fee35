package com.pribelio.starmagic.slideshow.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.ThirdPartUtil;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.popup.DialogController;
import com.xvideostudio.videoeditor.activity.Tools;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;

public class EditorActivity extends BaseActivity implements View.OnTouchListener,
        PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
        DownloadListener2 {

    public static int editorState;
    public static Context appContext;
    public static Bitmap cachedBitmap = null;
    public static int[] iconResIds = {
            R.drawable.icon_music_local, R.drawable.icon_effect_none};
    public static int[] backgroundOptionLabels = {R.string.music_preload_loacal, R.string.effectnone};
    public static int currentTrackIndex = 0;
    private HorizontalListView clipListView;
    private RelativeLayout controlsLayout;
    private LinearLayout emptySoundLayout;
    private LinearLayout replaceMusicLayout;
    private RelativeLayout deleteMusicLayout;
    private TextView musicNameTextView;
    private TextView durationLabel;
    private LinearLayout extraPanel;
    private HorizontalListView filterListView;
    private SlidingFxAdapter filterAdapter;
    private HorizontalListView advanceList;
    private EffectAdapter effectAdapter2;
    private RadioGroup toolboxGroup;
    private MSeekbarNew progressSeekBar;
    private Button playButton;
    private Button muteButton;
    private boolean hasRewardAccess;
    private HorizontalListView effectListView;
    private SlidingFxAdapter effectAdapter3;
    private RadioButton editRadio;
    private RadioButton editRadio2;
    private RadioButton radioFour;
    private DialogController bottomMenu;
    private String editType;
    private EditorEventListener eventListener;
    private VideoPlayer player;
    private ClipTimeline playerController;
    private MediaDatabase mediaDatabase;
    private MediaClip currentClip;
    private int exportFormat;
    private float pendingDurationSec;
    private boolean exportEnabled;
    boolean flagS;
    boolean flagW;
    final Handler uiHandler;
    private boolean clipChanged;
    private boolean isEnabled2;
    private int currentTab;
    int flagD;
    int flagI;
    boolean pendingFlag;
    boolean effectFilterFlag;
    private View.OnClickListener clickListener;
    private View.OnTouchListener itemTouchListener;

    private class EditorEventListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope env) {
            switch (env.getKey()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    EditorActivity.this.refreshThemeAdapter();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Export is enabled or disabled on every menu preparation, following exportEnabled.
        if (this.exportEnabled) {
            menu.findItem(R.id.action_export).setEnabled(true);
        } else {
            menu.findItem(R.id.action_export).setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_draft_save) {
            Logger.logInfo("cxs", "CLICK_EDITOR_DRAFTSAVED");
        } else if (itemId == R.id.action_export) {
            Logger.logEvent("PPPPP", this, "action_export");
            // Export needs a player and a database and is ignored while an export is running.
            // Playback is paused first, then the export format is read and the project saved
            // before the dialog opens.
            if (this.player != null && this.mediaDatabase != null && !isExporting()) {
                if (this.player.isPlaying()) {
                    togglePlayback(this.player.isPlaying(), true);
                }
                Logger.logEvent("PPPPP", this, "CLICK_EDITOR_SCREEN_EXPORT");
                if (this.mediaDatabase.hasAudio()) {
                    Logger.logEvent("cxs", this, "EXPORT_HAD_AUDIO");
                }
                this.exportFormat = SettingsUtil.getExportFormat(appContext, 0);
                saveProjectInBackground();
                Logger.logInfo("showExportDialog", "showExportDialog---77777");
                showExportDialog(1, null);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Falls back to the database's current clip when none is cached, and returns if that is also
     * null. The selection only changes while the filter list is visible.
     */
    private void syncFilterSelection(int filterId) {
        if (this.currentClip == null) {
            this.currentClip = this.mediaDatabase.getCurrentClip();
            if (this.currentClip == null) {
                return;
            }
        }
        if (this.filterListView.getVisibility() == View.VISIBLE) {
            System.out.println("filterId===>" + this.currentClip.fxFilterEntity.filterId + "---" + this.currentClip.fxFilterEntity.index);
            this.filterAdapter
                    .setSelectedPosition(this.currentClip.fxFilterEntity.index);
        }
    }

    /**
     * Decoded once and kept in a static field. It stays null while FxConfig.useTransparentBg is
     * false.
     */
    public static Bitmap getTransparentBitmap() {
        if (FxConfig.useTransparentBg && cachedBitmap == null) {
            cachedBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance()
                    .getResources(), R.drawable.video_transparency);
        }
        return cachedBitmap;
    }

    /**
     * The first argument is the current playing state, not the requested one: true pauses through
     * startPlayback, false starts playback. Nothing happens while the player or timeline is
     * missing, or while hasRewardAccess is set.
     */
    public void togglePlayback(boolean isVideoPlaying, boolean paramBoolean2) {

        Logger.logInfo("VIDEOSHOW", "$$$ click play/pause button");
        if (((player == null) || (playerController == null)) || (hasRewardAccess)) {
            return;
        }
        if (isVideoPlaying) {
            this.playButton.setVisibility(View.VISIBLE);
            this.startPlayback();
        } else {
            this.playButton.setVisibility(View.GONE);
            this.player.play();
            // After a clip change, playback starts without resumeRender. The flag is consumed here
            // so the next resume renders normally.
            if (this.clipChanged) {
                this.clipChanged = false;
                this.isEnabled2 = true;
            } else {
                this.player.resumeRender();
            }
            // Clears any pending seek target (-1 means none) so playback continues from the
            // current position.
            if (this.player.getSeekTarget() != -1) {
                this.player.setSeekTarget(-1);
            }
            // The total duration is read from the timeline only when no positive value is cached,
            // so a cached value is reused even if the timeline changed.
            if (this.pendingDurationSec <= 0) {
                pendingDurationSec = this.playerController.getTimeline().getTotalDuration();
            }
            // Services start only when more than 0.1 s remains. For a 10 s project they start when
            // the render time is below 9.9 s, so a press at the very end does not restart them.
            if (player.getRenderTime() < pendingDurationSec - 0.1f) {
                startAllServices();
            }
        }
    }

    /**
     * Shows the panel for tab i (0 theme, 1 filter, 2 music, 3 advanced, 8 extra panel). Every
     * panel is hidden first, so at most one is visible, and b=false leaves them all hidden while
     * still creating adapters and updating selections.
     */
    private void activateTab(int i, boolean b) {
        Log.e("PPPPP", "selectTab():type:" + i + ",isVisible:" + b);
        this.currentTab = i;
        this.effectListView.setVisibility(View.GONE);
        this.filterListView.setVisibility(View.GONE);
        this.clipListView.setVisibility(View.GONE);
        this.advanceList.setVisibility(View.GONE);
        this.controlsLayout.setVisibility(View.GONE);
        this.extraPanel.setVisibility(View.GONE);
        if (i == 2 && b) {
            new JSONObject();
            controlsLayout.setVisibility(View.VISIBLE);
            // The music panel always shows the first sound in the list. With no sounds, or no
            // database, only the empty-state layout shows and the volume panel is cleared.
            if (this.mediaDatabase != null && this.mediaDatabase.getSoundList() != null && this.mediaDatabase.getSoundList().size() > 0) {
                this.emptySoundLayout.setVisibility(View.GONE);
                this.replaceMusicLayout.setVisibility(View.VISIBLE);
                this.durationLabel.setVisibility(View.VISIBLE);
                this.deleteMusicLayout.setVisibility(View.VISIBLE);
                SoundEntity soundEntity = this.mediaDatabase.getSoundList().get(0);
                this.musicNameTextView.setText(soundEntity.name);
                this.durationLabel.setText(SystemUtility.getTimeMinSecFormt(soundEntity.duration));
                this.updateVolumePanel(soundEntity);
            } else {
                this.emptySoundLayout.setVisibility(View.VISIBLE);
                this.replaceMusicLayout.setVisibility(View.GONE);
                this.durationLabel.setVisibility(View.GONE);
                this.deleteMusicLayout.setVisibility(View.GONE);
                this.updateVolumePanel((SoundEntity) null);
            }
        } else {
            this.updateVolumePanel((SoundEntity) null);
        }

        switch (i) {
            case 0:
                // Adapters are created once, on the first visit to a tab. Later visits only change
                // visibility and selection.
                if (this.effectAdapter3 == null) {
                    hasU3dThemeEffect();
                    this.effectAdapter3 = new SlidingFxAdapter(appContext, this.buildTabItems(0), true,
                            i);
                    this.effectAdapter3.setShowEditIcon(effectFilterFlag);
                    this.effectListView.setAdapter(this.effectAdapter3);
                }
                if (b) {
                    this.effectListView.setVisibility(View.VISIBLE);
                }

                // A theme id above 0 is selected by id. Otherwise a title entity with theme id 1
                // selects the built-in entry, and anything else selects position 1, the none
                // entry. refreshThemeAdapter repeats this rule and must be kept in step with it.
                if (this.mediaDatabase.getFxThemeU3DEntity() != null) {
                    int fxThemeId = this.mediaDatabase.getFxThemeU3DEntity().fxThemeId;
                    if (fxThemeId > 0) {
                        this.effectAdapter3.setSelectedId(fxThemeId);
                    } else {
                        this.effectAdapter3.setSelectedPosition(1);
                    }
                } else if (this.mediaDatabase.getTitleEntity() != null && this.mediaDatabase.getTitleEntity().fxThemeId == 1) {
                    this.effectAdapter3.setSelectedId(1);
                } else {
                    this.effectAdapter3.setSelectedPosition(1);
                }
                break;
            case 1:
                if (this.filterAdapter == null) {
                    this.filterAdapter = new SlidingFxAdapter(appContext, this.buildTabItems(1),
                            false, i);
                    this.filterListView.setAdapter(this.filterAdapter);
                }
                if (b) {
                    // Filter selection follows clip 0 only. A positive filterId is mapped to a
                    // position through FxManager; otherwise the stored index is used, and -1 marks
                    // no clip or no filter.
                    MediaClip clip = this.mediaDatabase.getClip(0);
                    int position;
                    if (clip != null && clip.fxFilterEntity != null) {
                        if (clip.fxFilterEntity.filterId > 0) {
                            position = FxManager.getFxInteger(clip.fxFilterEntity.filterId, 0).intValue();
                        } else {
                            position = clip.fxFilterEntity.index;
                        }
                    } else {
                        position = -1;
                    }
                    this.filterAdapter.setSelectedPosition(position);
                    this.filterListView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (this.effectAdapter2 == null) {
                    this.effectAdapter2 = new EffectAdapter(appContext, this.buildTabItems(3), this.clickListener,
                            this.itemTouchListener);
                    this.effectAdapter2.setShowSelection(false);
                    this.advanceList.setAdapter(this.effectAdapter2);
                }
                if (b) {
                    this.advanceList.setVisibility(View.VISIBLE);
                }
                break;
            case 8:
                if (b) {
                    this.extraPanel.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Registers the same listener for keys 6 to 9, matching the cases handled in
     * EditorEventListener.onMessage. Adding a key needs a change in both places.
     */
    private void registerThemeListeners() {
        MessageBus.getInstance().addListener(6, eventListener);
        MessageBus.getInstance().addListener(7, eventListener);
        MessageBus.getInstance().addListener(8, eventListener);
        MessageBus.getInstance().addListener(9, eventListener);
    }

    /**
     * Rebuilds the theme items after a download event and restores the selection with the same
     * rules as tab 0 in activateTab. Does nothing before the theme tab has been opened.
     */
    private void refreshThemeAdapter() {
        Logger.logDebug("DownMaterial", "refreshAdapterTheme() adapter_theme:" + effectAdapter3);
        if (effectAdapter3 != null) {
            effectAdapter3.setItems(buildTabItems(0));

            if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0) {
                effectAdapter3.setSelectedId(mediaDatabase.getFxThemeU3DEntity().fxThemeId);
            } else {
                if (mediaDatabase.getTitleEntity() != null && mediaDatabase.getTitleEntity().fxThemeId == 1) {
                    effectAdapter3.setSelectedId(1);
                } else {
                    effectAdapter3.setSelectedPosition(1);
                }
            }
        }
    }

    /**
     * Builds the item list for one editor tab: 0 themes, 1 filters, 2 background music, 3 advanced
     * tools. Themes are assembled from several sources in a fixed order; the other tabs come from
     * parallel icon and label arrays.
     */
    private List<ClipItem> buildTabItems(int tabType) {

        int[] iconIds = null;
        int[] labelIds = null;
        List<ClipItem> resultItems = new ArrayList<ClipItem>();
        switch (tabType) {
            case 0:
                //theme
                ClipItem themeMoreThemeOption = new ClipItem();
                themeMoreThemeOption.iconResId = R.drawable.ic_theme_download;
                themeMoreThemeOption.name = getResources().getString(
                        R.string.editor_theme_more);
                themeMoreThemeOption.id = -2;
                resultItems.add(themeMoreThemeOption);

                ClipItem noneOption = new ClipItem();
                noneOption.iconResId = FxManager.getThemeInteger(0, 1);
                noneOption.name = getResources().getString(
                        FxManager.getThemeInteger(0, 2).intValue());
                resultItems.add(noneOption);
                List<ClipItem> downloadedItems = new ArrayList<>();
                List<MusicMaterial> downloadedMaterials = VideoEditorApplication.getInstance().getDownloadManager().materialDb
                        .getMaterialsByType(5);
                Map<Integer, ClipItem> existingItemsMap = new HashMap<>();
                ArrayList<MusicMaterial> updatedMaterials = new ArrayList<>();
                int downloadedCount = downloadedMaterials.size();
                if (downloadedCount > 0) {
                    ClipItem materialItem;
                    for (int i = 0; i < downloadedCount; i++) {

                        MusicMaterial material = downloadedMaterials.get(i);
                        materialItem = new ClipItem();
                        materialItem.id = material.getStatus();
                        materialItem.musicId = material.getMusicId();
                        materialItem.iconResId = 0;
                        materialItem.iconPath = material.getThumbnail();
                        // Thumbnail paths are kept with a trailing separator. A path that already
                        // ends in one is left unchanged, so it never gets two.
                        if (!materialItem.iconPath.endsWith(File.separator)) {
                            materialItem.iconPath += File.separator;
                        }
                        materialItem.name = material.getName();
                        materialItem.verCode = material.getType();
                        downloadedItems.add(materialItem);
                        // Keyed by status, which is also used as the item id, so the stored list
                        // below can reuse the downloaded item with the same id instead of building
                        // a second one.
                        existingItemsMap.put(materialItem.id, materialItem);

                        Logger.logDebug("DownMaterial", "material: " + material.getName() + " | inf.verCode: " + materialItem.verCode);
                    }
                }
                // The stored theme list is a JSON array. Each object needs id, music_id,
                // material_icon, material_name and ver_code. An entry missing a key throws, and
                // the catch below drops it together with every later entry, while entries already
                // added stay in the list.
                String plistData = SettingsUtil
                        .getThemeMaterialList(appContext);
                Map<Integer, Integer> trackedItems = new HashMap<>();
                if (!TextUtils.isEmpty(plistData)) {
                    try {
                        JSONArray plistArray = new JSONArray(plistData);

                        for (int i = 0; i < plistArray.length(); i++) {
                            JSONObject o = plistArray.getJSONObject(i);
                            int id = o.getInt("id");
                            ClipItem item;
                            if (existingItemsMap.containsKey(id)) {
                                item = existingItemsMap.get(id);
                            } else {
                                item = new ClipItem();
                                item.id = id;
                                item.musicId = o.getInt("music_id");
                                item.iconResId = 0;
                                item.iconPath = o.getString("material_icon");
                                item.name = o.getString("material_name");
                                item.verCode = o.getInt("ver_code");
                                // itemType 1 marks an entry that is only in the stored list and
                                // has not been downloaded. Items taken from existingItemsMap keep
                                // whatever itemType ClipItem gives them by default.
                                item.itemType = 1;
                            }
                            // items not downloaded yet are handed to the download tracker
                            if (item.itemType == 1) {
                                // Each undownloaded entry gets a MusicMaterial built from its own
                                // fields and is attached to the item. The whole batch is handed to
                                // DownloadEnvironment.updateMaterialStates after the list is
                                // built.
                                MusicMaterial material = new MusicMaterial();
                                material.setStatus(item.id);
                                material.setName(item.name);
                                material.setGenre(item.iconPath);
                                material.setDuration(5);
                                material.setMusicId(item.musicId);
                                updatedMaterials.add(material);
                                item.setMaterial(material);
                            }
                            resultItems.add(item);
                            // Records every id shown from the stored list, so the downloaded-items
                            // pass below does not add the same theme twice.
                            trackedItems.put(item.id, item.id);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ClipItem defaultItem = new ClipItem();
                defaultItem.id = 1;
                defaultItem.iconResId = FxManager.getThemeInteger(1, 1);
                defaultItem.name = getResources().getString(
                        FxManager.getThemeInteger(1, 2).intValue());
                defaultItem.itemType = 0;
                resultItems.add(defaultItem);
                if (downloadedCount > 0) {
                    for (ClipItem item : downloadedItems) {
                        // Downloaded themes absent from the stored list are appended after the
                        // built-in entry, in database order.
                        if (!trackedItems.containsKey(item.id)) {
                            resultItems.add(item);
                        }
                    }
                    downloadedItems.clear();
                }

                // Runs even when the list is empty, for example when there is no stored theme list
                // or it failed to parse.
                DownloadEnvironment.updateMaterialStates(appContext, updatedMaterials);
                return resultItems;
            case 1:
                //filter
                int count = 31;
                iconIds = new int[count];
                labelIds = new int[count];
                for (int i = 0; i < iconIds.length; i++) {
                    int filterId = FxManager.getFxIdByIndex(i);
                    iconIds[i] = FxManager.getFxInteger(filterId, 1);
                    labelIds[i] = FxManager.getFxInteger(filterId, 2);
                }
                break;
            case 2:
                //background music
                iconIds = iconResIds;
                labelIds = EditorActivity.backgroundOptionLabels;
                break;
            case 3:
                // Advanced tools
                if (this.editType.equals("SLOWMOTIONTYPE")) {
                    iconIds = secondaryToolIcons;
                    labelIds = tertiaryToolLabels;
                    break;
                }
                iconIds = primaryToolIcons;
                labelIds = EditorActivity.secondaryToolLabels;
                break;
            default:
                break;
        }

        // Shared tail for tabs 1, 2 and 3: one item per icon, labelled from the matching entry in
        // labelIds, so both arrays must have the same length. Tab 0 has already returned above;
        // any other tabType leaves iconIds null and reaches this loop.
        for (int i = 0; i < iconIds.length; i++) {
            ClipItem item = new ClipItem();
            item.iconResId = iconIds[i];
            item.name = getResources().getString(labelIds[i]);
            resultItems.add(item);
        }
        return resultItems;
    }

    /**
     * Despite its name, this pauses playback and rendering, stops the services and shows the play
     * button.
     */
    private void startPlayback() {
        this.player.pause();
        this.player.pauseRender();
        this.pauseAllServices();
        this.playButton.setVisibility(View.VISIBLE);
    }

    private void updateSelectButton(boolean flag, boolean saveToDb) {
        if (VideoEditorApplication.showSoundButton) {
            this.mediaDatabase.getCurrentClip();
            if (flag) {
                this.muteButton.setSelected(true);
            } else {
                this.muteButton.setSelected(false);
            }
            if (saveToDb) {
                this.saveProjectInBackground();
            }
        }
    }

    private void startExport() {
        Logger.logInfo("showExportDialog", "showExportDialog---44444");
        Tools.prepareExport();
        if (this.mediaDatabase.isVideosMute) {
            Logger.logInfo("cxs", "EXPORT_VIDEO_REMOVE_ORIGINAL_VOICE");
        } else {
            Logger.logInfo("cxs", "EXPORT_VIDEO_REMAIN_ORIGINAL_VOICE");
        }

        // This path runs only when the project has a convert type other than -1, or the first clip
        // has a speed rate or is reversed. Every other project only gets the export_info toast.
        // Throws if the clip array is empty.
        if (this.mediaDatabase.getConvertType() != -1 || this.mediaDatabase.getClipArray().get(0).ffVideoRate != 0 || this.mediaDatabase.getClipArray().get(0).isVideoReverse) {
            if (ShareActivity.instance != null && !ShareActivity.instance.finished) {
                ShareActivity.instance.finish();
            }

            Logger.logInfo("PPPPP", "entryVideoExport 111 skip fast export");
            ClipStats.setExportType(4);
            boolean isTooBigVideo = false;
            ArrayList<MediaClip> clips = this.mediaDatabase.getClipArray();
            int size = clips.size();

            for (int i = 0; i < size; i++) {
                MediaClip clip = clips.get(i);
                // Any video clip with more pixels than the cache size stops the export with a
                // toast. For a 1280*720 cache, a 1920*1080 clip (2073600 > 921600 pixels) is
                // rejected. Only the first such clip is examined.
                if (clip.mediaType == VideoEditData.VIDEO_TYPE && clip.getHeightReal() * clip.getWidthReal() > FxConfig.cacheHeight * FxConfig.cacheWidth) {
                    Map<String, String> infoWithEvents = new HashMap<String, String>();
                    infoWithEvents.put("videowh", clip.getWidthReal() + "*" + clip.getHeightReal());
                    infoWithEvents.put("rotation", "" + clip.getVideoRotation());
                    infoWithEvents.put("maxwh", FxConfig.cacheWidth + "*" + FxConfig.cacheHeight);
                    infoWithEvents.put("appver", DeviceUtil.getVersionName(appContext));
                    infoWithEvents.put("os:", DeviceUtil.getAndroidVersionName());
                    infoWithEvents.put("cpuname", DeviceUtil.getCpuName());
                    infoWithEvents.put("model", DeviceUtil.getModel());
                    infoWithEvents.put("androidid", DeviceUtil.getAndroidId(appContext));
                    isTooBigVideo = true;
                    break;
                }
            }
            if (isTooBigVideo) {
                ToastHelperV2.showWithDuration(this
                                .getResources().getString(R.string.too_big_video), -1, 1);
                return;
            }
            VideoPlayer player = this.player;
            VideoPlayer.setExportFormat(this.exportFormat);
            Logger.logInfo("EditorActivity", "showExportDialog---33333");
            Message msg = new Message();
            // The export continues through uiHandler with message 20 after the export format is
            // set.
            msg.what = 20;
            uiHandler.sendMessage(msg);
            return;
        }
        ToastHelperV2.showWithDuration(this
                .getResources().getString(R.string.export_info), -1, 1);
    }

    public static void showExportResult(Context context, int state, int type) {
        // The export counts as a success only when type is 1.
        VideoEditorApplication.setExportSuccess(type == 1);
        VideoEditorApplication.getInstance().onExportFinished();
        ToastHelperV2.showResIdWithDuration(state, -1, 6000);
    }

    @Override
    public void onBackPressed() {
        // Back handling order: return to a third-party caller first, then collapse an expanded
        // bottom menu, then close a showing one, and only then save the draft and open the
        // chooser.
        if (VideoEditorApplication.getInstance().thirdPartyBundle != null) {
            ThirdPartUtil.returnToThirdPartApp(this, null, 0, "video export cancel");
            finish();
            ThirdPartUtil.clearPendingBundle(appContext);
        } else if (bottomMenu != null && bottomMenu.isShowing() && bottomMenu.isExpanded()) {

            bottomMenu.collapse();
            // After collapsing, the radio that was checked is checked again on toolboxGroup, so
            // its tab selection is applied once more.
            if (editRadio.isChecked()) {
                toolboxGroup.check(R.id.toolbox_edit);
            } else if (editRadio2.isChecked()) {
                toolboxGroup.check(R.id.toolbox_setting);
            } else if (radioFour.isChecked()) {
                toolboxGroup.check(R.id.toolbox_theme);
            }

        } else if (bottomMenu != null && bottomMenu.isShowing()) {
            remove(null);
        } else {
            if (!EditorActivity.this.isFinishing()) {
                // The draft is saved on a background thread while the chooser is being opened. The
                // same mediaDatabase is also put in the intent, so both work from one object.
                new Thread() {
                    @Override
                    public void run() {
                        VideoEditorApplication.getInstance().getDraftManager().saveDraft(EditorActivity.this.mediaDatabase, true);
                    }
                }.start();


                if (MainActivity.loadType != null && !MainActivity.loadType.equals("image/video")) {
                    MainActivity.loadTypeChanged = true;
                }
                Intent intent = new Intent();
                intent.setClass(EditorActivity.this, EditorChooseActivityTab.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("serializableImgData", mediaDatabase);

                boolean momentType = false;
                intent.putExtra("type", "output");
                intent.putExtra("load_type", "image/video");
                intent.putExtra("bottom_show", "true");

                // Square mode or video mode 1 is passed on to the chooser as momentType.
                if (mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1) {
                    momentType = true;
                }

                intent.putExtra("momentType", momentType);
                intent.putExtra("editortype", "editor_video");
                intent.putExtras(bundle);
                EditorActivity.this.startActivityForResult(intent, 4);
            }

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar volumeSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

}
