/*
 * Lets the user add, place, restyle and time text overlays on a slideshow preview, and then hands
 * the edited MediaDatabase back to the editor. onCreate reads the project from the intent, removes
 * any append clips at either end and backs up the text list on a worker thread. The first window
 * focus builds the GL VideoPlayer and ClipTimeline and loads every saved text as a cell in
 * FreePuzzleView. From then on, gestures on the cell, timeline scrolls and handle drags all write
 * into the selected TextEntity held in findText, and each change posts message 13 to uiHandler so
 * that PlaybackHandler calls refreshFx. Three audio services are bound lazily and track the
 * preview time shifted by audioOffsetMs. exitWithResult restores the backup when the user
 * discards, re-inserts the append clips and returns result code 8.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.FontAdapter;
import com.pribelio.starmagic.adapter.DefaultFontAdapter;
import com.pribelio.starmagic.adapter.RecyclerViewHorizontalAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.MaterialResource;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.paintviews.ColorPickerOvalView;
import com.pribelio.starmagic.paintviews.ColorPickerSeekBar;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.FreePuzzleView;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.PuzzleCell;
import com.pribelio.starmagic.tool.TextTimelineView;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.ClipCopier;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.FontNameUtil;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util2.BitmapSaver;
import com.xinmei365.fontsdk.bean.FailureInfo;
import com.xinmei365.fontsdk.bean.Font;
import com.xinmei365.fontsdk.callback.FontScanCallBack;
import com.xinmei365.fontsdk.callback.FontTypefaceCallBack;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lib.text.measure.TextMeasurer;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.FxMoveDragEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * 字幕
 */
