/*
 * Runs an older slideshow editor screen. It handles options-menu actions for saving a draft and
 * exporting, and a bottom toolbar whose tab panels show themes, filters, music, advanced effects
 * and a toolbox. It also starts and pauses the VideoPlayer. selectTab3 builds each panel's adapter
 * on first use from lists made by buildMaterialItems. After registerThemeListeners runs,
 * MessageBus keys 6 to 9 reach StateChangeListener, which rebuilds the theme list. Play and pause
 * go through togglePlayback, which does nothing unless player and batchDurationHelper are set and
 * busy is false.
 */
package com.pribelio.starmagic.slideshow.activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.view.HorizontalListView;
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

public class EditorOldActivity extends BaseActivity implements View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener,MaterialDownloadListener {

	public static int editorMode;
	/**
	 * Shared static context used for toasts, adapter construction and settings reads in this
	 * class; those paths use it without a null check, so it must be set before they run.
	 */
	public static Context appContext;

	private VideoPlayer player;
	private Button playButton;

	// timeline data
	private MediaDatabase mediaDatabase;
	/**
	 * Timeline whose media info supplies the total duration; while it is null togglePlayback
	 * ignores every call.
	 */
	private ClipTimeline batchDurationHelper;

	// stateful UI
	private MediaClip currentClip;
	/**
	 * While true, togglePlayback returns without touching the player or the play button.
	 */
	private boolean busy;
	/**
	 * Records the last tab type passed to selectTab3, whether or not its panel was shown.
	 */
	private int lastSelectedIndex;
	/**
	 * Cached total duration; a value of zero or less means it has not been read yet, and the next
	 * resume fills it from the timeline.
	 */
	private float totalDuration;
	/**
	 * Read from settings at export time with a default of 0.
	 */
	private int exportFormat;

	// audio mixing UI
	private RelativeLayout bottomPanel;
	private LinearLayout audioToolsLayout;
	private LinearLayout mReplaceMusicButton;
	private RelativeLayout mDeleteMusicButton;
	private TextView currentTimeText;
	private TextView mMusicDurationView;
	private Button muteButton;
	int currentIndex;
	int endPos;
	float mPositionScale;

	// bottom toolbar panels
	private HorizontalListView themeList;
	private SlidingFxAdapter themeAdapter;
	private HorizontalListView filterList;
	private SlidingFxAdapter filterAdapter;
	private HorizontalListView fxList;
	private HorizontalListView advanceList;
	private EffectAdapter effectProvider;
	private RelativeLayout mainPanel;
	private LinearLayout clipToolsLayout;
	private boolean isChangingPlayer;
	/**
	 * Passed to the theme adapter's setShowEditIcon only when that adapter is first created, so
	 * later changes do not reach an existing adapter.
	 */
	boolean isDownloading;
	private View.OnClickListener clickListener;
	private View.OnTouchListener longPressListener;
	/**
	 * A single instance is registered for all four theme keys by registerThemeListeners.
	 */
	private StateChangeListener stateListener;
	Dialog loadingDialog;

	// music tab definitions
	public static int[] musicIconIds = {R.drawable.icon_music_local,
			R.drawable.icon_effect_none};
	/**
	 * Paired by index with musicIconIds in buildMaterialItems(2), which walks the icon array's
	 * length, so both arrays must stay the same length.
	 */
	public static int[] musicLabelIds = {R.string.music_preload_loacal,
			R.string.effectnone};

	// shared
	public static Bitmap cachedBitmap = null;

