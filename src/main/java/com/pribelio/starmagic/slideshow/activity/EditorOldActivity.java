/*
 * Holds the state of an older slideshow editor screen: static resource tables and shared values,
 * per-instance view references, playback, export and editing flags, service handles, and a nested
 * listener that reacts to state-change messages. The listener passes message keys 6 through 9 to
 * the activity's theme-list refresh and ignores every other key. Instance fields start at Java
 * defaults (0, false or null) except the log tag and the delay handler, which get values at
 * construction. The static fields are shared by every instance of the activity rather than owned
 * by one.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.adapter.BgSelectAdapter;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.dialog.DialogController;
import hl.productor.player.VideoPlayer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * One object receives view touch events, seek bar changes and material-download callbacks, because
 * it implements all three listener types.
 */
public class EditorOldActivity extends BaseActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		MaterialDownloadListener {

	// Refreshes the theme list when message keys 6 to 9 arrive
	private class StateChangeListener implements MessageListener {

		@Override
		public void onMessage(MessageEnvelope message) {
			// Only the envelope's key decides what happens; the rest of the envelope's contents
			// are never read.
			switch (message.getKey()) {
			// Keys 6, 7, 8 and 9 fall through to one shared refresh, so key 8, for example, causes
			// exactly one refresh call; keys such as 5 or 10 reach default and do nothing.
			case 6:
			case 7:
			case 8:
			case 9:
				// The call is qualified with EditorOldActivity.this because this is an inner
				// class: it keeps a reference to the activity that created it and refreshes that
				// instance's theme list.
				EditorOldActivity.this.refreshThemeAdapter();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * These are static, so the screen size is shared across instances and lasts as long as the
	 * process; both stay 0 until something assigns them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Static references to a context and to an activity instance; they stay null until assigned.
	 */
	public static Context appContext;
	public static EditorOldActivity instance;
	public static Bitmap cachedBitmap = null;

	/**
	 * Index-aligned with labelResIds and defaultNames: entry 0 pairs the local-music icon with its
	 * label, and entry 1 pairs the no-effect icon with its label.
	 */
	public static int[] iconResIds = { com.pribelio.starmagic.R.drawable.icon_music_local,
			com.pribelio.starmagic.R.drawable.icon_effect_none };

	public static int[] labelResIds = { com.pribelio.starmagic.R.string.music_preload_loacal,
			com.pribelio.starmagic.R.string.effectnone };

	/**
	 * Both entries are empty strings, one for each slot in the icon and label arrays above.
	 */
	public static String[] defaultNames = { "", "" };

	/**
	 * Ten transition names, selected by position: index 0 gives OUTPUT_TRANS_NONE and index 5
	 * gives OUTPUT_TRANS_DISSOLVE.
	 */
	public static String[] transitionNames = { "OUTPUT_TRANS_NONE", "OUTPUT_TRANS_CLOCK", "OUTPUT_TRANS_IRIS_INOUT",
			"OUTPUT_TRANS_DISSOLUTION", "OUTPUT_TRANS_SHUTTERS", "OUTPUT_TRANS_DISSOLVE", "OUTPUT_TRANS_REDUCE",
			"OUTPUT_TRANS_RIGHT", "OUTPUT_TRANS_WHITE", "OUTPUT_TRANS_BLACK" };

	/**
	 * Eleven icons, index-aligned with the eleven entries of toolboxLabelIds; index 0 pairs
	 * clip-edit with clip-edit and index 10 pairs add-clip with add-clip. Adding or removing one
	 * entry without the matching one shifts every later pairing.
	 */
	public static int[] toolboxIconIds = {// icons
			com.pribelio.starmagic.R.drawable.ic_proeditor_clipedit,
			com.pribelio.starmagic.R.drawable.ic_proeditor_subtitle,
			com.pribelio.starmagic.R.drawable.ic_proeditor_effects,
			com.pribelio.starmagic.R.drawable.ic_proeditor_gif,
			com.pribelio.starmagic.R.drawable.ic_proeditor_multimusic,
			com.pribelio.starmagic.R.drawable.ic_proeditor_sticker,
			com.pribelio.starmagic.R.drawable.ic_proeditor_transition,
			com.pribelio.starmagic.R.drawable.ic_proeditor_fliter,
			com.pribelio.starmagic.R.drawable.ic_proeditor_sound,
			com.pribelio.starmagic.R.drawable.ic_proeditor_draw,
			com.pribelio.starmagic.R.drawable.ic_proeditor_addclip };

	public static int[] toolboxLabelIds = {// labels
			com.pribelio.starmagic.R.string.toolbox_clip_edit, com.pribelio.starmagic.R.string.editor_text,
			com.pribelio.starmagic.R.string.editor_fx, com.pribelio.starmagic.R.string.editor_gif,
			com.pribelio.starmagic.R.string.toolbox_multi_music, com.pribelio.starmagic.R.string.editor_sticker,
			com.pribelio.starmagic.R.string.editor_title_trans, com.pribelio.starmagic.R.string.toolbox_fx,
			com.pribelio.starmagic.R.string.toolbox_sound, com.pribelio.starmagic.R.string.editor_draw,
			com.pribelio.starmagic.R.string.editor_addclip };

	/**
	 * Static defaults: no launch intent, a 0 by 0 preview size, and auto-play on until something
	 * turns it off.
	 */
	public static Intent launchIntent = null;
	public static int previewWidth = 0;
	public static int previewHeight = 0;
	public static boolean autoPlayEnabled = true;

	private int currentTab;
	private RelativeLayout rootLayout;
	private RadioGroup toolbarRadioGroup;
	private ImageView coverImage;
	private RelativeLayout previewContainer;
	private LinearLayout bottomBar;
	private RelativeLayout topBar;
	private boolean isPlaying;
	private RelativeLayout audioToolsLayout;
	private LinearLayout clipToolsLayout;
	private LinearLayout fxContentLayout;
	private RelativeLayout bottomPanel;
	private TextView startTimeText;
	private TextView endTimeText;
	private LinearLayout transToolsLayout;
	private LinearLayout moreToolsLayout;
	private LinearLayout transitionLayout;
	private LinearLayout squareModeLayout;
	private LinearLayout threeDModeLayout;
	private HorizontalListView filterList;
	private SlidingFxAdapter filterAdapter;
	private HorizontalListView fxList;
	private EffectAdapter effectAdapter;
	private String currentFilePath;
	private RelativeLayout playbackBar;
	private MSeekbarNew timelineSeekBar;
	private TextView currentTimeText;
	private TextView durationText;
	private Button playButton;
	private Button watermarkButton;
	private Button muteButton;
	private Button addButton;
	/**
	 * This dirty flag and isMusicDirty below both start false.
	 */
	private boolean isDirty;
	private boolean isPaused;
	private Handler uiHandler;
	private boolean initialized;
	private HorizontalListView musicList;
	private SlidingFxAdapter musicAdapter;
	private Button themeModeButton;
	private boolean isMusicDirty;
	private boolean isSeeking;
	private HorizontalListView themeList;
	private SlidingFxAdapter themeAdapter;
	private TextView musicVolumeText;
	private SeekBar musicVolumeSeekBar;
	private Button actionButton;
	private RadioButton changeResolutionButton;
	private Toolbar toolbar;
	private DialogController dialogController;
	private StateChangeListener stateListener;
	private boolean isRestored;
	private PopupWindow popupWindow;
	private LinearLayout bubbleLayout;
	private TextView titleText;
	private TextView hintText;
	private SeekBar brightnessSeekBar;
	private LoadingDialog progressDialog;
	private int clipIndex;
	private RadioButton musicRadio;
	private RadioButton audioRadio;
	private RadioButton effectRadio;
	/**
	 * Starts at 0L; together with clickLocked it is state for gating clicks by time.
	 */
	private long lastClickTime;
	private boolean clickLocked;
	private int backupWidth;
	private int backupHeight;
	private int defWidth;
	private int defHeight;
	private FxThemeU3DEntity themeEntity;
	private boolean fromMain;
	/**
	 * Package-private rather than private, so other classes in this package can read or write the
	 * GL view size directly.
	 */
	int glViewWidth;
	int glViewHeight;
	/**
	 * A final per-instance constant whose value is the class's simple name, used as a log tag.
	 */
	private final String logTag = "EditorOldActivity";
	private AudioClipService audioService;
	private VoiceClipService voiceService;
	private FxSoundService fxSoundService;
	private int currentMaterialIndex;
	private VideoPlayer player;
	/**
	 * Starts at 0, as do volume and fxPlayCurTime (0.0f), until assigned.
	 */
	private int defaultMusicVolume;
	public boolean isActive;
	private boolean isDragging;
	private int scaleProgress;
	private boolean fromEditorChoose;
	private int exportFormat;
	private String[] advanceClickEvents;
	private String[] eventNames;
	private ClipTimeline clipTimeline;
	private boolean isModified;
	private MediaDatabase mediaDatabase;
	private MediaClip currentClip;
	private int currentClipIndex;
	private int editorMode;
	private String editorType;
	private PowerManager.WakeLock wakeLock;
	private float volume;
	private float fxPlayCurTime;
	private float percent;
	private int contestId;
	private boolean isSubmitting;
	private boolean canShowDialog;
	private boolean destroyPending;
	private String topic;
	private int batchType;
	private boolean autoExportPending;
	private boolean clip1080pEnabled;
	private FxManager fxManager;
	private int curTimeMs;
	Dialog exportDialog;
	private boolean isPreviewEnabled;
	private int pageOffset;
	private boolean fxApplied;
	private boolean ignoreCheckChange;
	private boolean audioEditChanged;
	private boolean clickable3D;
	private int touchStartScroll;
	private int lastMode;
	private float circleBtnWidth;
	private float itemWidth;
	/**
	 * Package-private touch and drag state that starts at 0.0f or 0.
	 */
	float touchStartX;
	float dragY;
	int dragMode;
	float mPositionScale;
	private boolean forceRefresh;
	private int effectCount;
	/**
	 * Created when the activity object is constructed, so it binds to the Looper of the
	 * constructing thread; the no-argument Handler constructor throws if that thread has no
	 * Looper.
	 */
	final Handler delayHandler = new Handler();
	boolean isDrawing;
	private boolean exportDone;
	private boolean activityDestroyed;
	private boolean isCustomSound;
	private int currentListIndex;
	private float bitmapStartX;
	private ServiceConnection audioConnection;
	private ServiceConnection voiceConnection;
	private ServiceConnection fxConnection;
	/**
	 * Request codes that nothing here sets or reads; they stay 0.
	 */
	private int requestCodeEdit;
	private int requestCodeExport;
	private int requestCodeMusic;
	/**
	 * Package-private page size and view margins, all 0 until assigned.
	 */
	int pageSize;
	int viewMarginLeft;
	int viewMarginRight;
	int viewMarginTop;
	int viewMarginBottom;
	int initialSplitX;
	private boolean isMusicMode;
	private boolean isVideoEditingMode;
	/**
	 * Package-private export dialog, progress bar and text; exportStarted and exportCanceled start
	 * false.
	 */
	Dialog confirmDialog;
	SeekBar exportProgressBar;
	TextView exportProgressText;
	boolean exportStarted;
	boolean exportCanceled;
	private Handler downloadHandler;
	/**
	 * Starts false; as its name says, it is meant to record whether playback was running before a
	 * pause.
	 */
	boolean wasPlayingBeforePause;
	/**
	 * The last GL view size is kept apart from glViewWidth and glViewHeight, so a new size can be
	 * compared against the previous one.
	 */
	private int lastGlViewWidth;
	private int lastGlViewHeight;
	private View.OnClickListener clickListener;
	/**
	 * Millisecond bounds stored as long, both 0L until assigned.
	 */
	private long startMillis;
	private long endMillis;
	private View.OnTouchListener longPressListener;
	private BgSelectAdapter backgroundAdapter;
	private Dialog alertDialog;
	private RadioGroup backgroundGroup;
}