public class ConfigTextActivity extends BaseActivity implements
		MaterialDownloadListener, TextTimelineView.TimelineListener {
	/**
	 * Filled from the display metrics in onCreate; screenWidth also serves as the height of the
	 * preview container, which makes that container square, and both are the fallback for the GL
	 * size when the intent carries none.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Public static flags shared by every instance; textDrawVisible is set whenever a text becomes
	 * visible in the preview and is cleared on play, on exit and in onDestroy.
	 */
	public static boolean textDrawVisible = false;
	/**
	 * Size of the GL preview in pixels; text offsets are stored in this coordinate space, and
	 * applyCellMatrix rescales a text whose recorded textModifyViewWidth/Height differs from these
	 * values.
	 */
	public static int glViewWidth = 0;
	public static int glViewHeight = 0;
	public static boolean textEditEnabled = true;

	/**
	 * Holds this, so that anonymous listeners and handlers can pass the activity as a Context.
	 */
	private ConfigTextActivity activity;
	private final String tag = "ConfigTextActivity";
	/**
	 * Built in rebuildPreviewPlayer on the first window focus; until then it is null, and
	 * PlaybackHandler drops every message.
	 */
	private ClipTimeline previewController;

	private VideoPlayer player;
	private FrameLayout commonPreviewContainer;
	private RelativeLayout glViewContainer;
	private FrameLayout previewContainer;
	private FreePuzzleView puzzleView;
	private MediaDatabase mediaDatabase;
	/**
	 * Backup of the text list taken when the screen opens, written by backupThread; exitWithResult
	 * puts it back into mediaDatabase only when the user discards.
	 */
	private ArrayList<TextEntity> textEntities;
	private Thread backupThread;
	/**
	 * The text currently being edited; gesture, timeline, style and delete paths all read and
	 * modify it, and it is null whenever no text covers the render time.
	 */
	private TextEntity findText;
	/**
	 * Cell found when a timeline touch ends; onHandleMoved and onHandleDragged push the dragged
	 * time range into it while it is set.
	 */
	private PuzzleCell selectedCell;

	private Toolbar toolbar;

	private ImageButton deleteTextButton;
	private ImageButton addTextButton;
	private Button previewButton;
	private Button setTextButton;
	private Button durationButton;
	private ImageView tabIndicator;
	private TextTimelineView timelineView;

	private TextView lengthText;
	private TextView seekText;

	private RecyclerView effectRecycler;
	private RecyclerViewHorizontalAdapter effectAdapter;
	/**
	 * A PlaybackHandler on the main thread; most code paths send message 13 here after changing a
	 * TextEntity so that the preview redraws its effects.
	 */
	private Handler uiHandler;
	private AudioClipService audioService = null;
	private VoiceClipService voiceService = null;
	private FxSoundService fxSoundService = null;
	/**
	 * Clip index seen on the previous progress message, -1 before the first one; a change triggers
	 * the video/image switch handling in PlaybackHandler case 3.
	 */
	int lastRenderClip = -1;
	/**
	 * Total preview length in milliseconds; it stays 0 until the controller's media data is read,
	 * and seekPreviewToMsec ignores every seek while it is 0.
	 */
	private int durationMsec;
	/**
	 * Set while case 13 runs refreshFx, so that a nested message 13 arriving during the refresh is
	 * skipped.
	 */
	private boolean isApplyingText = false;

	private Button popupOkButton;

	float totalDuration = 0;
	private LinearLayout colorPage;
	private ColorPickerOvalView colorOvalView;
	private ColorPickerSeekBar colorSeekBar;
	/**
	 * Colour for the next text and the colour picked in the popup; -1 until the colour seek bar or
	 * loadTextState sets it.
	 */
	private int selectedColor = -1;

	private LinearLayout effectPage;
	private LinearLayout fontPage;
	private RecyclerView fontRecycler;
	private DefaultFontAdapter defaultFontAdapter;
	/**
	 * Font key used for new texts and matched against fontNames and myFontNames to highlight the
	 * current font.
	 */
	private String selectedFontType = "0";

	/**
	 * Keys of the application's default font map in reversed iteration order; the default-font
	 * page shows them and its click handler indexes into this list.
	 */
	List<String> fontNames;
	private LinearLayout myFontPage;
	private HorizontalScrollView myFontScroll;
	private GridView myFontGrid;
	/**
	 * First entry "more_font", then every custom typeface name; rebuilt by loadFonts and
	 * applyFontByName.
	 */
	List<String> myFontNames;
	private DisplayMetrics displayMetrics;
	private FontAdapter myFontAdapter;

	private boolean isRestarted;
	private PopupWindow fontPopup;
	/**
	 * Centre position, in GL pixels, for the next text that is added; loadTextState copies it from
	 * the selected text, and (0,0) means "use the view centre" in addTextFromMaterial.
	 */
	private float textOffsetX = 0;
	private float textOffsetY = 0;
	/**
	 * Effect material path and id of the last selected text; addTextFromMaterial clones that text
	 * when the path is set and useCurrent is true.
	 */
	private String selectedSubtitlePath = null;
	private int selectedTextId = -1;
	/**
	 * Font size for new plain texts; baseTextSize is the reference size used to measure borders
	 * and to detect that the size was never changed.
	 */
	private float textSize = 50;
	/**
	 * subtitleScale captured when a touch or drag starts; pinch scaling multiplies it by the
	 * gesture scale, so the scale is always computed from the size at the start of the gesture.
	 */
	private float subtitleScaleBase;
	private float baseTextSize = 50;
	/**
	 * Labels used only in log events, one per default-font position; positions past the end are
	 * logged as OTHER.
	 */
	private String[] fontTypeNames = { "AA_NORMAL", "CYILLIC_FONT_LOBSTER",
			"IMPACT", "POINTY", "HELVETICA_NEUE_LT_PRO_BD", "UN_FINISHED",
			"FUTURA_MD_BT", "DIDOT", "BIRTH_OF_A_HERO" };
	private int popupDelayTime = 0;
	private int seekStepMs = 500;
	/**
	 * Time in seconds and clip index the editor was showing; they decide where the preview opens
	 * and which clip range the player prepares first.
	 */
	private float editorRenderTime = 0;
	private int editorClipIndex = 0;
	/**
	 * The first lookup of a text uses the timeline cursor and corrects an exact end-time hit;
	 * every later lookup uses the frame time.
	 */
	private boolean isFirstTimeline = true;
	private int activeTab = 0;
	private boolean hasFocus = false;
	/**
	 * Left edge the tab indicator last slid to; the next TranslateAnimation starts from here.
	 */
	private int tabSliderX = 0;
	/**
	 * Append clips removed from the clip list in onCreate so the preview excludes them;
	 * exitWithResult inserts them again at the same ends.
	 */
	private MediaClip appendClipHead;
	private MediaClip appendClipTail;
	/**
	 * True after any edit; onBackPressed then asks before discarding instead of leaving at once.
	 */
	private Boolean textModified = false;
	/**
	 * Duration of a removed head append clip, or 0; it is added to the preview time before every
	 * audio seek and position update, so the services' positions are shifted by that clip's
	 * length.
	 */
	private int audioOffsetMs = 0;
	private Handler timelineHandler;
	/**
	 * Every subtitle bitmap path generated during this session; exitWithResult deletes those that
	 * no kept effect text refers to.
	 */
	List<String> subtitleFilePaths = new ArrayList<>();
	/**
	 * When true, loadFonts and applyMaterialById rebuild the effect material list.
	 */
	private boolean materialListReady = false;
	/**
	 * Set by onActivityResult so that the onResume that follows skips the font reload once.
	 */
	private boolean returningFromMaterial = false;
	private boolean popupInitialized = false;
	private boolean hasAddedText = false;
	/**
	 * Controls the tick item in onPrepareOptionsMenu; it is hidden while the style popup is open
	 * and shown again when the popup is dismissed.
	 */
	private boolean nextMenuVisible = true;
	/**
	 * Drag-track recording state: onCellDragChangedList collects position segments while
	 * isDragMoving is true, and curMoveDragEntity is the last segment built.
	 */
	private FxMoveDragEntity curMoveDragEntity = null;
	private List<FxMoveDragEntity> onCellDragChangedList = null;
	/**
	 * Render time where the current drag recording begins, and the text's end time before the drag
	 * extended it to the end of the video.
	 */
	private float dragStartTime;
	private float dragEndTime;
	private boolean isDragMoving;
	/**
	 * Set after the first cell switch in onTouchAt, so that the extra rescale for a changed view
	 * size runs only for the first switch.
	 */
	private boolean hasSelectedCell;
	/**
	 * Remembers whether onPause stopped playback, so that onResume can restart it.
	 */
	boolean wasPlayingBeforePause = false;
	/**
	 * Path for each entry of the effect list at the same index, rebuilt by buildMaterialList;
	 * indexOf on it gives the adapter position to highlight.
	 */
	ArrayList<String> materialPaths = new ArrayList<>();
	float scaleFactor = 0;
	int pendingClipIndex = -1;
	/**
	 * Case 8 prepares the media only when this is true; the flag is set after rebuildPreviewPlayer
	 * queues message 8, and the handler runs only after onWindowFocusChanged returns, so the flag
	 * is already true when the message is handled.
	 */
	private boolean shouldPlayOnStart = false;
	boolean isFirstFocus = true;
	private float textStartTime = 0f;
	private float textEndTime = 0f;
	/**
	 * Set when the puzzle view had no known centre and the cell was moved to the temporary centre;
	 * the next matrix callback moves the cell once to the stored text offset and clears the flag.
	 */
	private boolean needsCenterInit;
	private int cellMarginDp = 45;
	private int gridScale = 10;
	/**
	 * Each custom-font column is widthPixels * 10 / columnDivisor wide, which is 40% of the
	 * screen: on a 1080 px screen, 1080 * 10 / 25 = 432 px.
	 */
	private int columnDivisor = 25;

	/**
	 * On connect, the service gets the project's music volume for both channels and its sound
	 * list, starts playing and is handed the player; a disconnect only clears the reference, so
	 * resumeServices binds again later.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = ((AudioClipService.AudioBinder) service).getService();
			if (audioService != null) {
				audioService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
				audioService.setSoundList(mediaDatabase.getSoundList());
				audioService.startPlay();
				audioService.setPlayer(player);
			}
		}
	};
	private ServiceConnection voiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			voiceService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			voiceService = ((VoiceClipService.VoiceBinder) service).getService();
			if (voiceService != null) {
				voiceService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
				voiceService.setVoiceList(mediaDatabase.getVoiceList());
				// Voice clips start at the current preview time in milliseconds plus the head
				// append offset, and keep the player's play state.
				voiceService.seekTo((int) (player.getRenderTime() * 1000f) + audioOffsetMs,
						player.isPlaying());
				voiceService.startPlay();
				voiceService.setPlayer(player);
			}
		}
	};
	/**
	 * Fx sound service connection; the position is only set when a player already exists, because
	 * the preview may not be built yet when the binding completes.
	 */
	private ServiceConnection fxConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			fxSoundService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			fxSoundService = ((FxSoundService.FxSoundBinder) service).getService();
			if (fxSoundService != null) {
				fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
				if (player != null) {
					fxSoundService.updatePosition((int) (player.getRenderTime() * 1000f));
				}
				fxSoundService.startPlay();
				fxSoundService.setPlayer(player);
			}
		}
	};

	/**
	 * Runs download callbacks on the main thread: message 3 comes from onDownloadError, 4 from
	 * onDownloadFinish and 5 from onDownloadStart, and each carries its data in the message
	 * Bundle.
	 */
	private Handler materialHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3: {
				DownloadTask item = (DownloadTask) msg.getData()
						.getSerializable("item");
				if (item != null) {
					if (effectAdapter != null) {
						effectAdapter.notifyDataSetChanged();
					}
					// Bytes still to download are fileSize - downloadLength; if free external
					// space is smaller, the user is told the storage is full and the network check
					// is skipped.
					if (DownloadEnvironment.getExternalAvailableBytes() < item.fileSize
							- item.downloadLength) {
						ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, 0);
						break;
					}
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
					}
				}
				break;
			}
			case 4: {
				int materialID = msg.getData().getInt("materialID");
				if (effectRecycler != null) {
					// Row views are found by tag, as "pb", "iv_down" or "tv_process" followed by
					// the material id, so that only the item being downloaded changes.
					ProgressBar pb = (ProgressBar) effectRecycler
							.findViewWithTag("pb" + materialID);
					if (pb != null && pb.getVisibility() != View.GONE) {
						pb.setVisibility(View.GONE);
					}
					ImageView iv_down = (ImageView) effectRecycler
							.findViewWithTag("iv_down" + materialID);
					if (iv_down != null && iv_down.getVisibility() != View.GONE) {
						iv_down.setVisibility(View.GONE);
					}
				}
				if (effectAdapter != null) {
					// The selected text's material id is set before the list is rebuilt, so the
					// highlight follows the text once the finished material appears in the list.
					if (findText != null) {
						effectAdapter.setSelectedMaterialId(findText.subtitleU3dId);
					}
					effectAdapter.setItems(buildMaterialList());
				}
				break;
			}
			case 5: {
				int materialID = msg.getData().getInt("materialID");
				int process = msg.getData().getInt("process");
				// A progress value of 0 changes nothing; any other value shows the progress bar
				// and the percentage label and hides the download icon.
				if (effectRecycler != null && process != 0) {
					ProgressBar pb = (ProgressBar) effectRecycler.findViewWithTag("pb" + materialID);
					if (pb != null) {
						if (pb.getVisibility() != View.VISIBLE) {
							pb.setVisibility(View.VISIBLE);
						}
						pb.setMax(100);
						pb.setProgress(process);
					}
					ImageView iv_down = (ImageView) effectRecycler.findViewWithTag("iv_down" + materialID);
					if (iv_down != null && iv_down.getVisibility() != View.GONE) {
						iv_down.setVisibility(View.GONE);
					}
					TextView tv_process = (TextView) effectRecycler.findViewWithTag("tv_process" + materialID);
					if (tv_process != null) {
						if (tv_process.getVisibility() != View.VISIBLE) {
							tv_process.setVisibility(View.VISIBLE);
						}
						tv_process.setText(process + "%");
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen size is read before setContentView because initPreviewViews sizes the preview
		// container from screenWidth.
		super.onCreate(savedInstanceState);
		activity = this;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		setContentView(R.layout.activity_conf_text);

		Intent intent = getIntent();
		mediaDatabase = (MediaDatabase) intent
				.getSerializableExtra("serializableImgData");

		// Without project data the activity keeps only its layout; none of the player, timeline or
		// button setup below runs.
		if (mediaDatabase == null) {
			return;
		}
		glViewWidth = intent.getIntExtra("glWidthEditor", screenWidth);
		glViewHeight = intent.getIntExtra("glHeightEditor", screenHeight);
		editorRenderTime = intent.getFloatExtra("editorRenderTime", 0);
		editorClipIndex = intent.getIntExtra("editorClipIndex", 0);
		ArrayList<MediaClip> clips = mediaDatabase.getClipArray();

		// A trailing append clip is removed and kept in appendClipTail, otherwise the field is
		// nulled so that exitWithResult does not insert anything.
		appendClipTail = clips.get(clips.size() - 1);
		if (appendClipTail.isAppendClip) {
			clips.remove(clips.size() - 1);
		} else {
			appendClipTail = null;
		}

		appendClipHead = clips.get(0);
		// When a head append clip is removed, the preview starts at 0 and audioOffsetMs takes the
		// head clip's duration, so that audio stays aligned with the shortened preview.
		if (appendClipHead.isAppendClip) {
			clips.remove(0);
			editorRenderTime = 0;
			audioOffsetMs = appendClipHead.duration;
		} else {
			appendClipHead = null;
		}
		// If the editor's clip index lies past the trimmed list, it is clamped to the last clip
		// and the time is set 100 ms before the end: a total of 12000 gives (12000 - 100) / 1000 =
		// 11.9 s.
		if (editorClipIndex >= clips.size()) {
			editorClipIndex = clips.size() - 1;
			editorRenderTime = (mediaDatabase.getTotalDuration() - 100) / 1000f;
		}

		// The saved copy is deep-copied on a worker thread, so textEntities can still be null for
		// a short time after onCreate returns. exitWithResult waits for the copy and puts it back
		// when the user discards, which is what undoes every edit made on this screen.
		backupThread = new Thread() {
			public void run() {
				textEntities = new ArrayList<>();
				if (mediaDatabase.getTextList() != null) {
					textEntities.addAll(ClipCopier.deepCopyList(
							mediaDatabase.getTextList()));
				}
			}
		};
		// The backup starts before any view can edit the text list, so it copies the list as it
		// was when the screen opened.
		backupThread.start();
		initPreviewViews();
		bindTextButtons();
		loadFontNames();
		initTimelineHandler();
		popupDelayTime = getResources().getInteger(
				R.integer.popup_delay_time);
	}

	private void initTimelineHandler() {
		// Handles message 10 from the timeline view by repainting it; setMEventHandler hands this
		// handler to the timeline in rebuildPreviewPlayer.
		this.timelineHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 10:
					timelineView.invalidate();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		// Unchanged work leaves without a dialog; passing false also restores the backup, which
		// equals the current list because nothing was changed.
		if (textModified) {
			this.showDiscardDialog();
		} else {
			exitWithResult(false);
		}
	}

	private void showDiscardDialog() {
		// The first button keeps the edits (true) and the second discards them (false); pressing a
		// key only dismisses the dialog.
		DialogUtils.createTipDialogWithKey(this, "",
				getString(R.string.discard_all_operations), false, false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitWithResult(true);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitWithResult(false);
					}
				}, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				}, true);
	}

	private void bindTextButtons() {
		findViewById(R.id.bt_add_font).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFontDialog();
			}
		});
		durationButton = (Button) findViewById(R.id.bt_duration_selection);
		durationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationSelector();
			}
		});
		setTextButton = (Button) findViewById(R.id.bt_text_set);
		setTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextStylePopup(v);
				Logger.logInfo("cxs", "CLICK_CONFIGTEXT_FONT_SET");
			}
		});
	}

	/**
	 * Built once in onCreate from the application's default font map; the order is reversed, so
	 * the adapter shows the keys in the opposite order to the map's iteration.
	 */
	public void loadFontNames() {
		fontNames = new ArrayList<>();
		for (String key : VideoEditorApplication.getDefaultFonts().keySet()) {
			fontNames.add(key);
		}
		Collections.reverse(fontNames);
	}

	private void initPreviewViews() {
		previewContainer = (FrameLayout) findViewById(R.id.fl_preview_container_conf_text);
		// Gives the preview container a height equal to the screen width, making it square.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				screenWidth);
		previewContainer.setLayoutParams(layoutParams);
		previewButton = (Button) findViewById(R.id.btn_preview_conf_text);
		lengthText = (TextView) findViewById(R.id.tv_length_conf_text);
		seekText = (TextView) findViewById(R.id.tv_seek_conf_text);
		timelineView = (TextTimelineView) findViewById(R.id.timeline_view_conf_text);
		addTextButton = (ImageButton) findViewById(R.id.ib_add_text_conf_text);
		deleteTextButton = (ImageButton) findViewById(R.id.ib_del_text_conf_text);
		glViewContainer = (RelativeLayout) findViewById(R.id.rl_fx_openglview_conf_text);
		commonPreviewContainer = (FrameLayout) findViewById(R.id.fl_preview_container_common);

		PreviewClickListener previewClickListener = new PreviewClickListener();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.toolbox_text));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_cross_white);

		previewContainer.setOnClickListener(previewClickListener);
		previewButton.setOnClickListener(previewClickListener);
		deleteTextButton.setOnClickListener(previewClickListener);
		addTextButton.setOnClickListener(previewClickListener);
		// Both buttons start disabled: updateTextButtons enables Add the first time it runs, and
		// the posted runnable in rebuildPreviewPlayer enables Delete once the media duration is
		// known.
		deleteTextButton.setEnabled(false);
		addTextButton.setEnabled(false);
		uiHandler = new PlaybackHandler();
		timelineView.setOnTimelineListener(this);
		seekText.setText("" + SystemUtility.getTimeMinSecFormt(0));
		puzzleView = (FreePuzzleView) findViewById(R.id.freepuzzleview_conf_text);
		puzzleView.setTouchListener(new FreePuzzleView.FreePuzzleTouchListener() {
			@Override
			public void onCellChanged(int type, Matrix matrix, float dx, float dy,
					float scaleSx, float scaleSy, float rotationChange, float[] touchPoints,
					float posX, float posY, float rotateRest, double touchDistance,
					float touchAngle, boolean multiTouch) {
				// Case 1 handles a moved cell and case 3 a scaled or rotated one; both write the
				// result into findText and post message 13 to redraw.
				switch (type) {
				case 1: {
					// If no text is selected yet, the text at the render time is taken; when none
					// exists the gesture is ignored.
					if (findText == null) {
						findText = findTextForRenderTime(player.getRenderTime());
						Logger.logInfo("xxw3", "findText is null \u627e\u4e0d\u5230\u5b57\u5e55");
						if (findText == null) {
							break;
						}
					}
					// While a drag track is recorded, each move adds a segment from the previous
					// segment's end to the current render time at the new position: starting at
					// 2.0 s, moves at 2.3 s and 2.5 s give [2.0, 2.3] and [2.3, 2.5].
					if (isDragMoving) {
						int size = onCellDragChangedList.size();
						if (size == 0) {
							curMoveDragEntity = new FxMoveDragEntity(dragStartTime,
									player.getRenderTime(), posX, posY);
							onCellDragChangedList.add(curMoveDragEntity);
						} else {
							float renderTime = player.getRenderTime();
							// A move reported at render time 0 adds no segment.
							if (renderTime > 0) {
								curMoveDragEntity = new FxMoveDragEntity(
										onCellDragChangedList.get(size - 1).endTime,
										renderTime, posX, posY);
								onCellDragChangedList.add(curMoveDragEntity);
								// Segments go straight into the text's list only when it already
								// had segments; otherwise the whole recorded list is added when
								// the drag ends.
								if (findText.moveDragList.size() > 0) {
									findText.moveDragList.add(curMoveDragEntity);
								}
							}
						}
					} else {
						// Without recording, a move edits the stored track instead of adding to
						// it: before the first segment's start the first segment moves, at or
						// after the last segment's end the last segment moves, and otherwise every
						// segment containing the render time moves.
						int size = findText.moveDragList.size();
						if (size > 0) {
							float renderTime = player.getRenderTime();
							FxMoveDragEntity first = findText.moveDragList.get(0);
							if (renderTime <= first.startTime) {
								first.posX = posX;
								first.posY = posY;
							} else {
								FxMoveDragEntity last = findText.moveDragList.get(size - 1);
								if (!(renderTime >= last.endTime)) {
									for (FxMoveDragEntity item : findText.moveDragList) {
										if (renderTime >= item.startTime && renderTime < item.endTime) {
											item.posX = posX;
											item.posY = posY;
											continue;
										}
										if (item.startTime > renderTime) {
											break;
										}
									}
								} else {
									last.posX = posX;
									last.posY = posY;
								}
							}
						}
					}
					// The cell matrix and rounded centre are written back so that the renderer and
					// the next selection see the new placement.
					matrix.getValues(findText.matrix_value);
					findText.offset_x = (int) posX;
					findText.offset_y = (int) posY;
					Message msg = new Message();
					msg.obj = findText.effectMode;
					msg.what = 13;
					uiHandler.sendMessage(msg);
					break;
				}
				case 3:
					if (findText != null) {
						if (puzzleView.getTokenList() != null) {
							PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
							// Rotation and scaled cell size are copied from the selected cell so
							// that the text keeps its on-screen bounds after the pinch.
							if (cell != null) {
								findText.rotate_init = cell.initRotation;
								PointF cellSize = cell.getScaledSize(matrix);
								findText.cellWidth = cellSize.x;
								findText.cellHeight = cellSize.y;
							}
						}
						findText.scale_sx = scaleSx;
						findText.scale_sy = scaleSy;
						// Effect texts scale from the size at the start of the gesture: a
						// subtitleScaleBase of 0.8 and a pinch of 1.5 give a subtitleScale of 1.2.
						if (findText.effectMode == 1) {
							findText.subtitleScale = subtitleScaleBase * scaleSx;
							Logger.logInfo("", "CENTER_ROTATE scale_sx: " + scaleSx + " | subtitleScale2: "
									+ findText.subtitleScale + " | findText.cellWidth:"
									+ findText.cellWidth);
						}
						// Plain font size is derived from textSize, captured at drag start, times
						// the gesture scale, so repeated events in one pinch do not compound.
						if (scaleSx > 0) {
							findText.size = Tools.calcScaledTextSize(textSize, findText.scale_sx);
						}
						matrix.getValues(findText.matrix_value);
						if (type == 3) {
							Logger.logInfo("Text", "rotate_init: " + findText.rotate_init
									+ " | rotationChange:" + rotateRest);
							findText.rotate_rest = rotateRest;
						}
						Message msg = new Message();
						msg.obj = findText.effectMode;
						msg.what = 13;
						uiHandler.sendMessage(msg);
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onUpDateChanged(int type, Matrix matrix, float dx, float dy,
					float rotationChange, float posX, float posY, boolean isSilent,
					boolean multiTouch) {
				// Marked as modified even when no text is selected, so leaving the screen
				// afterwards asks about discarding.
				textModified = true;
				if (findText == null) {
					return;
				}
				// A finished rotate or scale gesture only logs; case 3 of onCellChanged has
				// already stored its values.
				if (type == 3) {
					Logger.logInfo("Text", "onUpDateChanged rotate_init: " + findText.rotate_init
							+ " | rotationChange:" + findText.rotate_rest);
					return;
				}
				// Ends drag recording: playback pauses, the last segment runs from the previous
				// end to the current render time, and its end is at least 0.5 s after the text's
				// start; a start of 4.0 s and a render time of 4.2 s give an end of 4.5 s.
				if (isDragMoving) {
					isDragMoving = false;
					puzzleView.hideDragTrack();
					timelineView.setIsDragSelect(false);
					if (player.isPlaying()) {
						player.pause();
					}
					if (onCellDragChangedList != null && onCellDragChangedList.size() > 0) {
						float renderTime = player.getRenderTime();
						if (renderTime > 0) {
							curMoveDragEntity = new FxMoveDragEntity(0, renderTime, posX, posY);
							curMoveDragEntity.startTime = onCellDragChangedList
									.get(onCellDragChangedList.size() - 1).endTime;
							if (curMoveDragEntity.endTime - findText.startTime < 0.5f) {
								curMoveDragEntity.endTime = findText.startTime + 0.5f;
							}
							onCellDragChangedList.add(curMoveDragEntity);
						} else {
							curMoveDragEntity = onCellDragChangedList
									.get(onCellDragChangedList.size() - 1);
						}
						// The text ends at the later of the last segment's end and the end it had
						// before the drag, and gVideoEndTime is kept in milliseconds alongside it.
						if (curMoveDragEntity.endTime >= dragEndTime) {
							findText.endTime = curMoveDragEntity.endTime;
						} else {
							findText.endTime = dragEndTime;
						}
						findText.gVideoEndTime = (int) (findText.endTime * 1000f);
						if (findText.moveDragList.size() > 0) {
							findText.moveDragList.add(curMoveDragEntity);
						} else {
							findText.moveDragList.addAll(onCellDragChangedList);
						}
					} else {
						findText.endTime = dragEndTime;
						findText.gVideoEndTime = (int) (findText.endTime * 1000f);
					}
					// Recording state is cleared here, so a later message 0 in PlaybackHandler
					// finds isDragMoving false and does not add these segments again.
					onCellDragChangedList = null;
					curMoveDragEntity = null;
					// After 100 ms, the preview seeks 1 ms before the text's new end so the text
					// is still shown; the timeline and clock move there, and the cell's time range
					// and placement are refreshed.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							float seekTime = findText.endTime - 0.001f;
							seekPreviewToSec(seekTime);
							timelineView.scrollToTime((int) (seekTime * 1000f), false);
							seekText.setText(SystemUtility.getTimeMinSecFormt((int) (seekTime * 1000f)));
							PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
							if (cell != null) {
								cell.setTimeRange(findText.gVideoStartTime, findText.gVideoEndTime);
							}
							applyCellMatrix(false);
						}
					}, 100);
				} else {
					// Same rule as in onCellChanged: the segment covering the render time, or the
					// first or last segment at the edges, takes the final position.
					int size = findText.moveDragList.size();
					if (size > 0) {
						float renderTime = player.getRenderTime();
						FxMoveDragEntity first = findText.moveDragList.get(0);
						if (renderTime <= first.startTime) {
							first.posX = posX;
							first.posY = posY;
						} else {
							FxMoveDragEntity last = findText.moveDragList.get(size - 1);
							if (!(renderTime >= last.endTime)) {
								for (FxMoveDragEntity item : findText.moveDragList) {
									if (renderTime >= item.startTime && renderTime < item.endTime) {
										item.posX = posX;
										item.posY = posY;
										continue;
									}
									if (item.startTime > renderTime) {
										break;
									}
								}
							} else {
								last.posX = posX;
								last.posY = posY;
							}
						}
					}
				}
				findText.offset_x = (int) posX;
				findText.offset_y = (int) posY;
				matrix.getValues(findText.matrix_value);
				// A silent update stores the values without asking the preview to redraw; other
				// updates post message 25, which PlaybackHandler handles even while a refresh is
				// in progress.
				if (!isSilent) {
					Message msg = new Message();
					msg.obj = findText.effectMode;
					msg.what = 25;
					uiHandler.sendMessage(msg);
				}
			}

			@Override
			public void onMoveDragStateChanged(boolean startDrag) {
				// Font size is captured only for plain texts (effectMode 0), because effect texts
				// size themselves through subtitleScale, which is captured for all texts.
				if (findText != null && player != null && previewController != null) {
					if (findText.effectMode == 0) {
						textSize = findText.size;
					}
					subtitleScaleBase = findText.subtitleScale;
					// Starting a drag keeps the segments that began at or before the current
					// render time and drops the rest, so the new recording continues the old
					// track.
					if (startDrag) {
						onCellDragChangedList = new ArrayList<>();
						dragStartTime = player.getRenderTime();
						dragEndTime = findText.endTime;
						if (findText.moveDragList.size() > 0) {
							List<FxMoveDragEntity> keptList = new ArrayList<>();
							for (FxMoveDragEntity item : findText.moveDragList) {
								if (item.startTime <= dragStartTime) {
									keptList.add(item);
									continue;
								}
								// Every segment reaching this check starts after dragStartTime, so
								// its end is later too and the loop stops at the first later
								// segment.
								if (item.endTime > dragStartTime) {
									break;
								}
							}
							// Recording resumes at the end of the last kept segment: with [1,2],
							// [2,3] and [3,4], a drag at 2.5 s keeps the first two and records
							// from 3.0 s.
							if (keptList.size() > 0) {
								dragStartTime = keptList.get(keptList.size() - 1).endTime;
							} else if (puzzleView.getTokenList() != null
									&& puzzleView.getTokenList().getSelectedCell() != null) {
								PointF center = puzzleView.getTokenList().getSelectedCell().getCenter();
								findText.offset_x = center.x;
								findText.offset_y = center.y;
							}
							findText.moveDragList = keptList;
						}
						// The text is extended to 0.01 s before the end of the video so that it
						// stays visible while playback runs during the drag; playback then starts
						// and isDragMoving is set last.
						findText.endTime = previewController.getMediaData().getTotalDuration() - 0.01f;
						Message msg = new Message();
						msg.obj = findText.effectMode;
						msg.what = 13;
						uiHandler.sendMessage(msg);
						if (!player.isPlaying()) {
							player.play();
						}
						isDragMoving = true;
					}
				}
			}

			@Override
			public void onTouchDown() {
				if (findText != null) {
					// The scale base and the next-text fields are refreshed at every touch, so a
					// later pinch or add uses this text's current values.
					subtitleScaleBase = findText.subtitleScale;
					loadTextState(findText);
				}
			}

			@Override
			public void onDoubleTap() {
				// Editing the words is blocked while a drag track is recorded.
				if (!isDragMoving) {
					showEditTextDialog();
				}
			}

			@Override
			public void onTouchAt(float x, float y) {
				// Hit-tests the cells visible at the render time; selection changes only when the
				// touched cell belongs to another text.
				if (findText != null && player != null
						&& puzzleView.getTokenList() != null) {
					float renderTime = player.getRenderTime();
					PuzzleCell cell = puzzleView.getTokenList()
							.findCellAtPoint(0, findText.TextId, (int) (renderTime * 1000f), x, y);
					if (cell != null && findText.TextId != cell.textId) {
						// The old text loses its fade-show flag and the new one gets it, so only
						// the selected text is highlighted in the preview.
						findText.subtitleIsFadeShow = 0;
						findText = timelineView.findEntityById(cell.textId);
						if (findText != null) {
							findText.subtitleIsFadeShow = 1;
							timelineView.setCurTextEntity(findText);
							puzzleView.getTokenList().selectCell(0, findText.TextId);
							// For the first switch only, a text last edited at another preview
							// size is rescaled once before the regular placement below.
							if (!hasSelectedCell && (findText.textModifyViewWidth != glViewWidth
									|| findText.textModifyViewHeight != glViewHeight)) {
								applyCellMatrix(false);
							}
							// For an effect text (effectMode 1) the placement also posts message
							// 13, because its bitmap must be redrawn at the new position.
							applyCellMatrix(findText.effectMode == 1);
							hasSelectedCell = true;
							puzzleView.setIsDrawShow(true);
							// Moves the chosen text to the end of the sort order so that it is
							// drawn above overlapping texts.
							mediaDatabase.updateTextSort(findText);
							loadTextState(findText);
						}
					}
				}
			}

			@Override
			public void onDragSelectChanged(boolean selected) {
				timelineView.setIsDragSelect(selected);
				if (selected) {
					Logger.logInfo("cxs", "CLICK_TOUCH_EVENT_TEXT_DRAG_POINT");
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts like Back (with the discard check), while the tick keeps the edits and leaves
		// at once.
		boolean result = true;
		int res = item.getItemId();
		if (res == android.R.id.home) {
			onBackPressed();
		} else if (res == R.id.action_next_tick) {
			exitWithResult(true);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The tick is hidden while the style popup is open, so the popup's own OK button closes
		// the edit first.
		if (nextMenuVisible) {
			menu.findItem(R.id.action_next_tick).setVisible(true);
		} else {
			menu.findItem(R.id.action_next_tick).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hasFocus = false;
		// Only an actual pause sets wasPlayingBeforePause; otherwise the flag is cleared so
		// onResume does not start playback.
		if (player != null && player.isPlaying()) {
			wasPlayingBeforePause = true;
			player.pause();
			player.pauseVideo();
			pauseServices();
		} else {
			wasPlayingBeforePause = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isRestarted = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		VideoEditorApplication.getInstance().currentActivity = this;

		if (player != null) {
			player.setActive(true);
		}
		// Playback restarts 800 ms after resume, together with the video decoder and the audio
		// services, and the play button is hidden.
		if (wasPlayingBeforePause) {
			wasPlayingBeforePause = false;
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					player.play();
					player.startVideo();
					resumeServices();
					previewButton.setVisibility(View.GONE);
				}
			}, 800);
		}
		// Fonts are reloaded on a normal resume but skipped once after a material or font picker
		// returns, because onActivityResult already handles that case.
		if (!returningFromMaterial) {
			loadFonts();
		}
		returningFromMaterial = false;
	}

	/**
	 * A connected service is restarted; a missing one is bound, and its connection callback starts
	 * it.
	 */
	private synchronized void resumeServices() {
		if (audioService != null) {
			audioService.startPlay();
		} else {
			bindAudioService();
		}
		if (voiceService != null) {
			voiceService.startPlay();
		} else {
			bindVoiceService();
		}
		if (fxSoundService != null) {
			fxSoundService.startPlay();
		} else {
			bindFxSoundService();
		}
	}

	/**
	 * Restarts the video decoder for a video clip at the in-clip position: render 5.0 s, clip
	 * start 3.0 s and trim 1.0 s give 3.0 s, so seekVideo(3010) is posted and then startVideo.
	 */
	private void seekVideoClipForTime(float s) {
		if (player == null || previewController == null) {
			return;
		}
		// The clip is chosen by the given time, while the in-clip offset below is taken from the
		// player's current render time.
		int clipIndex = previewController.getClipIndexByTime(s);
		ArrayList<MediaClipEntity> clips = previewController.getMediaData().getClipList();
		if (clips != null) {
			Logger.logInfo("ClearVideoPath",
					"EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:"
							+ clipIndex);
			MediaClipEntity currentClip = clips.get(clipIndex);
			if (currentClip.type != MediaType.Image) {
				float tmpS = player.getRenderTime()
						- currentClip.gVideoClipStartTime
						+ currentClip.trimStartTime;
				Logger.logInfo(tag,
						"prepared==="
								+ player.getRenderTime()
								+ "==="
								+ currentClip.gVideoClipStartTime
								+ "==="
								+ currentClip.trimStartTime);
				// Positions within 0.1 s of the trimmed start are not sought; the video only
				// restarts.
				if (tmpS > 0.1) {
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Logger.logInfo(
									"Seek",
									"seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
							player.seekVideo((int) (tmpS * 1000f) + 10);
						}
					}, 0);
				}
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (player != null) {
							player.startVideo();
						}
					}
				}, 0);
			}
		}
	}

	@Override
	public void onScrollPositionChanged(int position) {
		// Scrolling hides the text overlay and puts the player in seeking mode; onSeekRequested
		// clears seeking 200 ms after the touch ends.
		textDrawVisible = false;
		int ms = timelineView.positionToMsec((float) position);
		Logger.logInfo(tag, "================>" + ms);
		seekText.setText(SystemUtility.getTimeMinSecFormt(ms));
		player.setSeeking(true);
		seekPreviewToMsec(ms);
	}

	@Override
	public void onEntitySelected(TextEntity textEntity) {
	}

	@Override
	public void onTimelineTouched(TextTimelineView view) {
		// Touching the timeline stops playback and all three audio services and brings back the
		// play button and the overlay.
		if (player != null && player.isPlaying()) {
			player.pause();
			player.setPlayMode(-1);
			if (voiceService != null) {
				voiceService.pausePlay();
			}
			if (audioService != null) {
				audioService.pausePlay();
			}
			if (fxSoundService != null) {
				fxSoundService.pausePlay();
			}
			previewButton.setVisibility(View.VISIBLE);
			puzzleView.setVisibility(View.VISIBLE);
		}
		if (puzzleView != null) {
			textDrawVisible = false;
			puzzleView.setIsDrawShowAll(false);
		}
		// The style and duration buttons stay hidden until onSeekRequested finds a text at the new
		// position.
		setTextButton.setVisibility(View.GONE);
		durationButton.setVisibility(View.GONE);
	}

	@Override
	public void onSeekRequested(boolean fromTouchUp, float f) {
		Logger.logInfo("xxw2", "onTouchTimelineUp:" + fromTouchUp);
		// On touch up, the preview snaps inside the text under the cursor at its nearer edge: for
		// a text from 2.0 to 6.0 s, 4.5 s jumps to 5.999 s and 3.0 s jumps to 2.001 s.
		if (fromTouchUp) {
			findText = findTextForRenderTime(f);
			if (findText != null) {
				// Second-based times are rebuilt from the millisecond fields, undoing the
				// one-second widening applied by onHandleMoved.
				findText.startTime = findText.gVideoStartTime / 1000f;
				findText.endTime = findText.gVideoEndTime / 1000f;
				float seekTime;
				if (f >= (findText.startTime + findText.endTime) / 2) {
					seekTime = findText.endTime - 0.001f;
				} else {
					seekTime = findText.startTime + 0.001f;
				}
				seekPreviewToSec(seekTime);
				timelineView.scrollToTime((int) (seekTime * 1000f), false);
				seekText.setText(SystemUtility
						.getTimeMinSecFormt((int) (seekTime * 1000f)));
				selectedCell = puzzleView.getTokenList().findCellAtTime(0,
						(int) (f * 1000f));
			}
		} else {
			// Without touch up, the cell remembered from the last touch up is dropped and the text
			// is found at the player's render time.
			selectedCell = null;
			if (player != null) {
				float renderTime = player.getRenderTime();
				findText = timelineView.findEntityAtSeconds(renderTime);
			}
		}
		if (findText != null) {
			updateTextButtons(findText);
			puzzleView.getTokenList().selectCell(0, findText.TextId);
			textDrawVisible = true;
			puzzleView.setIsDrawShow(true);
			// A text without a stored matrix has no cell yet, so initTextMatrix creates one;
			// otherwise the existing cell is placed from the stored values.
			if (findText.matrix_value == null) {
				initTextMatrix();
			} else {
				// 上次编辑过,从参数获取进行绘制
				selectedCell = puzzleView.getTokenList().getSelectedCell();
				if (selectedCell != null) {
					applyCellMatrix(false);
				}
			}
			Message message = new Message();
			message.obj = findText.effectMode;
			message.what = 13;
			uiHandler.sendMessage(message);
			mediaDatabase.updateTextSort(findText);
		}
		// Called again with the possibly null result, so the style and duration buttons disappear
		// when no text covers the position.
		updateTextButtons(findText);
		// After 200 ms every bound audio service seeks to the new time plus the head offset, and
		// seeking mode ends.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					audioService.seekTo((int) (player.getRenderTime() * 1000f) + audioOffsetMs,
							player.isPlaying());
				}
				if (voiceService != null) {
					voiceService.seekTo((int) (player.getRenderTime() * 1000f) + audioOffsetMs,
							player.isPlaying());
				}
				if (fxSoundService != null) {
					fxSoundService.seekTo((int) (player.getRenderTime() * 1000f) + audioOffsetMs,
							player.isPlaying());
				}
				player.setSeeking(false);
			}
		}, 200);
	}

	/**
	 * Returns the text at the render time; only the first call uses the timeline cursor instead of
	 * the frame lookup.
	 */
	private TextEntity findTextForRenderTime(float renderTime) {
		Logger.logInfo(tag, "====>findTextEntityForRenderTime");
		TextEntity textEntity;
		if (isFirstTimeline) {
			isFirstTimeline = false;
			textEntity = timelineView.selectEntityAtCursor(true);
			// If the editor time equals a text's end exactly, it moves 1 ms forward and the lookup
			// repeats at the new frame, or, at the very end of the video, moves 1 ms back.
			if (textEntity != null && editorRenderTime == textEntity.endTime) {
				if (editorRenderTime < totalDuration) {
					editorRenderTime += 0.001f;
					player.setRenderTime(editorRenderTime);
					Logger.logInfo(tag, "editorRenderTime=" + editorRenderTime);
					textEntity = timelineView
							.findEntityAtFrame((int) (editorRenderTime * 1000f));
				} else {
					editorRenderTime -= 0.001f;
					Logger.logInfo(tag, "editorRenderTime=" + editorRenderTime);
					player.setRenderTime(editorRenderTime);
				}
			}
		} else {
			textEntity = timelineView.findEntityAtFrame((int) (renderTime * 1000f));
		}
		return textEntity;
	}

	@Override
	public void onHandleMoved(int type, TextEntity entity) {
		float dragTime;
		if (type == 0) {
			if (selectedCell != null) {
				selectedCell.setTimeRange(entity.gVideoStartTime,
						entity.gVideoEndTime);
			}
			dragTime = entity.gVideoStartTime / 1000f;
			entity.startTime = dragTime - 1.0f;
			seekText.setText(SystemUtility
					.getTimeMinSecFormt(entity.gVideoStartTime));
		} else {
			if (selectedCell != null) {
				selectedCell.setTimeRange(entity.gVideoStartTime,
						entity.gVideoEndTime);
			}
			dragTime = entity.gVideoEndTime / 1000f;
			entity.endTime = dragTime + 1.0f;
			seekText.setText(SystemUtility
					.getTimeMinSecFormt(entity.gVideoEndTime));
			// The seek for an end handle stays 1 ms before the end of the video, so it remains
			// inside the last clip.
			if (dragTime >= totalDuration) {
				dragTime = totalDuration - 0.001f;
			}
		}
		textDrawVisible = true;
		Message msg = new Message();
		msg.obj = entity.effectMode;
		msg.what = 13;
		uiHandler.sendMessage(msg);
		seekPreviewToSec(dragTime);
	}

	@Override
	public void onHandleDragged(int type, TextEntity entity) {
		if (player == null) {
			return;
		}
		float dragTime;
		if (type == 0) {
			int clipIndex = seekPreviewToSec(entity.gVideoStartTime / 1000f);
			MediaClipEntity currentClip = previewController.getClip(clipIndex);
			// For a video clip, the start snaps to the frame the decoder actually reached: clip
			// start 3.0 s, trim 1.0 s and decoder position 2500 ms give (3.0 - 1.0) * 1000 + 2500
			// = 4500 ms.
			if (currentClip != null
					&& currentClip.type == MediaType.Video) {
				int curPlayingTime = MediaPin.getVideoPosition();
				Logger.logInfo("Text",
						"ConfigTextActivity onTouchThumbUp curPlayingTime:"
								+ curPlayingTime + " render_time:"
								+ player.getRenderTime() * 1000f);
				int rt = (int) ((currentClip.gVideoClipStartTime - currentClip.trimStartTime) * 1000)
						+ curPlayingTime;
				Logger.logInfo("Text",
						"ConfigTextActivity onTouchThumbUp render_time:" + rt);
				// A start at or after the end is pulled back to 500 ms before the end, and a start
				// within 20 ms of zero becomes 0.
				if (rt >= entity.gVideoEndTime) {
					rt = entity.gVideoEndTime - 500;
				}
				if (rt <= 20) {
					rt = 0;
				}
				seekPreviewToSec(rt / 1000f);
				entity.gVideoStartTime = rt;
			}
			if (selectedCell != null) {
				selectedCell.setTimeRange(entity.gVideoStartTime, entity.gVideoEndTime);
			}
			entity.startTime = entity.gVideoStartTime / 1000f;
			puzzleView.getTokenList().selectCell(0, entity.TextId);
			dragTime = entity.startTime;
		} else {
			// A text with a drag track may not end within the last 100 ms of the video, so its end
			// is clamped to total - 100 ms.
			if (entity.moveDragList.size() > 0 && previewController != null
					&& entity.gVideoEndTime >= previewController.getMediaData()
							.getTotalDuration() * 1000f - 100) {
				entity.gVideoEndTime = (int) (previewController.getMediaData()
						.getTotalDuration() * 1000f - 100);
			}
			if (selectedCell != null) {
				selectedCell.setTimeRange(entity.gVideoStartTime, entity.gVideoEndTime);
			}
			entity.endTime = entity.gVideoEndTime / 1000f;
			puzzleView.getTokenList().selectCell(0, entity.TextId);
			// The preview shows the frame 1 ms before the new end so that the text is still
			// visible.
			dragTime = entity.endTime - 0.001f;
			seekPreviewToSec(dragTime);
		}
		timelineView.scrollToTime((int) (dragTime * 1000f), false);
		seekText.setText(SystemUtility.getTimeMinSecFormt((int) (dragTime * 1000f)));
		updateTextButtons(entity);
		final PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
		if (cell != null) {
			cell.setTimeRange(entity.gVideoStartTime, entity.gVideoEndTime);
		}
		if (entity.moveDragList.size() > 0) {
			applyCellMatrix(false);
		}
		// After 50 ms, the cell is shown only while the render time lies inside its range, because
		// the drag may have moved the range off the cursor.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (player != null && cell != null) {
					int mCurposition = (int) (player.getRenderTime() * 1000f);
					if (mCurposition >= cell.startMsec
							&& mCurposition < cell.endMsec) {
						textDrawVisible = true;
						puzzleView.setIsDrawShow(true);
					} else {
						puzzleView.setIsDrawShow(false);
					}
				}
			}
		}, 50);
		textModified = true;
		Message msg = new Message();
		msg.obj = entity.effectMode;
		msg.what = 13;
		uiHandler.sendMessage(msg);
	}

	private void exitWithResult(final boolean isComplete) {
		// Subtitle bitmaps are cleaned up on a background thread: when discarding, every generated
		// file is deleted; when keeping, a file survives only if an effect text in the final list
		// uses it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String path : subtitleFilePaths) {
						// a generated subtitle file is kept only if a saved effect text still uses it
						boolean isDelete = true;
						if (isComplete) {
							Iterator<TextEntity> iterator = mediaDatabase.getTextList().iterator();
							while (iterator.hasNext()) {
								TextEntity d = iterator.next();
								if (d.effectMode == 1 && d.subtitleTextPath.equals(path)) {
									isDelete = false;
								}
							}
						}
						if (isDelete) {
							FileUtil.deleteFile(StoragePaths.getSubtitleCacheDir() + path);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Discarding waits for the backup copy to finish and then puts it back as the text list.
		if (!isComplete) {
			awaitBackup(backupThread);
			mediaDatabase.setTextList(textEntities);
		}
		// Append clips are reinserted at both ends so the editor receives the clip list in its
		// full form.
		if (appendClipHead != null) {
			mediaDatabase.getClipArray().add(0, appendClipHead);
		}
		if (appendClipTail != null) {
			mediaDatabase.getClipArray().add(mediaDatabase.getClipArray().size(), appendClipTail);
		}
		// The player and its GL view are released and every audio service is unbound before the
		// result is sent, so nothing keeps playing after finish.
		if (player != null) {
			player.stopVideo();
			player.release();
		}
		glViewContainer.removeAllViews();
		unbindAllServices();
		Intent intent = new Intent(this, EditorActivity.class);
		intent.putExtra("serializableImgData", mediaDatabase);
		intent.putExtra("glWidthConfig", glViewWidth);
		intent.putExtra("glHeightConfig", glViewHeight);
		// Result code 8 tells the editor whether the text edit was kept; the sticker and draw
		// flags are always true.
		intent.putExtra("isConfigTextEditor", isComplete);
		intent.putExtra("isConfigStickerEditor", true);
		intent.putExtra("isConfigDrawEditor", true);
		setResult(8, intent);
		textDrawVisible = false;
		finish();
	}

	@Override
	public void onDestroy() {
		if (timelineView != null) {
			timelineView.release();
		}
		if (puzzleView != null) {
			puzzleView.release();
		}
		textDrawVisible = false;
		super.onDestroy();
	}

	/**
	 * A connected service is restarted and handed the current player; otherwise binding is
	 * requested and audioConnection does the setup when the service arrives.
	 */
	private synchronized void bindAudioService() {
		if (audioService != null) {
			audioService.startPlay();
			audioService.setPlayer(player);
		} else {
			bindService(new Intent(activity, AudioClipService.class),
					audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private synchronized void bindVoiceService() {
		if (voiceService != null) {
			voiceService.startPlay();
			voiceService.setPlayer(player);
		} else {
			bindService(new Intent(activity, VoiceClipService.class),
					voiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private synchronized void bindFxSoundService() {
		if (fxSoundService != null) {
			fxSoundService.startPlay();
			fxSoundService.setPlayer(player);
		} else {
			bindService(new Intent(this, FxSoundService.class), fxConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stops playback before unbinding; any exception from unbinding is caught and printed, so the
	 * other services are still unbound by unbindAllServices.
	 */
	private synchronized void unbindAudioService() {
		try {
			if (audioService != null) {
				audioService.stopPlay();
				unbindService(audioConnection);
				audioService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void unbindVoiceService() {
		try {
			if (voiceService != null) {
				voiceService.stopPlay();
				unbindService(voiceConnection);
				voiceService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void unbindFxSoundService() {
		try {
			if (fxSoundService != null) {
				fxSoundService.stopPlay();
				unbindService(fxConnection);
				fxSoundService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the play button is pressed, so that every audio track is ready as the preview
	 * starts.
	 */
	private synchronized void bindAllServices() {
		bindAudioService();
		bindVoiceService();
		bindFxSoundService();
	}

	private synchronized void unbindAllServices() {
		unbindAudioService();
		unbindVoiceService();
		unbindFxSoundService();
	}

	private synchronized void pauseServices() {
		if (audioService != null) {
			audioService.pausePlay();
		}
		if (voiceService != null) {
			voiceService.pausePlay();
		}
		if (fxSoundService != null) {
			fxSoundService.pausePlay();
		}
	}

	private void seekPreviewToMsec(int ms) {
		// Seeks are ignored while playing or before the duration is known, so timeline scroll
		// events during playback do not fight the player.
		if (player.isPlaying() || durationMsec == 0) {
			return;
		}
		// A request for exactly the end moves 1 ms back so it still falls in the last clip: 12000
		// ms becomes 11.999 s.
		float s = ms == durationMsec ? ms - 1 : ms;
		s = s / 1000f;
		player.setRenderTime(s);
		ArrayList<MediaClipEntity> currentEffect = previewController.getMediaData().getClipList();
		if (currentEffect != null) {
			MediaClipEntity mediaClip = currentEffect.get(previewController
					.getClipIndexByTime(s));
			// Video clips also move the decoder to the in-clip time; a negative in-clip time
			// leaves the decoder where it is.
			if (mediaClip.type == MediaType.Video) {
				float tmpS = s - mediaClip.gVideoClipStartTime
						+ mediaClip.trimStartTime;
				if (tmpS >= 0) {
					ms = (int) (tmpS * 1000f);
					player.seekVideo(ms);
				}
			}
		}
	}

	private void updateTextButtons(TextEntity curText) {
		// A present text is marked as highlighted and gets the style and duration buttons; with
		// null both buttons are hidden.
		if (curText != null) {
			curText.subtitleIsFadeShow = 1;
			setTextButton.setVisibility(View.VISIBLE);
			durationButton.setVisibility(View.VISIBLE);
			if (!hasAddedText) {
				showDurationSelectorLater();
			}
		} else {
			setTextButton.setVisibility(View.GONE);
			durationButton.setVisibility(View.GONE);
		}
		// The first call enables the add button, which starts disabled in initPreviewViews.
		if (!addTextButton.isEnabled()) {
			addTextButton.setEnabled(true);
		}
	}

	private void rebuildPreviewPlayer() {
		// Any previous player is detached and released before FxManager is reset and a new player
		// is created at the GL size.
		if (player != null) {
			glViewContainer.removeView(player.getView());
			player.release();
			player = null;
		}
		FxManager.initFxManager();
		previewController = null;
		player = new VideoPlayer(this, uiHandler);
		RelativeLayout.LayoutParams gpParams = new RelativeLayout.LayoutParams(
				glViewWidth, glViewHeight);
		player.getView().setLayoutParams(gpParams);
		FxManager.setScreenSize(glViewWidth, glViewHeight);
		player.getView().setVisibility(View.VISIBLE);

		glViewContainer.removeAllViews();
		glViewContainer.addView(player.getView());
		glViewContainer.setVisibility(View.VISIBLE);
		puzzleView.setVisibility(View.VISIBLE);
		commonPreviewContainer.setLayoutParams(new FrameLayout.LayoutParams(
				glViewWidth, glViewHeight, Gravity.CENTER));
		// Always true here, because previewController was nulled above; the player opens at the
		// editor's time and prepares only the editor's clip range first.
		if (previewController == null) {
			player.setRenderTime(editorRenderTime);
			player.setClipRange(editorClipIndex, editorClipIndex + 1);
			previewController = new ClipTimeline(this, player,
					uiHandler);
			// Message 8 is queued before the controller's media data is read; PlaybackHandler
			// prepares the media only once shouldPlayOnStart is true.
			Message message = new Message();
			message.what = 8;
			uiHandler.sendMessage(message);
			// Posted so that it runs after the controller exists; the duration is read here and
			// initialises the timeline, the length label and the delete button.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (previewController.getMediaData() != null) {
						totalDuration = previewController
								.getMediaData().getTotalDuration();
						durationMsec = (int) (totalDuration * 1000f);
						timelineView.init(mediaDatabase, durationMsec);
						timelineView.setMEventHandler(timelineHandler);
						lengthText.setText(""
								+ SystemUtility.getTimeMinSecFormt((int) (totalDuration * 1000f)));
						Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE",
								"changeGlViewSizeDynamic--->" + totalDuration);
					}
					deleteTextButton.setEnabled(true);
				}
			});
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The field is set true whatever focus state is reported; the full set-up below runs only
		// on the first focus with project data, once the window has a size.
		this.hasFocus = true;
		if (mediaDatabase != null && isFirstFocus) {
			isFirstFocus = false;
			findText = mediaDatabase.findTextByTime(editorRenderTime);
			// An effect text at the opening time is marked visible before the player is built, so
			// it appears in the first rendered frame.
			if (findText != null && findText.effectMode == 1) {
				findText.subtitleIsFadeShow = 1;
				textDrawVisible = true;
			}
			rebuildPreviewPlayer();
			uiHandler.post(new Runnable() {
				@Override
				public void run() { // 针对视频时间
					// Posted after the rebuild: it seeks the editor clip's video to trim + (editor
					// time - clip start), moves the timeline and clock there, and loads all text
					// cells.
					MediaClip cur = mediaDatabase.getClip(editorClipIndex);
					if (cur != null && cur.mediaType == VideoEditData.VIDEO_TYPE) {
						float startTime = previewController
								.getClipStartTime(editorClipIndex);
						player.seekVideo(cur.getTrimStartTime()
								+ (int) ((editorRenderTime - startTime) * 1000f));
					}
					timelineView.scrollToTime((int) (editorRenderTime * 1000f), false);
					seekText.setText(SystemUtility.getTimeMinSecFormt((int) (editorRenderTime * 1000f)));
					initTimelineTexts();
				}
			});
			shouldPlayOnStart = true;
		}
	}

	/**
	 * Returns the clip index at s, or 0 when there is no player; for a video clip the decoder
	 * moves as well: s = 7.5 s, clip start 6.0 s and trim 2000 ms give 2000 + 1500 = 3500 ms.
	 */
	private int seekPreviewToSec(float s) {
		int clipIndex;
		if (player == null) {
			clipIndex = 0;
		} else {
			player.setRenderTime(s);
			clipIndex = previewController.getClipIndexByTime(s);
			MediaClip clip = mediaDatabase.getClip(clipIndex);
			if (clip != null && clip.mediaType == VideoEditData.VIDEO_TYPE) {
				float clipStartTime = previewController.getClipStartTime(clipIndex);
				player.seekVideo(clip.getTrimStartTime() + (int) ((s - clipStartTime) * 1000f));
			}
		}
		return clipIndex;
	}

	private void initTextMatrix() {
		// Posted to the main thread; it creates the cell for the selected text at its stored
		// offset and gives the text a fresh 3x3 matrix buffer.
		uiHandler.post(new Thread() {
			public void run() {
				findText.matrix_value = new float[9];
				final PuzzleCell cell = puzzleView.addCell(findText.title, findText.border, 0,
						findText.effectMode, findText.offset_x,
						findText.offset_y);
				puzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
					@Override
					public void onCellDeleteRequested(PuzzleCell deleteCell) {
						showDeleteSubtitleDialog(deleteCell);
					}
				});
				// The text takes the highlight lines computed by the new cell, and its size,
				// colour, font and time range are applied to the cell.
				findText.hightLines = cell.highlightLines;
				cell.setTextSize(findText.size);
				cell.setColor(findText.color);
				cell.setFont(null, findText.font_type);
				cell.setTimeRange(
						(int) (findText.startTime * 1000f),
						(int) (findText.endTime * 1000f));
				puzzleView.setVisibility(View.VISIBLE);
				cell.setEditing(false);
				cell.setId(findText.TextId);
				cell.setCellListener(new PuzzleCell.PuzzleCellListener() {
					@Override
					public void onCellMatrixChanged(float[] touchPoints,
							Matrix cellMatrix) {
						// Each matrix change first recentres the cell on the stored offset; when
						// the view had no centre yet, the cell moves once to that offset, then the
						// matrix and centre are written back to the text.
						if (findText != null) {
							cell.setCenter(findText.offset_x, findText.offset_y);
							if (needsCenterInit
									&& (int) cell.getCenter().y != findText.offset_y) {
								needsCenterInit = false;
								Logger.logDebug("xxw2", "OnInitCell centerY:"
										+ cell.getCenter().y
										+ "  | textPosY:"
										+ findText.offset_y);
								puzzleView.moveSelectedCell((float) (int) findText.offset_x,
										(float) (int) findText.offset_y);
							}
							cell.getMatrix().getValues(findText.matrix_value);
							PointF position = cell.getCenter();
							findText.offset_x = position.x;
							findText.offset_y = position.y;
							Message msg = new Message();
							msg.obj = findText.effectMode;
							msg.what = 13;
							uiHandler.sendMessage(msg);
						}
					}
				});
			}
		});
	}

	private void initTimelineTexts() {
		// A view that has not yet reported a centre gets the temporary centre, and needsCenterInit
		// makes the first matrix callback move the cell to the text's offset.
		if (puzzleView.centerX == 0 && puzzleView.centerY == 0) {
			Logger.logDebug("xxw2", "initTextFreePuzzleView centerX:"
					+ puzzleView.centerX + "  | centerY:" + puzzleView.centerY);
			Logger.logDebug("xxw2", "initTextFreePuzzleView centerTmpX:"
					+ FreePuzzleView.centerTmpX + "  | centerTmpY:"
					+ FreePuzzleView.centerTmpY);
			puzzleView.moveSelectedCell(FreePuzzleView.centerTmpX, FreePuzzleView.centerTmpY);
			needsCenterInit = true;
		}
		// With no texts, nothing is loaded and only the button state is updated at the end.
		if (mediaDatabase.getTextList().size() > 0) {
			FxConfig.textListChanged = true;
			puzzleView.setTokenList("FreePuzzleViewFxTextEntity");
			// 加载数据
			for (TextEntity text : mediaDatabase.getTextList()) {
				// Only texts with a saved matrix get a cell here; the others get one from
				// initTextMatrix when they are selected.
				if (text.matrix_value != null) {
					// A saved border whose first two values are not both zero is replaced by {0,
					// 0, width, height}, measured at baseTextSize in the text's font.
					if (text.border[0] != 0 || text.border[1] != 0) {
						// 重新保存下, 兼容
						int[] widthHeight = TextMeasurer.measureText(text.title,
								baseTextSize, text.font_type);
						text.setBorder(new int[] { 0, 0, widthHeight[0],
								widthHeight[1] });
					}
					PuzzleCell cell = puzzleView.addCell(text.title, text.border,
							0, text.effectMode, text.offset_x, text.offset_y);
					puzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
						@Override
						public void onCellDeleteRequested(PuzzleCell deleteCell) {
							showDeleteSubtitleDialog(deleteCell);
						}
					});
					cell.setId(text.TextId);
					cell.setTimeRange(
							(int) (text.startTime * 1000f),
							(int) (text.endTime * 1000f));
					cell.setCellListener(new PuzzleCell.PuzzleCellListener() {
						@Override
						public void onCellMatrixChanged(
								float[] touchPoints, Matrix cellMatrix) {
						}
					});
					puzzleView.setResetLayout(false);
					puzzleView.setBorder(text.border);
					cell.setEditing(false);
					cell.setTextSize(text.freeTextSize);
					cell.setColor(text.color);
					cell.setFont(null, text.font_type);
					cell.setTimeRange(
							(int) (text.startTime * 1000f),
							(int) (text.endTime * 1000f));
					// A stored initial rotation is restored and autoRotate turned off, so the cell
					// keeps that rotation instead of computing one.
					if (text.rotate_init != 0) {
						cell.initRotation = text.rotate_init;
						cell.autoRotate = false;
					}
					Matrix matrix = new Matrix();
					matrix.setValues(text.matrix_value);
					cell.setMatrix(matrix);
					// Texts with a sort index of 0 or more also overwrite the next-text fields, so
					// the last loaded one decides the defaults for the next add.
					if (text.sort > -1) {
						loadTextState(text);
					}
				}
			}
			// Afterwards the text at the preview time is selected; with no saved matrix its cell
			// is created now.
			float renderTime = player.getRenderTime();
			findText = findTextForRenderTime(renderTime);
			if (findText != null) {
				findText.subtitleIsFadeShow = 1; // 当前选中字幕显示
				textDrawVisible = true;
				// 首次没有参数进行绘制初始化
				if (findText.matrix_value == null) {
					puzzleView.setIsDrawShow(true);
					initTextMatrix();
				} else {
					puzzleView.getTokenList().selectCell(0, findText.TextId);
					// Placement is delayed 250 ms so the cells added above are in the view before
					// the selected one is positioned.
					uiHandler.postDelayed(new Thread() {
						public void run() {
							puzzleView.setVisibility(View.VISIBLE);
							puzzleView.setIsDrawShow(true);
							// the preview size changed since the text was last edited
							boolean flag = (findText.textModifyViewWidth != glViewWidth
									|| findText.textModifyViewHeight != glViewHeight);
							if (flag && findText.effectMode == 1) {
								Message message = new Message();
								message.obj = findText.effectMode;
								message.what = 13;
								uiHandler.sendMessage(message);
							}
							// A text edited at another preview size is placed twice, once to
							// rescale it and once to place it at the new scale.
							if (findText.textModifyViewWidth != glViewWidth
									|| findText.textModifyViewHeight != glViewHeight) {
								applyCellMatrix(false);
							}
							applyCellMatrix(false);
							// For an effect text at a changed size, the selection runs again
							// through onSeekRequested after 500 ms, so the cell and button state
							// follow the rescaled text.
							if (flag && findText.effectMode == 1) {
								uiHandler.postDelayed(new Thread() {
									public void run() {
										onSeekRequested(false, renderTime);
									}
								}, 500);
							}
						}
					}, 250);
				}
				// The next-text fields take the selected text's values, whether or not it had a
				// matrix.
				loadTextState(findText);
			}
		}
		updateTextButtons(findText);
	}

	private void applyCellMatrix(boolean sendMsg) {
		PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
		// Puts the selected text's cell at its stored or tracked position, rescaled from the
		// preview size it was edited at: a text edited at 720x720 shown at 1080x1080 gets scale
		// min(1.5, 1.5) = 1.5, and (300, 200) becomes (450, 300).
		if (cell != null && findText != null) {
			float textWidth = findText.textModifyViewWidth == 0 ? glViewWidth
					: findText.textModifyViewWidth;
			float textHeight = findText.textModifyViewHeight == 0 ? glViewHeight
					: findText.textModifyViewHeight;
			float scale = Math.min(glViewWidth / textWidth, glViewHeight / textHeight);
			float renderTime = player.getRenderTime();
			// Every text loses its highlight first; other texts with a drag track active at the
			// render time are moved to their tracked position on the same scale.
			for (TextEntity text : mediaDatabase.getTextList()) {
				text.subtitleIsFadeShow = 0; // 其他特效不显示
				if (text.id != findText.id
						&& text.moveDragList.size() != 0
						&& renderTime >= text.startTime
						&& renderTime < text.endTime) {
					puzzleView.getTokenList().selectCell(0, text.TextId);
					float posX = text.offset_x;
					float posY = text.offset_y;
					if (text.moveDragList.size() > 0) {
						FxMoveDragEntity dragEntity = findMoveDragAt(text, renderTime);
						if (dragEntity != null) {
							posX = dragEntity.posX;
							posY = dragEntity.posY;
						}
					}
					posX = posX * glViewWidth / textWidth;
					posY = posY * glViewHeight / textHeight;
					PointF mPoint = cell.getCenter();
					if ((int) (mPoint.x) != (int) (posX)
							|| (int) (mPoint.y) != (int) (posY)) {
						puzzleView.moveSelectedCell(posX, posY);
					}
				}
			}
			// Reselecting the chosen cell here is needed, because the loop above left another cell
			// selected.
			findText.subtitleIsFadeShow = 1;
			puzzleView.getTokenList().selectCell(0, findText.TextId);
			float posX = findText.offset_x;
			float posY = findText.offset_y;
			boolean scaleResize = false;
			FxMoveDragEntity dragEntity = null;
			if (findText.moveDragList.size() > 0) {
				dragEntity = findMoveDragAt(findText, renderTime);
				if (dragEntity != null) {
					posX = dragEntity.posX;
					posY = dragEntity.posY;
				}
			}
			posX = posX * glViewWidth / textWidth;
			posY = posY * glViewHeight / textHeight;
			PointF mPoint = cell.getCenter();
			if ((int) (mPoint.x) != (int) (posX)
					|| (int) (mPoint.y) != (int) (posY)) {
				puzzleView.moveSelectedCell(posX, posY);
				scaleResize = true;
			}
			// Any scale other than 1 is applied to the cell itself, so the whole drawing scales
			// and not just its position.
			if (scale != 1) {
				puzzleView.scaleSelectedCell(scale, scale, 0);
				scaleResize = true;
			}
			// The stored size and effect scale are multiplied once, and the new preview size is
			// recorded, so the next call computes a scale of 1.
			if (scaleResize) {
				if (findText.textModifyViewWidth != glViewWidth
						|| findText.textModifyViewHeight != glViewHeight) {
					findText.size = findText.size * scale;
					if (findText.effectMode == 1) {
						findText.subtitleScale = findText.subtitleScale * scale;
					}
					findText.textModifyViewWidth = glViewWidth;
					findText.textModifyViewHeight = glViewHeight;
				}
				// The matrix is saved only when no track segment set the position; a tracked
				// position is valid for this time only and must not overwrite the base matrix.
				if (dragEntity == null) {
					cell.getMatrix().getValues(findText.matrix_value);
				}
			}
			if (sendMsg) {
				Logger.logInfo("SubtitleByStyle",
						"setFreeCellMatrix() findText.subtitleIsFadeShow:"
								+ findText.subtitleIsFadeShow);
				Message msg = new Message();
				msg.obj = findText.effectMode;
				msg.what = 13;
				uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns the track segment for a render time: the first segment before the track starts, the
	 * last one at or after the track ends, and otherwise the segment whose window [previous end,
	 * own end) contains the time.
	 */
	private FxMoveDragEntity findMoveDragAt(TextEntity text, float renderTime) {
		if (text != null) {
			int count = text.moveDragList.size();
			if (count > 0) {
				FxMoveDragEntity dragEntity = text.moveDragList.get(0);
				if (renderTime <= dragEntity.startTime) {
					return dragEntity;
				}
				float startTime = dragEntity.startTime;
				dragEntity = text.moveDragList.get(count - 1);
				if (!(renderTime >= dragEntity.endTime)) {
					// Windows start at the previous segment's end, so a gap belongs to the next
					// segment: with [1,2] and [2.5,3], time 2.2 s returns [2.5,3].
					for (FxMoveDragEntity item : text.moveDragList) {
						if (renderTime >= startTime
								&& renderTime < item.endTime) {
							return item;
						}
						startTime = item.endTime;
					}
					return null;
				}
				return dragEntity;
			}
		}
		return null;
	}

	/**
	 * Creates a text over textStartTime–textEndTime and returns false only when the database
	 * refuses the text; when useCurrent is true and the last selected text had an effect, that
	 * text is cloned instead.
	 */
	private boolean addTextFromMaterial(boolean useCurrent,
			int materialID, String path, String text) {
		// The previous selection's position, style and effect path become the defaults for the new
		// text before findText is cleared.
		loadTextState(findText);
		// Offset (0,0) means "not set" and centres the text: a 1080x1080 view gives (540, 540);
		// any other offset is clamped to the view rectangle.
		if (textOffsetX == 0f && textOffsetY == 0f) {
			textOffsetX = glViewWidth / 2;
			textOffsetY = glViewHeight / 2;
		} else {
			if (textOffsetX < 0) {
				textOffsetX = 0f;
			}
			if (textOffsetY < 0) {
				textOffsetY = 0f;
			}
			if (textOffsetX > glViewWidth) {
				textOffsetX = glViewWidth;
			}
			if (textOffsetY > glViewHeight) {
				textOffsetY = glViewHeight;
			}
		}
		findText = null;
		puzzleView.setVisibility(View.VISIBLE);
		puzzleView.setTokenList("FreePuzzleViewFxTextEntity");
		textDrawVisible = true;
		puzzleView.setIsDrawShow(true);
		// On screens whose shorter side is at least 1080 px, a text of at most 10 bytes at the
		// default size starts at size 100.
		if (Math.min(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight) >= 1080
				&& textSize == baseTextSize && (text != null) && (text.getBytes().length <= 10)) {
			textSize = 100;
		}
		// Clone path: the lookup is done inside the condition, and the copy gets the next text id,
		// sort index, the new title and the new times.
		if (useCurrent && !TextUtils.isEmpty(selectedSubtitlePath)
				&& (findText = timelineView.findEntityById(selectedTextId)) != null) {
			findText = ClipCopier.deepCopy(findText);
			findText.TextId = mediaDatabase.textCount;
			findText.sort = mediaDatabase.textSort;
			findText.id = String.valueOf(mediaDatabase.textCount);
			findText.title = text;
			findText.startTime = textStartTime;
			findText.endTime = textEndTime;
			// The end follows the material's own duration, capped by the video: start 3.0 s,
			// duration 4 s and total 10 s give 7.0 s, while a total of 3.5 s (not longer than 4 s)
			// gives 3.5 s.
			if (findText.subtitleDuration != (textEndTime - textStartTime)) {
				if (totalDuration <= findText.subtitleDuration) {
					textEndTime = totalDuration;
				} else {
					textEndTime = textStartTime + findText.subtitleDuration;
					if (textEndTime > totalDuration) {
						textEndTime = totalDuration;
					}
				}
				findText.endTime = textEndTime;
			}
			// The clone's bitmap is rendered again for the new title, and its file is tracked so
			// that exitWithResult can delete it.
			BitmapSaver.saveSubtitle(findText, glViewWidth);
			subtitleFilePaths.add(findText.subtitleTextPath);
			findText.subtitleIsFadeShow = 1;
			// Counters advance only after the clone has taken the current values, so the next text
			// gets new ones.
			mediaDatabase.textCount++;
			mediaDatabase.textSort++;
			mediaDatabase.getTextList().add(findText);
			mediaDatabase.updateText(findText);

			PuzzleCell cell = puzzleView.addCell(
					findText.title,
					findText.border, 0,
					findText.effectMode, findText.offset_x,
					findText.offset_y);
			puzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
				@Override
				public void onCellDeleteRequested(PuzzleCell deleteCell) {
					showDeleteSubtitleDialog(deleteCell);
				}
			});
			cell.setId(findText.TextId);
			cell.setTimeRange(
					(int) (findText.startTime * 1000f),
					(int) (findText.endTime * 1000f));
			puzzleView.setBorder(findText.border);
			cell.setEditing(false);
			cell.setTextSize(findText.freeTextSize);
			cell.setColor(findText.color);
			cell.setFont(null, findText.font_type);
			cell.setTimeRange(
					(int) (findText.startTime * 1000f),
					(int) (findText.endTime * 1000f));
			if (findText.rotate_init != 0) {
				cell.initRotation = findText.rotate_init;
				cell.autoRotate = false;
			}
			// The clone reuses the source text's matrix, so it appears at the same spot, scale and
			// rotation as the source.
			Matrix matrix = new Matrix();
			matrix.setValues(findText.matrix_value);
			cell.setMatrix(matrix);
			cell.setCellListener(new PuzzleCell.PuzzleCellListener() {
				@Override
				public void onCellMatrixChanged(float[] touchPoints, Matrix cellMatrix) {
					Message msg = new Message();
					msg.obj = findText.effectMode;
					msg.what = 13;
					uiHandler.sendMessage(msg);
					Logger.logInfo("xxw",
							"cur myView.getRenderTime() : " + player.getRenderTime());
					loadTextState(findText);
				}
			});
			// The effect list highlights the clone's material by its path index in materialPaths.
			if (effectAdapter != null && materialPaths != null && materialPaths.size() > 0) {
				effectAdapter.setSelectedPosition(materialPaths.indexOf(findText.subtitleU3dPath));
			}
		} else {
			// New-text path: a given path or the last text's effect path makes it an effect text
			// (1); otherwise it is plain text (0).
			int fontEffect = 0;
			if (!TextUtils.isEmpty(path)) {
				fontEffect = 1;
			} else if (useCurrent && !TextUtils.isEmpty(selectedSubtitlePath)) {
				fontEffect = 1;
				path = selectedSubtitlePath;
				if (effectAdapter != null && materialPaths != null && materialPaths.size() > 0) {
					effectAdapter.setSelectedPosition(materialPaths.indexOf(selectedSubtitlePath));
				}
			}
			findText = mediaDatabase.addText(fontEffect,
					text, textSize, selectedColor, textOffsetX, textOffsetY,
					0, textStartTime, textEndTime, selectedFontType,
					player.getView().getX(),
					player.getView().getY(), glViewWidth, glViewHeight);
			// A null from addText means the database rejected the text, and the caller gets false.
			if (findText == null) {
				ToastHelperV2.showResIdWithDuration(R.string.editor_text_info2, -1, 0);
				return false;
			}
			if (fontEffect == 1) {
				findText.subtitleU3dPath = path;
				findText.subtitleU3dId = materialID;

				// The material's config sets size, duration and placement fields, and the
				// generated subtitle file is tracked for cleanup.
				FxManager.applySubtitleConfig(findText, glViewWidth,
						glViewHeight);

				subtitleFilePaths.add(findText.subtitleTextPath);
			}
			if (fontEffect == 1) {
				if (findText.subtitleDuration != (textEndTime - textStartTime)) {
					if (totalDuration <= findText.subtitleDuration) {
						textEndTime = totalDuration;
					} else {
						textEndTime = textStartTime + findText.subtitleDuration;
						if (textEndTime > totalDuration) {
							textEndTime = totalDuration;
						}
					}
					findText.endTime = textEndTime;
				}
				findText.subtitleIsFadeShow = 1;

				if (useCurrent || findText.subtitleInitIsGravity == 1) {
					switch (findText.subtitleInitGravity) { // 1表示左上角；2表示上居中；3表示右上角；4表示左居中；5表示水平、垂直都是居中；6表示右居中；7表示左下角；8表示下居中；9表示右下角；
					// Places the cell inside the view by its half size: gravity 9 with a 1080x1080
					// view and a 200x100 cell gives (1080 - 100, 1080 - 50) = (980, 1030).
					case 1:
						findText.offset_x = findText.cellWidth / 2f;
						findText.offset_y = findText.cellHeight / 2f;
						break;
					case 2:
						findText.offset_x = glViewWidth / 2f;
						findText.offset_y = findText.cellHeight / 2f;
						break;
					case 3:
						findText.offset_x = glViewWidth
								- findText.cellWidth / 2f;
						findText.offset_y = findText.cellHeight / 2f;
						break;
					case 4:
						findText.offset_x = findText.cellWidth / 2f;
						findText.offset_y = glViewHeight / 2f;
						break;
					case 5:
						findText.offset_x = glViewWidth / 2f;
						findText.offset_y = glViewHeight / 2f;
						break;
					case 6:
						findText.offset_x = glViewWidth
								- findText.cellWidth / 2f;
						findText.offset_y = glViewHeight / 2f;
						break;
					case 7:
						findText.offset_x = findText.cellWidth / 2f;
						findText.offset_y = glViewHeight
								- findText.cellHeight / 2f;
						break;
					case 8:
						findText.offset_x = glViewWidth / 2f;
						findText.offset_y = glViewHeight
								- findText.cellHeight / 2f;
						break;
					case 9:
						findText.offset_x = glViewWidth
								- findText.cellWidth / 2f;
						findText.offset_y = glViewHeight
								- findText.cellHeight / 2f;
						break;
					default:
						break;
					}
				}
			}
			// The border starts at the origin with the measured text size, and the cell is created
			// at the (possibly repositioned) offset.
			int[] border = new int[] { 0, 0, findText.text_width,
					findText.text_height };
			Logger.logInfo("xxw",
					"findText.startTime : " + findText.startTime
							+ " | " + findText.endTime
							+ " | findText.text_width:"
							+ findText.text_width
							+ " | findText.text_height:"
							+ findText.text_height);
			Logger.logInfo("xxw", "glViewWidth:" + glViewWidth
					+ " | glViewHeight:" + glViewHeight);
			final PuzzleCell cell = puzzleView.addCell(text, border, 0,
					fontEffect, findText.offset_x,
					findText.offset_y);
			puzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
				@Override
				public void onCellDeleteRequested(PuzzleCell deleteCell) {
					showDeleteSubtitleDialog(deleteCell);
				}
			});
			findText.hightLines = cell.highlightLines;
			findText.setBorder(border);
			findText.freeTextSize = findText.size;
			cell.setTextSize(findText.size);
			cell.setColor(findText.color);
			cell.setFont(null, findText.font_type);
			puzzleView.hideDragTrack();
			timelineView.hideSelection = false;
			// Millisecond times are set from the same seconds as the second-based fields, so both
			// views of the range agree.
			findText.gVideoStartTime = (int) (textStartTime * 1000f);
			findText.gVideoEndTime = (int) (textEndTime * 1000f);
			cell.setTimeRange(findText.gVideoStartTime,
					findText.gVideoEndTime);
			cell.setId(findText.TextId);
			cell.setCellListener(new PuzzleCell.PuzzleCellListener() {
				@Override
				public void onCellMatrixChanged(float[] touchPoints,
						Matrix cellMatrix) {
					// Each matrix change stores the cell's matrix and centre; for the first text
					// only, a later check moves the preview to the text's start when the cursor is
					// outside its range.
					if (findText != null) {
						textModified = true;
						if (needsCenterInit
								&& (int) cell.getCenter().y != findText.offset_y) {
							needsCenterInit = false;
							Logger.logDebug("xxw2", "OnInitCell centerY:"
									+ cell.getCenter().y
									+ "  | textPosY:"
									+ findText.offset_y);
							puzzleView.moveSelectedCell((float) (int) findText.offset_x,
									(float) (int) findText.offset_y);
						}
						cell.getMatrix().getValues(findText.matrix_value);
						PointF position = cell.getCenter();
						findText.offset_x = position.x;
						findText.offset_y = position.y;
						if (mediaDatabase.getTextList().size() <= 1) {
							FxConfig.textListChanged = true;
							if (!useCurrent) {
								uiHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (player == null) {
											return;
										}
										if (!(player.getRenderTime() >= findText.startTime)
												|| !(player.getRenderTime() < findText.endTime)) {
											seekPreviewToSec(findText.startTime);
										}
									}
								}, 250);
							}
						}
						Message msg = new Message();
						msg.obj = findText.effectMode;
						msg.what = 13;
						uiHandler.sendMessage(msg);
						Logger.logInfo(
								"xxw",
								"cur myView.getRenderTime() : "
										+ player.getRenderTime());
						loadTextState(findText);
					}
				}
			});
		}
		// A new text not cloned from the current one brings the preview and the timeline to its
		// start when the cursor lies outside it.
		if (!useCurrent) {
			if (timelineView.getMsecForTimeline() < findText.gVideoStartTime
					|| timelineView.getMsecForTimeline() >= findText.gVideoEndTime) {
				seekPreviewToSec(textStartTime);
				timelineView.setTimelineByMsec((int) (textStartTime * 1000f));
			}
		}
		// The timeline may refuse to select the text when it has no room, and then the user is
		// told there is no space; the method still returns true.
		if (timelineView.selectEntity(findText)) {
			updateTextButtons(findText);
			if (findText != null && setTextButton != null) {
				showTextStylePopup(setTextButton);
			}
		} else {
			ToastHelperV2.showResId(R.string.timeline_not_space);
		}
		return true;
	}

	private void addTextFromInput(String text) {
		if (player != null && (mediaDatabase != null)) {
			// A typed text starts at the cursor and lasts 2 s, capped by the video; with a total
			// of 10 s, a cursor at 9.0 s gives 9.0–10.0 s, while 9.7 s leaves 0.3 s, which is
			// under 0.5 s and rejected.
			textStartTime = player.getRenderTime();
			if (totalDuration == 0) {
				totalDuration = mediaDatabase.getTotalDuration();
			}
			if (totalDuration <= 2.0f) {
				textEndTime = totalDuration;
			} else {
				textEndTime = textStartTime + 2.0f;
				if (textEndTime > totalDuration) {
					textEndTime = totalDuration;
				}
			}
			Logger.logInfo("FreeCell", " textStartTime=" + textStartTime
					+ " | textEndTime=" + textEndTime);
			if (textEndTime - textStartTime < 0.5f) {
				ToastHelperV2.showResId(R.string.timeline_not_space);
			} else {
				// The cell list is set up before the first text is added.
				if (mediaDatabase.getTextList().size() == 0) {
					puzzleView.setTokenList("FreePuzzleViewFxTextEntity");
				}
				if (puzzleView.centerX == 0 && puzzleView.centerY == 0) {
					Logger.logDebug("xxw2", "addTextMethod centerX:"
							+ puzzleView.centerX + "  | centerY:" + puzzleView.centerY);
					Logger.logDebug("xxw2", "addtextMethod centerTmpX:"
							+ FreePuzzleView.centerTmpX + "  | centerTmpY:"
							+ FreePuzzleView.centerTmpY);
					puzzleView.moveSelectedCell(FreePuzzleView.centerTmpX, FreePuzzleView.centerTmpY);
					needsCenterInit = true;
				}
				// useCurrent is true, so a text typed while an effect text is selected takes that
				// text's effect.
				addTextFromMaterial(true, 0, "", text);
			}
		}
	}

	public void showAddTextDialog() {
		final Dialog dialog = DialogUtils.createInputWithTitleDialog(activity, "", null,
				null, null);
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_edit);
		final Button okBtn = (Button) dialog
				.findViewById(R.id.bt_dialog_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK is disabled while the input is handled so that a double tap cannot add two
				// texts; empty input re-enables it.
				okBtn.setEnabled(false);
				String mText = editText.getText().toString();
				if (mText == null || mText.equals("")) {
					ToastHelperV2.showResIdWithDuration(R.string.editor_text_info2, -1, 0);
					okBtn.setEnabled(true);
				} else {
					hasAddedText = true;
					dialog.dismiss();
					addTextFromInput(mText);
				}
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
		cancelBtn.setTextColor(getResources().getColor(
				R.color.bt_dialog_cancel_color));
	}

	public void showEditTextDialog() {
		// Edits the selected text or, failing that, the one under the cursor; with none, no dialog
		// opens.
		if (findText == null) {
			findText = timelineView.findEntityAtSeconds(player.getRenderTime());
			if (findText == null) {
				return;
			}
		}

		final Dialog dialog = DialogUtils.createInputWithTitleDialog(activity, "", null,
				null, null);
		final EditText editText = (EditText) dialog
				.findViewById(R.id.dialog_edit);
		if (findText.title == null) {
			findText.title = "";
		}
		editText.setText(findText.title);
		editText.setSelection(findText.title.length());
		Button okBtn = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (player == null) {
					return;
				}
				String mText = editText.getText().toString();
				if (mText == null || mText.equals("")) {
					ToastHelperV2.showResIdWithDuration(R.string.editor_text_info2, -1, 0);
				} else {
					if (findText == null) {
						findText = timelineView
								.findEntityAtSeconds(player.getRenderTime());
						if (findText == null) {
							return;
						}
					}
					// The text is rebuilt only when the words actually changed.
					if (!mText.equals(findText.title)) {
						updateTextTitle(mText);
					}
				}
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
		cancelBtn.setTextColor(getResources().getColor(
				R.color.bt_dialog_cancel_color));
	}

	/**
	 * Rebuilds the selected text's cell after a change of title or font, keeping its size, colour,
	 * time range, position and, when rotate_rest is not zero, its rotation.
	 */
	public void updateTextTitle(String mText) {
		if (findText == null || player == null) {
			return;
		}
		findText.title = mText;
		final float tmpSize = findText.size;
		mediaDatabase.updateText(findText);
		// Effect texts re-render their bitmap, and the new bounds are derived from the bitmap
		// size: width 300 at subtitleScale 0.5 gives round(150) + 1 = 151.
		if (findText.effectMode == 1) {
			BitmapSaver.saveSubtitle(findText, glViewWidth);
			subtitleFilePaths.add(findText.subtitleTextPath);
			subtitleScaleBase = findText.subtitleScale;
			findText.text_width = Math.round(findText.subtitleWidth
					* findText.subtitleScale) + 1;
			findText.text_height = Math.round(findText.subtitleHeight
					* findText.subtitleScale) + 1;
			findText.subtitleIsFadeShow = 1;
		}
		int[] border = new int[] { 0, 0, findText.text_width,
				findText.text_height };
		findText.setBorder(border);
		if (puzzleView == null || puzzleView.getTokenList() == null) {
			return;
		}
		PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
		// The rotation is read from the old cell before it is removed, because the new cell starts
		// unrotated.
		float orignRotate = findText.rotate_rest != 0f && cell != null
				? puzzleView.getRotation(cell) : 0f;
		if (cell != null) {
			puzzleView.getTokenList().removeCell(cell);
		}
		final PuzzleCell newCell = puzzleView.addCell(findText.title, findText.border,
				0, findText.effectMode, findText.offset_x, findText.offset_y);
		puzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
			@Override
			public void onCellDeleteRequested(PuzzleCell deleteCell) {
				showDeleteSubtitleDialog(deleteCell);
			}
		});
		newCell.setTimeRange((int) (findText.startTime * 1000f),
				(int) (findText.endTime * 1000f));
		puzzleView.setResetLayout(false);
		puzzleView.setBorder(findText.border);
		newCell.setEditing(true);
		newCell.setTextSize(tmpSize);
		newCell.setColor(findText.color);
		newCell.setFont(null, findText.font_type);
		newCell.setId(findText.TextId);
		newCell.setCellListener(new PuzzleCell.PuzzleCellListener() {
			@Override
			public void onCellMatrixChanged(float[] touchPoints, Matrix cellMatrix) {
				// On the new cell's first matrix callback, it moves to the text's stored or
				// tracked position, its scale resets to 1 with the saved rotation, and the text
				// takes the new matrix and size.
				if (findText != null) {
					float rotationChange = puzzleView.getInitRotation(newCell);
					findText.rotate_init = rotationChange;
					float textPosX = findText.offset_x;
					float textPosY = findText.offset_y;
					float renderTime = player.getRenderTime();
					if (findText.moveDragList.size() > 0) {
						FxMoveDragEntity dragEntity = findMoveDragAt(findText, renderTime);
						if (dragEntity != null) {
							textPosX = dragEntity.posX;
							textPosY = dragEntity.posY;
						}
					}
					puzzleView.moveSelectedCell(textPosX, textPosY);
					puzzleView.scaleSelectedCell(1, 1, orignRotate);
					findText.scale_sx = 1.0f;
					findText.scale_sy = 1.0f;
					newCell.getMatrix().getValues(findText.matrix_value);
					PointF cellSize = newCell.getSize();
					Logger.logInfo("FreeCell", "cellW:" + cellSize.x + "| cellH:"
							+ cellSize.y);
					findText.cellWidth = cellSize.x;
					findText.cellHeight = cellSize.y;
					findText.size = tmpSize;
					newCell.setEditing(false);
					Message msg = new Message();
					msg.obj = findText.effectMode;
					msg.what = 13;
					uiHandler.sendMessage(msg);
					loadTextState(findText);
				}
			}
		});
	}

	public void showDeleteSubtitleDialog(final PuzzleCell cell) {
		DialogUtils.createChoiceDialog(
				activity, "",
				getString(R.string.delete_subtitle_tips), true,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						uiHandler.post(new Runnable() {
							public void run() {
								// Only cells of type 0 are deleted; the deletion runs on the UI
								// handler after the dialog closes.
								switch (cell.cellType) {
								case 0:
									if (puzzleView != null) {
										deleteCurrentText(false);
									}
									break;
								default:
									break;
								}
							}
						});
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
	}

	/**
	 * Removes the selected text and selects whichever text covers the cursor afterwards; with
	 * isShowProgress false, its cell is also removed from the view.
	 */
	private void deleteCurrentText(boolean isShowProgress) {
		if (findText == null || player == null) {
			return;
		}
		// The mode is kept before findText is cleared, because the redraw message at the end needs
		// it.
		int effectMode = findText.effectMode;
		mediaDatabase.deleteText(findText);
		findText = null;
		textModified = true;
		if (!isShowProgress && puzzleView != null) {
			puzzleView.curRotation = 0;
			if (puzzleView.getTokenList() != null) {
				PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
				if (cell != null) {
					puzzleView.getTokenList().removeCell(cell);
					puzzleView.setIsDrawShowAll(false);
				}
			}
		}
		findText = timelineView.findEntityAtSeconds(player.getRenderTime());
		timelineView.setCurTextEntity(findText);
		updateTextButtons(findText);
		if (findText != null
				&& puzzleView.getTokenList() != null) {
			puzzleView.getTokenList().selectCell(0, findText.TextId);
			textDrawVisible = true;
			puzzleView.setIsDrawShow(true);
			applyCellMatrix(false);
			loadTextState(findText);
		}
		// The shared config is told that the text list changed before the redraw is requested.
		FxConfig.textListChanged = true;
		Message msg = new Message();
		msg.obj = effectMode;
		msg.what = 13;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Searches fontNames for the current selectedFontType and returns its position, or -1 when
	 * there is no match, the list is missing or the argument is null.
	 */
	public int findDefaultFontIndex(String fontType) {
		int selectedIndex = -1;
		if (fontType == null || fontNames == null) {
			return selectedIndex;
		}
		for (int i = 0; i < fontNames.size(); i++) {
			if (fontNames.get(i).equals(selectedFontType)) {
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}

	/**
	 * Position of fontType in myFontNames, or -1 when it is missing or either value is null.
	 */
	public int findFontIndex(String fontType) {
		int selectedIndex = -1;
		if (fontType == null || myFontNames == null) {
			return selectedIndex;
		}
		for (int i = 0; i < myFontNames.size(); i++) {
			if (myFontNames.get(i).equals(fontType)) {
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}

	/**
	 * The font lists are rebuilt while myFontNames is not built yet or holds fewer than 100
	 * names. The first entry is always the "more_font" item, followed by every cached custom
	 * typeface.
	 */
	public void loadFonts() {
		if (myFontNames == null || myFontNames.size() < 100) {
			myFontNames = new ArrayList<>();
			myFontNames.add("more_font");
			VideoEditorApplication.scanFonts(new FontScanCallBack() {

				@Override
				public void onSuccess(List<Font> fonts) {
					// Each scanned font gets a typeface in the shared map under its font name; a
					// failed load or an exception stores the default typeface, so the name still
					// appears.
					for (int i = 0; i < fonts.size(); i++) {
						final String fontLocalPath = fonts.get(i).getFontLocalPath();
						try {
							fonts.get(i).getTypeface(new FontTypefaceCallBack() {
								@Override
								public void onSuccess(String path,
										Typeface typeface) {
									VideoEditorApplication.customTypefaces.put(
											FontNameUtil.getFontName(fontLocalPath),
											typeface);
								}

								@Override
								public void onFailure(FailureInfo info) {
									VideoEditorApplication.customTypefaces.put(
											FontNameUtil.getFontName(fontLocalPath),
											Typeface.DEFAULT);
								}
							});
						} catch (Exception e) {
							VideoEditorApplication.customTypefaces.put(
									FontNameUtil.getFontName(fontLocalPath),
									Typeface.DEFAULT);
							e.printStackTrace();
						}
					}
					// Names come from the whole shared map, so typefaces loaded by earlier scans
					// are listed as well.
					for (String modelsName : VideoEditorApplication.customTypefaces.keySet()) {
						myFontNames.add(modelsName);
					}
					final List<Font> fontsFinal = fonts;
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (myFontAdapter != null && myFontGrid != null) {
								myFontAdapter.setFonts(myFontNames, fontsFinal);
								int count = myFontAdapter.getCount();
								// More than 3 items are laid out as ceil(count / 2) columns: 7
								// items give 4 columns, and on a 1080 px screen 1080 * 4 * 10 / 25
								// = 1728 px of grid width.
								int halfCount = count % 2 == 0 ? count / 2 : count / 2 + 1;
								if (count > 3) {
									count = halfCount;
								}
								myFontGrid.setLayoutParams(new LinearLayout.LayoutParams(
										displayMetrics.widthPixels
												* count * 10
												/ columnDivisor,
										LinearLayout.LayoutParams.MATCH_PARENT));
								myFontGrid.setColumnWidth(displayMetrics.widthPixels * 10
										/ columnDivisor);
								myFontGrid.setStretchMode(GridView.NO_STRETCH);
								myFontGrid.setNumColumns(count);
								myFontAdapter.setSelectedPosition(findFontIndex(selectedFontType));
							}
						}
					});
				}

				@Override
				public void onFailure(String msg) {
					Logger.logInfo("ConfigTextActivity", "onFialure" + msg);
				}
			});
		}
		if (materialListReady) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (effectAdapter != null && effectRecycler != null) {
						List<ClipItem> clipList = buildMaterialList();
						effectAdapter.replaceItems(clipList);
						// The effect list highlights the selected text's material, or position 1,
						// the "none" entry added second by buildMaterialList.
						if (findText != null
								&& findText.subtitleU3dPath != null) {
							effectAdapter.setSelectedPosition(materialPaths
									.indexOf(findText.subtitleU3dPath));
						} else {
							effectAdapter.setSelectedPosition(1);
						}
					}
				}
			});
		}
	}

	public void showAddFontDialog() {
		String msg = getString(R.string.add);
		Dialog dialog = DialogUtils.createTipDialogWithCancel(this,
				getString(R.string.add_font_tip_title),
				getString(R.string.add_font_tip_content), true, false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Opens a chooser on the app's font folder so the user can pick
							// another app to add fonts; failures are caught and printed.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(new File(StoragePaths.getFontDir()));
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent,
									getString(R.string.choose_other_font_localapp)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, null);
		Button okBtn = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		okBtn.setText(msg);
		Button cancelBtn = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
		cancelBtn.setTextColor(getResources().getColor(
				R.color.bt_dialog_cancel_color));
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.logInfo(tag, "ConfigTextActivity stopped");

		// The player is only deactivated here; the GL surface is also cleared when the shared
		// config asks for it.
		if (player != null) {
			player.setActive(false);
			if ((true == FxConfig.clearSurfaceOnStop) && (player.getView() != null)) {
				HLRenderThread.clearSurface();
			}
		}
	}

	private void showDurationSelector() {
	}

	private void showTextStylePopup(View anchor) {
		// Style editing needs a built preview and a selected text, and is refused while playing.
		if (player == null || previewController == null || findText == null) {
			return;
		}
		if (player.isPlaying()) {
			ToastHelperV2.showResId(R.string.voice_info1);
		} else {
			// fontPopup is nulled when it is dismissed, so the popup and its four pages are
			// rebuilt every time it opens.
			if (fontPopup == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(
						R.layout.popwindow_config_text, null);
				final RadioGroup tabGroup = (RadioGroup) layout
						.findViewById(R.id.toolbox_group_config_text);
				popupOkButton = (Button) layout
						.findViewById(R.id.btn_config_text_ok);
				tabIndicator = (ImageView) layout
						.findViewById(R.id.editor_nav_indicator);
				// The tab indicator is a quarter of the screen wide.
				int navWidth = getResources().getDisplayMetrics().widthPixels / 4;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						navWidth,
						getResources().getDimensionPixelSize(
								R.dimen.slider_height));
				tabIndicator.setLayoutParams(params);
				// The default-font tab slides the indicator to child 1 and shows the font page;
				// the colour tab slides to child 0 and shows the colour page.
				tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.toolbox_default_font:
							animateIndicator(1);
							switchStylePage(1, true);
							break;
						case R.id.toolbox_color:
							animateIndicator(0);
							switchStylePage(0, true);
							break;
						default:
							break;
						}
					}

					private void animateIndicator(int index) {
						TranslateAnimation anim = new TranslateAnimation(
								tabSliderX, tabGroup.getChildAt(index).getLeft(),
								0, 0);
						anim.setInterpolator(new AccelerateDecelerateInterpolator());
						anim.setDuration(getResources().getInteger(
								R.integer.slider_anim_duration));
						anim.setFillAfter(true);
						ConfigTextActivity.this.tabIndicator.startAnimation(anim);
						tabSliderX = tabGroup.getChildAt(index).getLeft();
					}
				});
				int mHeight = getResources().getDimensionPixelSize(
						R.dimen.pop_config_text_height);

				fontPopup = new PopupWindow(layout,
						ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
				// Dismissing the popup shows the tick menu item again.
				fontPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						fontPopup = null;
						nextMenuVisible = true;
						invalidateOptionsMenu();
					}
				});
				initEffectPage(layout);
				initColorPage(layout);
				initFontPage(layout);
				initMyFontPage(layout);
				fontPopup.setAnimationStyle(R.style.sticker_popup_animation);

				fontPopup.setFocusable(true);
				fontPopup.setOutsideTouchable(true);
				ColorDrawable dw = new ColorDrawable(0);
				fontPopup.setBackgroundDrawable(dw);
				fontPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			fontPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
			// The popup always opens on the colour page, and the tick is hidden 400 ms later.
			switchStylePage(0, true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					nextMenuVisible = false;
					invalidateOptionsMenu();
				}
			}, 400);
		}
	}

	/**
	 * Builds the effect list and the matching materialPaths at the same indices: a download entry,
	 * a "none" entry, every downloaded material of type 8, then 23 built-in materials.
	 */
	private List<ClipItem> buildMaterialList() {
		List<ClipItem> list = new ArrayList<>();
		materialPaths = new ArrayList<>();
		ClipItem downloadItem = new ClipItem();
		downloadItem.type = R.drawable.theme_down;
		downloadItem.subtitle = getResources().getString(R.string.download_so_ok);
		downloadItem.order = -2;
		list.add(downloadItem);
		// The first two entries share the path of material 0, so indexOf on that path returns 0.
		materialPaths.add(MaterialResource.getPath(0, 6));
		ClipItem noneItem = new ClipItem();
		noneItem.type = MaterialResource.getResource(0, 1);
		noneItem.subtitle = getResources().getString(FxManager.getFxInteger(0, 2).intValue());
		list.add(noneItem);
		materialPaths.add(MaterialResource.getPath(0, 6));
		List<MusicMaterial> downloaded = VideoEditorApplication.getInstance()
				.getDownloadManager().database.getDownloadedItemsByType(8);
		int size = downloaded.size();
		for (int i = 0; i < size; i++) {
			MusicMaterial material = downloaded.get(i);
			ClipItem item = new ClipItem();
			item.order = material.getStatus();
			item.type = 0;
			item.title = material.getThumbnail();
			// Downloaded paths always end with a separator, so they match the paths built
			// elsewhere for the same material.
			if (!item.title.endsWith(File.separator)) {
				item.title = item.title + File.separator;
			}
			item.subtitle = material.getName();
			list.add(item);
			materialPaths.add(item.title);
		}
		ArrayList<MusicMaterial> builtInMaterials = new ArrayList<>();
		for (int i = 0; i < 23; i++) {
			ClipItem item = new ClipItem();
			int materialId = MaterialResource.getFxId(i + 1);
			item.order = materialId;
			item.type = MaterialResource.getResource(materialId, 1);
			item.subtitle = getResources().getString(MaterialResource.getResource(materialId, 2).intValue());
			String path = MaterialResource.getPath(materialId, 6);
			int needDownload = MaterialResource.getResource(materialId, 5);
			// already unpacked materials need no download
			if (needDownload == 1 && FileUtil.exists(path + "config.json")) {
				// A built-in material whose folder already holds config.json counts as downloaded.
				needDownload = 0;
			}
			// Materials still to be downloaded get a MusicMaterial record, so the download
			// environment can update their state in one call after the loop.
			if (needDownload == 1) {
				MusicMaterial material = new MusicMaterial();
				material.setStatus(item.order);
				material.setName(item.subtitle);
				material.setDuration(11);
				material.setFileName(item.title);
				builtInMaterials.add(material);
				item.setEffect(material);
			}
			item.status = 0;
			item.start = needDownload;
			item.title = path;
			list.add(item);
			materialPaths.add(path);
		}
		DownloadEnvironment.updateMaterialStates(activity, builtInMaterials);
		return list;
	}

	private void initEffectPage(LinearLayout layout) {
		effectPage = (LinearLayout) layout
				.findViewById(R.id.layout_config_text_effect);
		effectRecycler = (RecyclerView) layout.findViewById(R.id.rv_effect);
		// Two-row grid scrolling sideways.
		effectRecycler.setLayoutManager(new StaggeredGridLayoutManager(2,
				StaggeredGridLayoutManager.HORIZONTAL));
		effectAdapter = new RecyclerViewHorizontalAdapter(activity,
				buildMaterialList(), true, 6);
		effectRecycler.setAdapter(effectAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logInfo(tag, "xxw onActivityResult>> resultCode:"
				+ resultCode);
		// Result 11 carries a material id and result 12 a font name, both under the same extra
		// key, and each is applied only when the preview exists.
		switch (resultCode) {
		case 11:
			if (player != null && data != null) {
				returningFromMaterial = true;
				applyMaterialById(data.getIntExtra("apply_new_material_id", 0));
			}
			break;
		case 12:
			if (player != null && data != null) {
				returningFromMaterial = true;
				applyFontByName(data.getStringExtra("apply_new_material_id"));
			}
			break;
		default:
			break;
		}
	}

	private void applyMaterialById(final int material_id) {
		// The worker thread only posts to the UI thread, and nothing happens unless
		// materialListReady is true.
		new Thread() {
			@Override
			public void run() {
				if (materialListReady) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (effectAdapter != null
									&& effectRecycler != null) {
								List<ClipItem> clipList = buildMaterialList();
								effectAdapter.replaceItems(clipList);

								DownloadTask obj = VideoEditorApplication.getInstance()
										.getDownloadManager().database
										.getByMaterialId(material_id);
								// The material folder is built as sFilePath/<id>material/: for
								// sFilePath "/m" and id 42 it becomes "/m/42material/".
								String material_path = obj.sFilePath
										+ File.separator + obj.materialID
										+ "material" + File.separator;
								textModified = true;
								if (material_path != null) {
									effectAdapter.setSelectedPosition(materialPaths
											.indexOf(material_path));
								} else {
									effectAdapter.setSelectedPosition(1);
								}
								// The selected text is replaced by a new text using this material,
								// keeping its words, position and time range.
								if (findText != null) {
									textModified = true;
									String text = findText.title;
									textOffsetX = findText.offset_x;
									textOffsetY = findText.offset_y;
									textStartTime = findText.startTime;
									textEndTime = findText.endTime;
									deleteCurrentText(false);
									addTextFromMaterial(false, material_id,
											material_path, text);
								}
							}
						}
					});
				}
			}
		}.start();
	}

	private void applyFontByName(final String fontType) {
		// Same font scan as loadFonts, after which the chosen font is applied to the selected text
		// through updateTextTitle; nothing runs when the list already holds 100 names or more.
		if (myFontNames == null || myFontNames.size() < 100) {
			myFontNames = new ArrayList<>();
			myFontNames.add("more_font");
			VideoEditorApplication.scanFonts(new FontScanCallBack() {

				@Override
				public void onSuccess(List<Font> fonts) {
					for (int i = 0; i < fonts.size(); i++) {
						final String fontLocalPath = fonts.get(i).getFontLocalPath();
						try {
							fonts.get(i).getTypeface(new FontTypefaceCallBack() {
								@Override
								public void onSuccess(String path,
										Typeface typeface) {
									VideoEditorApplication.customTypefaces.put(
											FontNameUtil.getFontName(fontLocalPath),
											typeface);
								}

								@Override
								public void onFailure(FailureInfo info) {
									VideoEditorApplication.customTypefaces.put(
											FontNameUtil.getFontName(fontLocalPath),
											Typeface.DEFAULT);
								}
							});
						} catch (Exception e) {
							VideoEditorApplication.customTypefaces.put(
									FontNameUtil.getFontName(fontLocalPath),
									Typeface.DEFAULT);
							e.printStackTrace();
						}
					}
					for (String modelsName : VideoEditorApplication.customTypefaces.keySet()) {
						myFontNames.add(modelsName);
					}
					final List<Font> fontFinal = fonts;
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (myFontAdapter != null && myFontGrid != null) {
								myFontAdapter.setFonts(myFontNames, fontFinal);
								int count = myFontAdapter.getCount();
								int halfCount = count % 2 == 0 ? count / 2 : count / 2 + 1;
								if (count > 3) {
									count = halfCount;
								}
								myFontGrid.setLayoutParams(new LinearLayout.LayoutParams(
										displayMetrics.widthPixels
												* count * 10
												/ columnDivisor,
										LinearLayout.LayoutParams.MATCH_PARENT));
								myFontGrid.setColumnWidth(displayMetrics.widthPixels * 10
										/ columnDivisor);
								myFontGrid.setStretchMode(GridView.NO_STRETCH);
								myFontGrid.setNumColumns(count);
								myFontAdapter.setSelectedPosition(findFontIndex(fontType));
								textModified = true;
								if (findText != null) {
									findText.font_type = fontType;
									updateTextTitle(findText.title);
								}
							}
						}
					});
				}

				@Override
				public void onFailure(String msg) {
					Logger.logInfo("ConfigTextActivity", "onFialure" + msg);
				}
			});
		}
	}

	private void initColorPage(LinearLayout layout) {
		colorPage = (LinearLayout) layout
				.findViewById(R.id.layout_config_text_color);
		colorSeekBar = (ColorPickerSeekBar) layout
				.findViewById(R.id.cpsb_color_picker_seekbar);
		colorOvalView = (ColorPickerOvalView) layout
				.findViewById(R.id.color_panel);
		colorSeekBar.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.ColorSeekbarChangeListener() {
			@Override
			public void onTrackingStop(SeekBar seekBar) {
				AdUtils.saveColorProgress(activity, colorSeekBar.getProgress());
				// The colour is applied only when the thumb is released and differs from the
				// text's colour; the seek bar position is saved for the next popup.
				if (findText != null
						&& findText.color != selectedColor) {
					findText.color = selectedColor;
					if (puzzleView.getTokenList() != null
							&& puzzleView.getTokenList().getSelectedCell() != null) {
						puzzleView.getTokenList().getSelectedCell()
								.setColor(findText.color);
						puzzleView.postInvalidate();
					}
					// The subtitle bitmap is rendered again in the new colour, and its file joins
					// the cleanup list.
					BitmapSaver.saveSubtitle(findText, glViewWidth);
					subtitleFilePaths.add(findText.subtitleTextPath);
					Message msg = new Message();
					msg.obj = findText.effectMode;
					msg.what = 13;
					uiHandler.sendMessage(msg);
				}
			}

			@Override
			public void onTrackingStart(SeekBar seekBar) {
			}

			@Override
			public void onColorChanged(SeekBar seekBar, int color,
					boolean fromUser) {
				// Colour changes count only while the popup is showing, so setting the saved
				// progress during set-up does not change selectedColor.
				if (fontPopup != null && fontPopup.isShowing()) {
					selectedColor = color;
					colorOvalView.setColor(color);
				}
			}
		});
		int progress = AdUtils.getColorProgress(activity);
		colorSeekBar.setProgress(progress);
		if (findText != null) {
			colorOvalView.setColor(findText.color);
		}
	}

	private void initFontPage(LinearLayout layout) {
		fontPage = (LinearLayout) layout
				.findViewById(R.id.layout_config_text_default_font);
		fontRecycler = (RecyclerView) layout.findViewById(R.id.rv_default_font);
		fontRecycler.setLayoutManager(new StaggeredGridLayoutManager(2,
				StaggeredGridLayoutManager.HORIZONTAL));
		defaultFontAdapter = new DefaultFontAdapter(activity);
		fontRecycler.setAdapter(defaultFontAdapter);
		defaultFontAdapter.setFonts(fontNames);
	}

	private void initMyFontPage(LinearLayout layout) {
		myFontPage = (LinearLayout) layout
				.findViewById(R.id.layout_config_text_my_font);
		myFontScroll = (HorizontalScrollView) layout
				.findViewById(R.id.horizontalScrollView_config_text_my_font);
		myFontGrid = (GridView) layout
				.findViewById(R.id.gv_config_text_my_font);
		myFontScroll.setHorizontalScrollBarEnabled(false);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Each font cell is 40% of the screen width minus 30 px.
		myFontAdapter = new FontAdapter(activity,
				(displayMetrics.widthPixels * 10 / columnDivisor) - 30,
				fontPopup);
		myFontGrid.setAdapter(myFontAdapter);
	}

	/**
	 * Shows the page for the tab (0 colour, 1 default fonts) and points the OK button at
	 * dismissing the popup; nothing changes when z is false.
	 */
	private void switchStylePage(int tab, boolean z) {
		activeTab = tab;
		switch (tab) {
		case 0: // 颜色
			if (z) {
				colorPage.setVisibility(View.VISIBLE);
				effectPage.setVisibility(View.GONE);
				fontPage.setVisibility(View.GONE);
				myFontPage.setVisibility(View.GONE);
				popupOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (fontPopup != null && fontPopup.isShowing()) {
							fontPopup.dismiss();
						}
					}
				});
			}
			break;
		case 1: // 换字体
			if (z) {
				colorPage.setVisibility(View.GONE);
				effectPage.setVisibility(View.GONE);
				fontPage.setVisibility(View.VISIBLE);
				myFontPage.setVisibility(View.GONE);
				// The default font list highlights the current font each time the page opens.
				defaultFontAdapter.setSelectedPosition(findDefaultFontIndex(selectedFontType));
				defaultFontAdapter.setListener(new DefaultFontAdapter.OnFontClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						defaultFontAdapter.setSelectedPosition(position);
						selectedFontType = fontNames.get(position);
						if (position < fontTypeNames.length) {
							Logger.logInfo("cxs",
									"CLICK_CONFIGTEXT_FONT_TYPE_" + fontTypeNames[position]);
						} else {
							Logger.logInfo("cxs", "CLICK_CONFIGTEXT_FONT_TYPE_OTHER");
						}
						// A new font is applied only when it differs from the text's font, and the
						// cell is then rebuilt.
						if (findText != null
								&& !selectedFontType.equals(findText.font_type)) {
							findText.font_type = selectedFontType;
							updateTextTitle(findText.title);
						}
					}
				});
				popupOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (fontPopup != null && fontPopup.isShowing()) {
							fontPopup.dismiss();
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}

	private void showDurationSelectorLater() {
	}

	/**
	 * Copies the text's position, font, colour, effect path and id into the next-text fields; size
	 * is copied only for plain texts, since effect texts scale through subtitleScale.
	 */
	private void loadTextState(TextEntity text) {
		if (text != null) {
			textOffsetX = text.offset_x;
			textOffsetY = text.offset_y;
			selectedFontType = text.font_type;
			selectedColor = text.color;
			if (text.effectMode == 0) {
				textSize = text.size;
			}
			selectedSubtitlePath = text.subtitleU3dPath;
			selectedTextId = text.TextId;
		}
	}

	@Override
	public void onDownloadStart(Object task) {
		DownloadTask item = (DownloadTask) task;
		if (item != null) {
			// Progress arrives in permille and is shown in percent: 456 becomes 45.
			int process = item.getDownloadPermille() / 10;
			Message message = materialHandler.obtainMessage();
			message.getData().putInt("materialID",
					Integer.parseInt(item.materialID));
			message.getData().putInt("process", process);
			message.what = 5;
			materialHandler.sendMessage(message);
		}
	}

	@Override
	public synchronized void onDownloadError(Exception e, String msg,
			Object task) {
		DownloadTask item = (DownloadTask) task;
		if (item != null) {
			// The task is marked with state 6 before it is sent to case 3 on the main thread.
			item.state = 6;
			Bundle b = new Bundle();
			b.putString("msg", msg);
			b.putSerializable("item", item);
			Message message = Message.obtain();
			message.setData(b);
			message.what = 3;
			materialHandler.sendMessage(message);
		}
	}

	@Override
	public void onDownloadFinish(Object task) {
		DownloadTask item = (DownloadTask) task;
		// Downloaded length is reset to 0, and the finish is handed to case 4 on the main thread.
		item.downloadLength = 0;
		Bundle b = new Bundle();
		b.putInt("materialID", Integer.parseInt(item.materialID));
		Message message = Message.obtain();
		message.setData(b);
		message.what = 4;
		materialHandler.sendMessage(message);
	}

	private class PreviewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the preview while it plays pauses it and selects the text at the cursor,
			// placing its cell and redrawing.
			case R.id.fl_preview_container_conf_text:
				if (player != null) {
					textDrawVisible = true;
					if (player.isPlaying()) {
						previewButton.setVisibility(View.VISIBLE);
						puzzleView.setVisibility(View.VISIBLE);
						player.pause();
						pauseServices();
						findText = timelineView.selectEntityAtCursor(true);
						updateTextButtons(findText);
						if (findText != null) {
							puzzleView.getTokenList().selectCell(0, findText.TextId);
							applyCellMatrix(true);
							puzzleView.setIsDrawShow(true);
							mediaDatabase.updateTextSort(findText);
						}
					}
				}
				break;
			// Play hides every editing overlay and button, binds the audio services and starts the
			// player and the timeline.
			case R.id.btn_preview_conf_text:
				if (player != null) {
					textDrawVisible = false;
					if (!player.isPlaying()) {
						previewButton.setVisibility(View.GONE);
						puzzleView.setVisibility(View.GONE);
						puzzleView.setIsDrawShowAll(false);
						setTextButton.setVisibility(View.GONE);
						durationButton.setVisibility(View.GONE);
						bindAllServices();
						player.play();
						if (player.getPlayMode() != -1) {
							player.setPlayMode(-1);
						}
						timelineView.onPlayStart();
					}
				}
				break;
			case R.id.ib_add_text_conf_text:
				// Add is blocked while playing, when the timeline has no room, or when 5 or more
				// texts already cover the current time; every branch enables the button again.
				if (player != null) {
					addTextButton.setEnabled(false);
					if (player.isPlaying()) {
						ToastHelperV2.showResId(R.string.voice_info1);
						addTextButton.setEnabled(true);
					} else if (!mediaDatabase.requestMultipleSpace(
							timelineView.getMsecForTimeline(),
							timelineView.getDurationMsec())) {
						ToastHelperV2.showResId(R.string.timeline_not_space);
						addTextButton.setEnabled(true);
					} else if (timelineView
							.countEntitiesAt((int) (player.getRenderTime() * 1000f)) >= 5) {
						ToastHelperV2.showResId(R.string.text_count_limit_info);
						addTextButton.setEnabled(true);
					} else {
						showAddTextDialog();
						addTextButton.setEnabled(true);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private class PlaybackHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped until both the player and the controller exist.
			if (player == null || previewController == null) {
				return;
			}
			switch (msg.what) {
			case 0: {
				// Message 0 ends any drag recording: the segments are added to the text, the text
				// runs to 0.01 s before the end, and the user is told that playback stopped the
				// drag.
				if (isDragMoving) {
					isDragMoving = false;
					puzzleView.setVisibility(View.GONE);
					if (findText.moveDragList.size() > 0) {
						if (curMoveDragEntity != null) {
							findText.moveDragList.add(curMoveDragEntity);
						}
					} else {
						findText.moveDragList.addAll(onCellDragChangedList);
					}
					findText.endTime = previewController.getMediaData().getTotalDuration() - 0.01f;
					findText.gVideoEndTime = (int) (findText.endTime * 1000f);
					puzzleView.finishDragTrack();
					PuzzleCell cell = puzzleView.getTokenList().getSelectedCell();
					if (cell != null) {
						cell.setTimeRange(findText.gVideoStartTime, findText.gVideoEndTime);
					}
					ToastHelperV2.showResId(R.string.move_drag_video_play_stop);
					onCellDragChangedList = null;
					curMoveDragEntity = null;
				}
				// All audio services, the player and the overlay go back to the start, and the
				// text at frame 0 is selected.
				if (audioService != null) {
					audioService.seekTo(0, false);
				}
				if (voiceService != null) {
					voiceService.seekTo(0, false);
				}
				if (fxSoundService != null) {
					fxSoundService.seekTo(0, false);
				}
				player.resetPlayback();
				puzzleView.setVisibility(View.VISIBLE);
				findText = timelineView.findEntityAtFrame(0);
				if (findText != null) {
					puzzleView.getTokenList().selectCell(0, findText.TextId);
					applyCellMatrix(true);
					textDrawVisible = true;
					puzzleView.setIsDrawShow(true);
				} else {
					puzzleView.setIsDrawShowAll(false);
				}
				timelineView.hideSelection = false;
				timelineView.setCurTextEntity(findText);
				updateTextButtons(findText);
				break;
			}
			case 3: {
				Bundle data = msg.getData();
				float renderTime = data.getFloat("cur_time");
				float durationSeconds = data.getFloat("total_time");
				int currentPosition = (int) (renderTime * 1000f);
				// A position 1 ms short of the total is rounded up so the clock can show the full
				// length: a total of 12.0 s turns 11999 into 12000.
				if (currentPosition == ((int) (durationSeconds * 1000f)) - 1) {
					currentPosition = (int) (durationSeconds * 1000f);
				}
				// The audio services follow the timeline's position plus the head append offset,
				// while the music service also gets the player position for syncing.
				int startTime = timelineView.getMsecForTimeline();
				if (audioService != null) {
					audioService.updatePosition(audioOffsetMs + startTime);
					audioService.syncTimeline(previewController, audioOffsetMs + currentPosition);
				}
				if (voiceService != null) {
					voiceService.updatePosition(audioOffsetMs + startTime);
				}
				if (fxSoundService != null) {
					fxSoundService.updatePosition(startTime + audioOffsetMs);
				}
				seekText.setText("" + SystemUtility.getTimeMinSecFormt(currentPosition));
				Logger.logInfo(tag, "================>" + renderTime + "--->"
						+ currentPosition);
				// At time 0 the audio services stop when the player is not playing, and the
				// timeline, clock and play button reset.
				if (renderTime == 0.0f) {
					if (!player.isPlaying()) {
						if (voiceService != null) {
							voiceService.stopPlay();
						}
						if (audioService != null) {
							audioService.stopPlay();
						}
						if (fxSoundService != null) {
							fxSoundService.stopPlay();
						}
					}
					timelineView.scrollToTime(0, false);
					seekText.setText(SystemUtility.getTimeMinSecFormt(0));
					if (player.isPlaying()) {
						previewButton.setVisibility(View.GONE);
					} else {
						previewButton.setVisibility(View.VISIBLE);
					}
					seekVideoClipForTime(renderTime);
				} else if (player.isPlaying()) {
					// While recording a drag track, the text's end is pulled to the render time
					// once the render time is within 250 ms of that end.
					if (isDragMoving && findText != null
							&& (renderTime + 0.25f) * 1000f > findText.gVideoEndTime) {
						findText.gVideoEndTime = (int) (renderTime * 1000f);
					}
					timelineView.scrollToTime(currentPosition, false);
					seekText.setText("" + SystemUtility.getTimeMinSecFormt(currentPosition));
				}
				int clipIndex = previewController.getClipIndexByTime(renderTime);
				// When the clip changes from video to image, the video stops and its path resets;
				// between two images only the path resets.
				if (lastRenderClip != clipIndex) {
					ArrayList<MediaClipEntity> clips = previewController.getMediaData()
							.getClipList();
					if (clips != null) {
						if (lastRenderClip >= 0
								&& clips.size() - 1 >= lastRenderClip
								&& clipIndex >= 0
								&& clips.size() - 1 >= clipIndex) {
							MediaClipEntity lastClip = clips.get(lastRenderClip);
							MediaClipEntity currentClip = clips.get(clipIndex);
							if (lastClip.type == MediaType.Video
									&& currentClip.type == MediaType.Image) {
								player.stopVideo();
								player.resetVideoFilePath();
							} else if (lastClip.type == MediaType.Image
									&& currentClip.type == MediaType.Image) {
								player.resetVideoFilePath();
							}
						}
						lastRenderClip = clipIndex;
					}
				}
				break;
			}
			// Prepares the media only after the first focus has set shouldPlayOnStart.
			case 8:
				if (shouldPlayOnStart) {
					previewController.setMediaDatabase(mediaDatabase);
					previewController.prepare(true, 0);
					player.setPlayMode(1);
				}
				break;
			case 13:
				// Skipped while a refresh is already running; both effect modes call the same
				// refresh.
				if (!isApplyingText && previewController != null) {
					int effectMode = (Integer) msg.obj;
					isApplyingText = true;
					if (effectMode == 1) {
						previewController.refreshFx(mediaDatabase);
					} else {
						previewController.refreshFx(mediaDatabase);
					}
					isApplyingText = false;
				}
				break;
			// Unlike 13, this always refreshes, even while another refresh is marked as running.
			case 25:
				if (previewController != null) {
					isApplyingText = true;
					if ((Integer) msg.obj == 1) {
						previewController.refreshFx(mediaDatabase);
					} else {
						previewController.refreshFx(mediaDatabase);
					}
					isApplyingText = false;
				}
				break;
			// Restarts the video decoder at the current render time; the state flag in the message
			// is read but not used.
			case 26: {
				msg.getData().getBoolean("state");
				seekVideoClipForTime(player.getRenderTime());
				break;
			}
			default:
				break;
			}
		}
	}
}