	/**
	 * When set, the next resume clears it, sets isRestored and skips startProgressUpdate for that
	 * one start.
	 */
	private boolean autoPlayPending;
	private boolean isRestored;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_editor_activity, menu);
		return true;
	}

	/**
	 * Controls whether the export item is enabled; a change shows only when the menu is prepared
	 * again.
	 */
	private boolean exportEnabled;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(exportEnabled) {
			menu.findItem(R.id.action_export).setEnabled(true);
		} else {
			menu.findItem(R.id.action_export).setEnabled(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for home, draft save and export; any other id defers to the superclass
		// result.
		boolean handled = true;
		int id = item.getItemId();

		if(id == android.R.id.home) {
			EditorOldActivity.this.onBackPressed();
		} else if(id == R.id.action_draft_save) {
			// The save runs asynchronously and the toast appears at once, without waiting for the
			// save to finish.
			saveDraftAsync();
			Toast.makeText(EditorOldActivity.appContext, R.string.draft_saved, Toast.LENGTH_SHORT).show();
			Logger.logInfo("cxs", "CLICK_EDITOR_DRAFTSAVED");
		} else if(id == R.id.action_export) {
			// Export needs both a player and a database, and isDoubleClick filters repeated taps.
			if (player != null && mediaDatabase != null && !isDoubleClick()) {
				if (player.isPlaying()) {
					// Passing true pauses playback, so export always begins from a paused player.
					togglePlayback(player.isPlaying(), true);
				}

				Logger.logInfoWithContext("cxs", EditorOldActivity.this, "CLICK_EDITOR_SCREEN_EXPORT");
				if (mediaDatabase.hasAudio()) {
					Logger.logInfoWithContext("cxs", EditorOldActivity.this, "EXPORT_HAD_AUDIO");
				}
				// The draft is saved before the export dialog opens, so the dialog works on the
				// persisted project.
				exportFormat = SettingsUtil.getExportFormat(appContext, 0);
				saveDraftAsync();
				Logger.logInfo("showExportDialog", "showExportDialog---77777");
				showExportDialog2();
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	/**
	 * Falls back to the database's current clip when none is held and returns if that is null too;
	 * the saved filter index is highlighted only while the filter list is visible.
	 */
	private void selectFilter(int i) {
		if (currentClip == null) {
			currentClip = mediaDatabase.getCurrentClip();
			if (currentClip == null) return;
		}

		if (filterList.getVisibility() == View.VISIBLE && currentClip.fxFilterEntity != null) {
			System.out.println("filterId===>"
					+ currentClip.fxFilterEntity.filterId + "---" + currentClip.fxFilterEntity.index);
			filterAdapter.setSelectedPosition(currentClip.fxFilterEntity.index);
		}
	}

	/**
	 * Decodes the resource once, and only when transparency is enabled; if it is disabled and
	 * nothing was decoded before, the result is null.
	 */
	public static Bitmap getTransparencyBitmap() {
		if (FxConfig.isTransparencyEnabled && cachedBitmap == null) {
			cachedBitmap = BitmapFactory.decodeResource(VideoEditorApplication
					.getInstance().getResources(), R.drawable.video_transparency);
			return cachedBitmap;
		} else {
			return cachedBitmap;
		}
	}


	// z == true pauses playback, z == false resumes it
	public void togglePlayback(boolean z, boolean z2) {
		Logger.logInfo("VIDEOSHOW", "$$$ click play/pause button");
		if (player != null && batchDurationHelper != null && !busy) {
			if (z) {
				playButton.setVisibility(View.VISIBLE);
				startPlayback();
			} else {

				playButton.setVisibility(View.GONE);

				// A pending auto-play is consumed here, so progress updates are skipped only on
				// that first resume.
				player.play();
				if (autoPlayPending) {
					autoPlayPending = false;
					isRestored = true;
				} else {
					player.startProgressUpdate();
				}

				// Volume mode -1 is forced on every resume.
				if (player.getVolumeMode() != -1) {
					player.setVolumeMode(-1);
				}

				if (totalDuration <= 0) {
					totalDuration = batchDurationHelper.getMediaInfo().getTotalDuration();
				}
				// Services start only if more than 0.1 remains; for example, with a total of 10
				// and a position of 9.95, the check 9.95 < 9.9 fails, so nothing starts at the
				// very end.
				if (player.getCurrentTime() < totalDuration - 0.1f) {
					startAllServices();
				}
			}
		}

		
	}

	
	/**
	 * Hides every panel first, then shows only the one for type when isVisible is true; adapters
	 * are created on first use and reused afterwards.
	 */
	private void selectTab3(int type, boolean isVisible) {
		Log.e("PPPP", "selectTab():type:" + type+",isVisible:"+isVisible);

		lastSelectedIndex = type;
		themeList.setVisibility(View.GONE);
		filterList.setVisibility(View.GONE);
		fxList.setVisibility(View.GONE);
		advanceList.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.GONE);
		clipToolsLayout.setVisibility(View.GONE);

		// The music panel shows add tools when there is no sound list or it is empty, and
		// otherwise shows replace and delete controls for the first sound entry only.
		if(type == 2 && isVisible){//show music control panel
			JSONObject jsonObject = new JSONObject();
			bottomPanel.setVisibility(View.VISIBLE);
			if(mediaDatabase == null || mediaDatabase.getSoundList() == null || mediaDatabase.getSoundList().size() <= 0){
				audioToolsLayout.setVisibility(View.VISIBLE);//show tools
				mReplaceMusicButton.setVisibility(View.GONE);
				mMusicDurationView.setVisibility(View.GONE);
				mDeleteMusicButton.setVisibility(View.GONE);
				showVolumeControl(null);
			}else{
				audioToolsLayout.setVisibility(View.GONE);//hide tools
				mReplaceMusicButton.setVisibility(View.VISIBLE);
				mMusicDurationView.setVisibility(View.VISIBLE);
				mDeleteMusicButton.setVisibility(View.VISIBLE);
				SoundEntity soundEntity = (SoundEntity) mediaDatabase.getSoundList()
						.get(0);
				currentTimeText.setText(soundEntity.name);
				mMusicDurationView.setText(SystemUtility.getTimeMinSecFormt(soundEntity.duration));
				showVolumeControl(soundEntity);
			}
		}else {
			// Every other case calls showVolumeControl with null, including music with isVisible
			// false.
			showVolumeControl(null);
		}

		switch (type) {
			case 0 :
				// theme
				if (themeAdapter == null) {
					checkU3dEffect();
					themeAdapter = new SlidingFxAdapter(appContext,buildMaterialItems(0),true,type);
					themeAdapter.setShowEditIcon(isDownloading);
					themeList.setAdapter(themeAdapter);
				}

				if (isVisible) {
					themeList.setVisibility(View.VISIBLE);
				}

				// Selection rule: a 3D theme with an id above 0 is selected by id, and any other
				// 3D theme selects position 1. Without a 3D theme, a title entity with theme id 1
				// selects id 1, and anything else selects position 1, the default theme just after
				// the download entry.
				if (mediaDatabase.getFxThemeU3DEntity() != null) {
					int nFxThemeIndex = mediaDatabase.getFxThemeU3DEntity().fxThemeId;
					if(nFxThemeIndex>0){
						themeAdapter.setSelectedId(nFxThemeIndex);
					}else{
						themeAdapter.setSelectedPosition(1);
					}
				} else {
					if (mediaDatabase.getTitleEntity() != null
							&& mediaDatabase.getTitleEntity().fxThemeId == 1) {
						themeAdapter.setSelectedId(1);
					} else {
						themeAdapter.setSelectedPosition(1);
					}
				}
				break;
			case 1 :
				// filter
				if (filterAdapter == null) {
					filterAdapter = new SlidingFxAdapter(appContext,buildMaterialItems(1),false,type);
					filterList.setAdapter(filterAdapter);
				}

				if (isVisible) {
					// The selection comes from the first clip: a positive filterId is mapped
					// through FxManager.getFxInteger(id, 0), otherwise the stored index is used,
					// and -1 is used when there is no clip or filter entity.
					int nFilterIndex = -1;
					MediaClip mediaClip = mediaDatabase.getClip(0);
					if(mediaClip!=null) {
						if (mediaClip.fxFilterEntity != null) {
							if (mediaClip.fxFilterEntity.filterId > 0) {
								nFilterIndex = FxManager.getFxInteger(mediaClip.fxFilterEntity.filterId, 0);
							} else {
								nFilterIndex = mediaClip.fxFilterEntity.index;
							}
						}
					}

					filterAdapter.setSelectedPosition(nFilterIndex);
					filterList.setVisibility(View.VISIBLE);
				}
				break;
			case 3 :
				// more advanced options
				if (effectProvider == null) {
					effectProvider = new EffectAdapter(appContext,buildMaterialItems(3),clickListener,longPressListener);
					// The effect list gets the activity's click and long-press listeners, and
					// selection highlighting is turned off.
					effectProvider.setShowSelection(false);
					advanceList.setAdapter(effectProvider);
				}

				if (isVisible) {
					advanceList.setVisibility(View.VISIBLE);
				}
				break;
			case 8 :
				// toolbox menu
				if (isVisible) {
					clipToolsLayout.setVisibility(View.VISIBLE);
				}
				break;

			default :
				break;
		}
	}

	private void registerThemeListeners() {
		MessageBus.getInstance().addListener(
				Integer.valueOf(6), stateListener);
		MessageBus.getInstance().addListener(
				Integer.valueOf(7), stateListener);
		MessageBus.getInstance().addListener(
				Integer.valueOf(8), stateListener);
		MessageBus.getInstance().addListener(
				Integer.valueOf(9), stateListener);
	}

	/**
	 * Rebuilds the theme items and reselects. Unlike tab 0, a 3D theme with an id of 0 or less
	 * falls through to the title-entity check here.
	 */
	private void refreshThemeAdapter() {
		Logger.logDebug("DownMaterial", "refreshAdapterTheme() adapter_theme:"
				+ themeAdapter);
		if (themeAdapter != null) {
			themeAdapter.setItems(buildMaterialItems(0));
			if (mediaDatabase.getFxThemeU3DEntity() != null
					&& mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0) {
				themeAdapter.setSelectedId(mediaDatabase.getFxThemeU3DEntity().fxThemeId);
			} else {
				if (mediaDatabase.getTitleEntity() != null
						&& mediaDatabase.getTitleEntity().fxThemeId == 1) {
					themeAdapter.setSelectedId(1);
				} else {
					themeAdapter.setSelectedPosition(1);
				}
			}
		}
	}


	/**
	 * Case 0 builds and returns its own list. The other cases fill matching icon and label arrays,
	 * and the loop at the end makes one item per index.
	 */
	private List<ClipItem> buildMaterialItems(int type) {
		int[] id = null;
		int[] label = null;
		List<ClipItem> items = new ArrayList<>();
		switch (type) {
			// Theme order: download entry, default theme, themes from the settings JSON in array
			// order, built-in theme 1, then local themes not named in the JSON.
			case 0:{
				//Theme 3D
				ClipItem item = new ClipItem();
				item.type = R.drawable.ic_theme_download;
				item.subtitle = getResources().getString(R.string.editor_theme_more);
				item.order = -2;
				items.add(item);

				item = new ClipItem();
				item.type = FxManager.getThemeInteger(0, 1);
				item.subtitle =getResources().getString(FxManager.getThemeInteger(0, 2));
				items.add(item);

				List<ClipItem> localItems = new ArrayList<>();
				// Local theme materials of type 5 are mapped by status, which serves as the item's
				// order key for matching against JSON ids.
				List<MusicMaterial> localDataList = VideoEditorApplication.getInstance().getDatabaseManager().materialDao.getMaterialsByType(5);
				Map<Integer,ClipItem> localMaps = new HashMap<>();
				ArrayList<MusicMaterial> selectedMaterials = new ArrayList<>();
				int size = localDataList.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						MusicMaterial inf = localDataList.get(i);
						ClipItem clipItem = new ClipItem();
						clipItem.order = inf.getStatus();
						clipItem.count = inf.getMusicId();
						clipItem.type = 0;
						clipItem.title = inf.getThumbnail();
						// A separator is appended so the thumbnail path can be used as a directory
						// prefix.
						if (!clipItem.title.endsWith(File.separator)) {
							clipItem.title += File.separator;
						}
						clipItem.subtitle = inf.getName();
						clipItem.duration = inf.getType();
						localItems.add(clipItem);
						localMaps.put(clipItem.order,clipItem);
						Logger.logDebug("DownMaterial", "material: " + inf.getName() + " | inf.verCode: " + clipItem.duration);
					}
				}
				String json = SettingsUtil.getThemeListJson(appContext);
				Map<Integer,Integer> idMaps = new HashMap<>();
				if(!TextUtils.isEmpty(json)){
					try{
						JSONArray array = new JSONArray(json);
						for(int i = 0;i < array.length(); i++){
							JSONObject object = array.getJSONObject(i);
							int id1 = object.getInt("id");
							ClipItem clipItem ;
							// A JSON entry that matches a local material reuses that local item;
							// otherwise a new item is built from the JSON fields with start set to
							// 1.
							if(localMaps.containsKey(id1)){
								clipItem = localMaps.get(id1);
							}else{
								clipItem = new ClipItem();
								clipItem.order = id1;
								clipItem.count = object.getInt("music_id");
								clipItem.type = 0;
								clipItem.title = object.getString("material_icon");
								clipItem.subtitle = object.getString("material_name");
								clipItem.duration = object.getInt("ver_code");
								clipItem.start = 1;
							}
							// Items with start equal to 1 get a placeholder MusicMaterial, which
							// is collected for DownloadEnvironment.updateMaterialStates below.
							if(clipItem.start == 1){
								//no download
								MusicMaterial material = new MusicMaterial();
								material.setStatus(clipItem.order);
								material.setName(clipItem.subtitle);
								material.setGenre(clipItem.title);
								material.setDuration(5);
								material.setMusicId(clipItem.count);
								selectedMaterials.add(material);
								clipItem.setEffect(material);
							}
							items.add(clipItem);
							idMaps.put(clipItem.order,clipItem.order);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}

				item = new ClipItem();
				item.order = 1;
				item.type = FxManager.getThemeInteger(1, 1);
				item.subtitle =getResources().getString(FxManager.getThemeInteger(1, 2));
				item.start = 0;
				items.add(item);

				// Local themes whose order is not among the JSON ids are appended last, so each
				// local theme appears once.
				if(size > 0){
					for(ClipItem clipItem : localItems){
						if(!idMaps.containsKey(clipItem.order)){
							items.add(clipItem);
						}
					}
					localItems.clear();
				}
				DownloadEnvironment.updateMaterialStates(appContext, selectedMaterials);
				return items;
			}
			case 1:
				//Filters
				id = new int[31];
				label = new int[31];
				for (int i = 0; i < id.length; i++) {
					int ids = FxManager.getFxIdByIndex(i);
					id[i] = FxManager.getFxInteger(ids, 1);
					label[i] = FxManager.getFxInteger(ids, 2);
				}
				break;
			case 2:
				//Music
				id = musicIconIds;
				label = musicLabelIds;
				break;
			case 3:
				//Effect
				id = toolboxIconIds;
				label = toolboxLabelIds;
				break;
			default:
				break;
		}
		for(int i=0;i<id.length;i++){
			ClipItem item = new ClipItem();
			item.type = id[i];
			item.subtitle =getResources().getString(label[i]);
			items.add(item);
		}
		return items;
	}

	/**
	 * Pauses the player, stops progress updates and pauses services, then leaves the play button
	 * visible.
	 */
	private void startPlayback() {
		player.pause();
		player.stopProgressUpdate();
		pauseAllServices();

		playButton.setVisibility(View.VISIBLE);
	}

	private class StateChangeListener implements MessageListener {
		@Override
		public void onMessage(MessageEnvelope envelope) {
			// Keys 6 to 9 all trigger the same theme rebuild; other keys are ignored.
			switch (envelope.getKey()) {
				case 6 :
					refreshThemeAdapter();
					break;
				case 7 :
					refreshThemeAdapter();
					break;
				case 8 :
					refreshThemeAdapter();
					break;
				case 9 :
					refreshThemeAdapter();
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Acts only when mute is supported. z sets the mute button's selected state, and z2 also saves
	 * the draft.
	 */
	private void updateToggleState(boolean z, boolean z2) {
		if (VideoEditorApplication.muteSupported) {
			mediaDatabase.getCurrentClip();
			if (z) {
				muteButton.setSelected(true);
			} else {
				muteButton.setSelected(false);
			}
			if (z2) {
				saveDraftAsync();
			}
		}
	}
}
