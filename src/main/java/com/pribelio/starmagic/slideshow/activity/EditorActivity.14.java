package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.ClipParams;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util2.BitmapSaver;
import com.pribelio.starmagic.view.dialog.DialogController;
import hl.productor.player.VideoPlayer;
import hl.productor.fxlib.FxConfig;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * 编辑页面
 */
public class EditorActivity extends BaseActivity implements
		View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
		SeekBar.OnSeekBarChangeListener, DownloadListener2 {

	public static int editorState;

	int dragMode;

	private float dragStartX;
	private float dragStartY;

	private ClipParams backgroundTheme;

	private LinearLayout durationSettingLayout;

	private final String logTag;
	private AudioClipService audioClipService;
	private VoiceClipService voiceClipService;
	private FxSoundService fxSoundService;
	private VideoPlayer player;
	private MediaDatabase mediaDatabase;
	boolean editFlag;
	private boolean backChanged;
	final Handler uiHandler;
	boolean showExport;

	/**
	 * 根据是否含视频显示或隐藏时长设置view
	 */
	public void updateNoVideoHint() {
		if (mediaDatabase != null) {
			if (mediaDatabase.hasVideo()) {
				durationSettingLayout.setVisibility(View.GONE);
			} else {
				durationSettingLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private LinearLayout toolRowThree;
	private LinearLayout squareModeLayout;
	private LinearLayout toolRowFive;
	private int pendingVideoMode;

	/**
	 * Both static indices are reset to 0, and showExport and backChanged are set so the change is
	 * treated as an edit.
	 */
	private void applyBackgroundColor() {
		// 更改背景颜色
		currentClipIndex = 0;
		currentTrackIndex = 0;
		showExport = true;
		backChanged = true;
		// sampleCount is stored as the project's background_color before being mapped to
		// FxConfig.defaultIndex below.
		mediaDatabase.background_color = FxConfig.sampleCount;
		mediaDatabase.setCurrentClip(currentClipIndex);

		// Values 1, 2 and 3 map to fixed values: -1 for 1, Color.BLACK for 2 and 3. Any other
		// value reads a color resource whose id is backgroundTheme.width, so backgroundTheme must
		// be non-null here.
		if (FxConfig.sampleCount == 1) {
			FxConfig.defaultIndex = -1;

		} else if (FxConfig.sampleCount == 2) {
			FxConfig.defaultIndex = Color.BLACK;

		} else if (FxConfig.sampleCount == 3) {
			FxConfig.defaultIndex = Color.BLACK;

		} else {
			FxConfig.defaultIndex = getResources().getColor(
					backgroundTheme.width);
		}
		FxConfig.enableFeatureN = true;
	}

	/**
	 * Same reset as applyBackgroundColor without touching the background; it runs after videoMode
	 * has already been assigned.
	 */
	private void applyVideoMode() {
		currentClipIndex = 0;
		currentTrackIndex = 0;
		showExport = true;
		backChanged = true;
		mediaDatabase.setCurrentClip(currentClipIndex);
		FxConfig.enableFeatureN = true;

	}

	private void showVideoSettingsDialog() {
		final Dialog dialog = DialogUtils.createResolutionDialog(appContext);
		toolRowThree = (LinearLayout) dialog
				.findViewById(R.id.ll_settings_wide_mode);
		squareModeLayout = (LinearLayout) dialog
				.findViewById(R.id.ll_settings_square_mode);
		toolRowFive = (LinearLayout) dialog
				.findViewById(R.id.ll_settings_vertical_mode);
		ImageView iv_settings_square_mode = (ImageView) dialog
				.findViewById(R.id.iv_settings_square_mode);
		TextView tv_settings_square_mode = (TextView) dialog
				.findViewById(R.id.tv_settings_square_mode);
		ImageView iv_settings_vertical_mode = (ImageView) dialog
				.findViewById(R.id.iv_settings_vertical_mode);
		TextView tv_settings_vertical_mode = (TextView) dialog
				.findViewById(R.id.tv_settings_vertical_mode);
		Button bt_dialog_ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);

		// Initial highlight compares the two static indices: equal selects square, track above
		// clip selects vertical, track below clip selects wide.
		if (currentTrackIndex == currentClipIndex) {
			squareModeLayout.setSelected(true);
		} else if (currentTrackIndex > currentClipIndex) {
			toolRowFive.setSelected(true);
		} else if (currentTrackIndex < currentClipIndex) {
			toolRowThree.setSelected(true);
		}
		// Only the first element of getClipType() decides the vertical option; any value other
		// than 2 disables vertical below, unless the theme branch above already applied.
		int type = (Integer) mediaDatabase.getClipType()[0];
		// A theme with fxThemeId above 1 that does not support size 3 forces wide mode: square and
		// vertical are both greyed out and disabled, and wide is preselected.
		if (mediaDatabase.getFxThemeU3DEntity() != null
				&& mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1
				&& mediaDatabase.getIsThemeSupportSize(3) == false) {
			toolRowThree.setSelected(true);
			squareModeLayout.setEnabled(false);
			iv_settings_square_mode
					.setImageResource(R.drawable.resolution_btn_squaremode_unable);
			tv_settings_square_mode.setTextColor(getResources().getColor(
					R.color.unable_gray));
			toolRowFive.setEnabled(false);
			iv_settings_vertical_mode
					.setImageResource(R.drawable.resolution_btn_verticalmode_unable);
			tv_settings_vertical_mode.setTextColor(getResources().getColor(
					R.color.unable_gray));
		} else if (type != 2) {
			iv_settings_vertical_mode
					.setImageResource(R.drawable.resolution_btn_verticalmode_unable);
			tv_settings_vertical_mode.setTextColor(getResources().getColor(
					R.color.unable_gray));
			toolRowFive.setEnabled(false);
		} else if (mediaDatabase.getFxThemeU3DEntity() != null
				&& mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1
				&& mediaDatabase.getIsThemeSupportSize(3) == true) {
			iv_settings_vertical_mode
					.setImageResource(R.drawable.resolution_btn_verticalmode_unable);
			tv_settings_vertical_mode.setTextColor(getResources().getColor(
					R.color.unable_gray));
			toolRowFive.setEnabled(false);
		}

		// -1 means nothing was picked in this dialog; pressing OK then changes no mode but still
		// saves the project.
		pendingVideoMode = -1;

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.bt_dialog_ok:
					dialog.dismiss();

					// 0: 宽屏, 1: 方形, 2: 竖屏
					switch (pendingVideoMode) {
					case 0:
						// Each mode is applied only when it differs from the current videoMode, so
						// reselecting the active mode does not reset the clip index or flags.
						if (mediaDatabase.videoMode != 0) {

							Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_WIDESCREEN");
							mediaDatabase.videoMode = 0;
							applyVideoMode();
						}
						break;
					case 1:
						if (mediaDatabase.videoMode != 1) {

							Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_SQUARE");
							mediaDatabase.videoMode = 1;
							applyVideoMode();
						}
						break;
					case 2:
						if (mediaDatabase.videoMode != 2) {

							Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_VERTICAL");
							mediaDatabase.videoMode = 2;
							applyVideoMode();
						}
						break;
					default:
						break;
					}
					saveProjectInBackground();
					break;

				case R.id.ll_settings_wide_mode:
					pendingVideoMode = 0;
					toolRowThree.setSelected(true);
					squareModeLayout.setSelected(false);
					toolRowFive.setSelected(false);
					break;
				case R.id.ll_settings_square_mode:
					pendingVideoMode = 1;
					toolRowThree.setSelected(false);
					squareModeLayout.setSelected(true);
					toolRowFive.setSelected(false);
					break;
				case R.id.ll_settings_vertical_mode:
					pendingVideoMode = 2;
					toolRowThree.setSelected(false);
					squareModeLayout.setSelected(false);
					toolRowFive.setSelected(true);
					break;
		
				}
			}
		};
		toolRowThree.setOnClickListener(listener);
		squareModeLayout.setOnClickListener(listener);
		toolRowFive.setOnClickListener(listener);
		bt_dialog_ok.setOnClickListener(listener);
		dialog.show();
	}

	private class EditorEventListener implements MessageListener {
		@Override
		public void onMessage(MessageEnvelope envelope) {
			// Keys 6 to 9 all refresh the theme adapter; every other key is ignored.
			switch (envelope.getKey()) {

			case 6:
			case 7:
			case 8:
			case 9:
				refreshThemeAdapter();
				break;
			default:
				break;

			}
		}
	}

	private DialogController bottomMenu;
	boolean refreshFlag;
	private boolean clipChanged = false;
	private void showThemeTitleDialog() {
		if (player == null) {
			return;
		}
		if (mediaDatabase.getFxThemeU3DEntity() == null) {
			return;
		}
		// Returns only when both drag start coordinates are negative; one non-negative coordinate
		// is enough to go on.
		if (!(dragStartX >= 0 || dragStartY >= 0)) {
			return;
		}
		// startPlayback() is called only while playing, before the dialog opens.
		if (player.isPlaying()) {
			startPlayback();
		}
		FxThemeU3DEffectEntity headEffect = null;
		FxThemeU3DEffectEntity tailEffect = null;
		// When several effects share type 3 or 4, the last one in u3dThemeEffectArr wins as head
		// or tail.
		for (FxThemeU3DEffectEntity themeEffect : mediaDatabase
				.getFxThemeU3DEntity().u3dThemeEffectArr) {
			if (themeEffect.type == 3) {
				headEffect = themeEffect;
			} else if (themeEffect.type == 4) {
				tailEffect = themeEffect;
			}
		}
		// The flags are captured before the dialog opens, so the listener compares against values
		// taken at dialog time, not against later writes.
		final boolean clip_start_flag = mediaDatabase.getFxThemeU3DEntity().clipStartFlag;
		final boolean clip_end_flag = mediaDatabase.getFxThemeU3DEntity().clipEndFlag;
		final FxThemeU3DEffectEntity startEffect = headEffect;
		final FxThemeU3DEffectEntity endEffect = tailEffect;
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag array holds head title at 0, tail title at 1, head flag at 2, tail flag
				// at 3; each pair is read only when that effect exists.
				Object[] tollTeamContent = (Object[]) v.getTag();
				boolean titleChanged = false;
				boolean flagChanged = false;
				if (startEffect != null) {
					boolean f = (Boolean) tollTeamContent[2];
					if (clip_start_flag != f) {
						flagChanged = true;
						mediaDatabase.getFxThemeU3DEntity().clipStartFlag = f;
					}
					String s = tollTeamContent[0].toString();
					if (!s.equals(startEffect.textTitle)) {
						titleChanged = true;
						startEffect.textTitle = s;
						// The title image is re-saved only when the text actually changed.
						BitmapSaver.saveTitleImage(mediaDatabase
								.getFxThemeU3DEntity().u3dThemePath,
								startEffect);
						mediaDatabase.themeTitle = s;
					}
				}
				if (endEffect != null) {
					boolean f = (Boolean) tollTeamContent[3];
					if (clip_end_flag != f) {
						flagChanged = true;
						mediaDatabase.getFxThemeU3DEntity().clipEndFlag = f;
					}
					String s = tollTeamContent[1].toString();
					if (!s.equals(endEffect.textTitle)) {
						titleChanged = true;
						endEffect.textTitle = s;
						BitmapSaver.saveTitleImage(mediaDatabase
								.getFxThemeU3DEntity().u3dThemePath,
								endEffect);
						mediaDatabase.themeTail = s;
					}
				}
				if (titleChanged || flagChanged) {
					// Titles are rebuilt only when a start or end flag flipped; a title-only
					// change relies on the saved images written above.
					if (flagChanged) {
						mediaDatabase
								.initThemeU3DClipTitle(
										mediaDatabase.getFxThemeU3DEntity(),
										titleChanged);
					}
					clipChanged = true;
					// Rendering restarts from the trim start of clip 0, so the project must have
					// at least one clip.
					player.setRenderTime(0.0F);
					player.seekTo(mediaDatabase.getClip(0)
							.getTrimStartTime());
					uiHandler.sendEmptyMessage(47);
					Logger.logInfo("cxs", "THEME_TITLE_CHANGED");
				}
			}
		};
		String headTitle = null;
		// A title is passed only for effects whose textWhRatio is positive; null means no input
		// field, and a null textTitle becomes an empty string.
		if (headEffect != null && headEffect.textWhRatio > 0) {
			headTitle = headEffect.textTitle == null ? ""
					: headEffect.textTitle;
		}
		String tailTitle = null;
		if (tailEffect != null && tailEffect.textWhRatio > 0) {
			tailTitle = tailEffect.textTitle == null ? "" : tailEffect.textTitle;
		}

		Logger.logInfo("cxs", "CLICK_THEME_TITLE");
		DialogUtils.createThemeTitleInputDialog(appContext, listener, null,
				headTitle, tailTitle, clip_start_flag, clip_end_flag);
	}


	public static int[] iconResIds = { R.drawable.icon_music_local,
			R.drawable.icon_effect_none };
	public static int[] backgroundOptionLabels = { R.string.music_preload_loacal,
			R.string.effectnone };
	public static int currentClipIndex = 0;
	public static int currentTrackIndex = 0;
	public static Context appContext;


	public void onPlayStarted() {
	}

	public void onPlayStopped() {
	}

	/**
	 * The view argument is unused; the call only dismisses the bottom menu if it exists.
	 */
	public void remove(View view) {
		if (bottomMenu != null) {
			bottomMenu.dismiss();
		}
	}

}
