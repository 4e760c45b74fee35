/*
 * Hosts the editor screen's settings dialogs for background colour and video aspect mode, the
 * theme title and tail editor, and the guidance overlays for the toolbox. The two settings dialogs
 * read the current state from mediaDatabase and the static FxConfig fields. Confirming a change
 * writes it back through onBackgroundColorChanged or onVideoModeChanged, which zero the static
 * preview size and raise forceRefresh and forceRebuild, and then onSettingsApplied runs. The title
 * dialog edits the theme's title and tail effects in place, and the guidance methods share one
 * dialogController that remove dismisses.
 */
package com.pribelio.starmagic.slideshow.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.BgSelectAdapter;
import com.pribelio.starmagic.entity.BgColorItem;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.util2.BitmapSaver;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.guide.DialogController;
import com.pribelio.starmagic.view.guide.component.GuideComponent;
import com.pribelio.starmagic.view.guide.style.GuidanceStyle;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * 视频编辑界面
 */
public class EditorOldActivity extends BaseActivity implements View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {

    /**
     * Watches editor messages and hands keys 6 through 9 to onMediaClipsChanged.
     */
    private class StateChangeListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope message) {
            // Keys 6, 7, 8 and 9 share one branch; any other key, for example 10, falls to default
            // and does nothing.
            switch (message.getKey()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    onMediaClipsChanged();
                    break;
                default:
                    break;
            }
        }
    }

    boolean isToolbarHidden;
    boolean isPlayButtonHide;
    int currentClipIndex;
    private int selectedIndex;
    private MediaDatabase mediaDatabase;

    private AudioClipService audioService;

    /**
     * Static preview size; both change handlers reset it to 0, and showVideoModeDialog compares
     * the two values to preselect a mode.
     */
    public static int previewWidth = 0, previewHeight = 0;
    private boolean autoPlay;
    boolean forceRefresh;
    private boolean forceRebuild;
    /**
     * showThemeTitleDialog returns early when both of these are negative.
     */
    private float scaleX, scaleY;
    float lastTouchX, lastTouchY;
    /**
     * Holds -1 while the mode dialog opens, is set to 0, 1 or 2 by a mode tap, and is read only
     * when OK is pressed.
     */
    private int pendingVideoMode;
    private VideoPlayer player;
    private RelativeLayout timelineLayout, bottomBar;
    private ImageView closePreviewButton;

    private LinearLayout transToolsLayout;
    private LinearLayout fxToolsLayout;
    private LinearLayout squareModeLayout;
    private RadioButton editRadioButton, themeRadioButton, settingsRadioButton;
    private RadioGroup mBackgroundGroup;
    private HorizontalListView themeList;
    private LinearLayout emptyHintLayout;

    private Dialog alertDialog;
    private RadioGroup backgroundColorGroup;
    Dialog currentDialog;

    /**
     * Set by a tap in the colour list, or by the fallback lookup in the default branch;
     * onBackgroundColorChanged reads its colorResId for any type other than 1, 2 or 3.
     */
    private BgColorItem selectedBgColor;
    private Button actionButton;

    /**
     * The title listener posts message 47 on this handler.
     */
    final Handler mainHandler = new Handler();

    public static int screenWidth = 0;

    public static Context appContext;

    public static Intent lastIntent = null;

    /**
     * Paired by index with iconResIds: entry 0 is the local-music label and icon, entry 1 the
     * no-effect pair.
     */
    public static int[] labelResIds = {R.string.music_preload_loacal, R.string.effectnone};
    public static int[] iconResIds = {R.drawable.icon_music_local, R.drawable.icon_effect_none};
    /**
     * Raised while the list-click handler clears the radio group, so bgColorListener ignores that
     * programmatic change.
     */
    private boolean ignoreCheckChange;
    private BgSelectAdapter effectPanel;

    /**
     * Maps the stored background_color to a radio index: 3 (blur) gives 0, 1 (white) gives 1, 2
     * (black) gives 2, and any other value, for example a custom colour 5, gives -1 so no radio
     * starts checked.
     */
    private void showBackgroundColorDialog() {
        int backgroundColor = mediaDatabase.background_color;
        int checkedIndex = -1;

        if (backgroundColor == 1) {
            checkedIndex = 1;
        } else if (backgroundColor == 2) {
            checkedIndex = 2;
        } else if (backgroundColor == 3) {
            checkedIndex = 0;
        }

        // Marks the current colour in the application's item list before the adapter is built from
        // that list.
        VideoEditorApplication.getInstance().selectBgColor(backgroundColor);
        effectPanel = new BgSelectAdapter(appContext,
                VideoEditorApplication.getInstance().getBgColorItems());
        AdapterView.OnItemClickListener effectListClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Acts only when the tapped item is not already selected, then passes position + 4
                // to selectBgColor, so list position 0 becomes value 4, position 1 becomes 5, and
                // so on.
                selectedBgColor =
                        (BgColorItem) VideoEditorApplication.getInstance().getBgColorItems().get(position);
                if (!selectedBgColor.isSelected) {
                    VideoEditorApplication.getInstance().selectBgColor(position + 4);
                    effectPanel.setItems(VideoEditorApplication
                            .getInstance().getBgColorItems());

                    // Without this guard, clearCheck would fire bgColorListener, which calls
                    // selectBgColor(0) and would undo the list choice just made.
                    ignoreCheckChange = true;
                    backgroundColorGroup.clearCheck();
                    ignoreCheckChange = false;
                }
            }
        };
        RadioGroup.OnCheckedChangeListener bgColorListener =
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // A user change in the radio group calls selectBgColor(0) and reloads the
                        // list adapter.
                        if (!ignoreCheckChange) {
                            VideoEditorApplication.getInstance().selectBgColor(0);
                            effectPanel.setItems(VideoEditorApplication.getInstance()
                                    .getBgColorItems());
                        }
                    }
                };
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The clicked view's tag must hold a radio id as a numeric string; any id other
                // than the three radio ids takes the default branch.
                switch (Integer.valueOf(v.getTag().toString())) {
                    case R.id.rb_0: // 模糊
                        // Each radio branch acts only when the type actually changes: it persists
                        // the type, enables Gaussian blur only for type 3, stores the type in
                        // FxConfig and then applies it.
                        if (FxConfig.backgroundColorType != 3) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_GAUSE");
                            SettingsUtil.saveBackgroundColor(appContext, 3);
                            FxConfig.gaussianBlurEnabled = true;
                            FxConfig.backgroundColorType = 3;
                            onBackgroundColorChanged();
                        }
                        break;
                    case R.id.rb_1: // 白色
                        if (FxConfig.backgroundColorType != 1) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_WHITE");
                            SettingsUtil.saveBackgroundColor(appContext, 1);

                            FxConfig.gaussianBlurEnabled = false;
                            FxConfig.backgroundColorType = 1;
                            onBackgroundColorChanged();
                        }
                        break;
                    case R.id.rb_2: // 黑色
                        if (FxConfig.backgroundColorType != 2) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_BLACK");
                            SettingsUtil.saveBackgroundColor(appContext, 2);

                            FxConfig.gaussianBlurEnabled = false;
                            FxConfig.backgroundColorType = 2;
                            onBackgroundColorChanged();
                        }
                        break;
                    default:
                        // A custom colour from the list; if no item was tapped in this dialog,
                        // falls back to the item matching the current FxConfig type, so
                        // onBackgroundColorChanged never sees a null selectedBgColor here.
                        if (selectedBgColor == null) {
                            selectedBgColor =
                                    VideoEditorApplication.getInstance().findBgColorItem(FxConfig.backgroundColorType);
                        }
                        if (FxConfig.backgroundColorType != selectedBgColor.colorType) {
                            SettingsUtil.saveBackgroundColor(appContext, selectedBgColor.colorType);
                            FxConfig.gaussianBlurEnabled = false;
                            FxConfig.backgroundColorType = selectedBgColor.colorType;
                            onBackgroundColorChanged();
                        }
                        break;
                }
                // Runs after every click handled here, even when the colour did not change.
                onSettingsApplied();
            }
        };
        // The radio group is looked up from the built dialog and its listener attached afterwards,
        // so any check state the dialog sets while being built does not reach bgColorListener.
        alertDialog = DialogUtils.createBgColorSelectDialog(appContext,
                checkedIndex, effectPanel, effectListClickListener, null,
                onClickListener);
        backgroundColorGroup = (RadioGroup) alertDialog
                .findViewById(R.id.rg_group);
        backgroundColorGroup.setOnCheckedChangeListener(bgColorListener);
    }

    /**
     * Preselects a layout from the preview size: equal sides select square, taller selects
     * vertical, wider selects wide; after a reset both sides are 0, so square is selected.
     */
    private void showVideoModeDialog() {
        final Dialog mAlertDialog = DialogUtils.createResolutionDialog(appContext);
        fxToolsLayout = (LinearLayout) mAlertDialog.findViewById(R.id.ll_settings_wide_mode);
        squareModeLayout = (LinearLayout) mAlertDialog.findViewById(R.id.ll_settings_square_mode);
        transToolsLayout = (LinearLayout) mAlertDialog.findViewById(R.id.ll_settings_vertical_mode);
        ImageView ivSquareMode = (ImageView) mAlertDialog.findViewById(R.id.iv_settings_square_mode);
        TextView tvSquareMode = (TextView) mAlertDialog.findViewById(R.id.tv_settings_square_mode);
        ImageView ivVerticalMode = (ImageView) mAlertDialog.findViewById(R.id.iv_settings_vertical_mode);
        TextView tvVerticalMode = (TextView) mAlertDialog.findViewById(R.id.tv_settings_vertical_mode);
        Button btDialogOk = (Button) mAlertDialog.findViewById(R.id.bt_dialog_ok);
        if (previewHeight == previewWidth) {
            squareModeLayout.setSelected(true);
        } else if (previewHeight > previewWidth) {
            transToolsLayout.setSelected(true);
        } else if (previewHeight < previewWidth) {
            fxToolsLayout.setSelected(true);
        }

        // 主题不支持尺寸3时，只允许宽屏模式
        int clipType = (Integer) mediaDatabase.getClipType()[0];
        // Three cases disable choices: a theme with id above 1 that lacks size 3 forces wide and
        // disables square and vertical; otherwise a clip type other than 2 disables vertical only;
        // otherwise a theme with id above 1 that supports size 3 also disables vertical. For
        // example, theme id 0 with clip type 2 leaves all three modes enabled.
        if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1 && !mediaDatabase.getIsThemeSupportSize(3)) {
            fxToolsLayout.setSelected(true);
            squareModeLayout.setEnabled(false);
            ivSquareMode.setImageResource(R.drawable.resolution_btn_squaremode_unable);
            tvSquareMode.setTextColor(getResources().getColor(R.color.unable_gray));
            transToolsLayout.setEnabled(false);
            ivVerticalMode.setImageResource(R.drawable.resolution_btn_verticalmode_unable);
            tvVerticalMode.setTextColor(getResources().getColor(R.color.unable_gray));
        } else if (clipType != 2) {
            transToolsLayout.setEnabled(false);
            ivVerticalMode.setImageResource(R.drawable.resolution_btn_verticalmode_unable);
            tvVerticalMode.setTextColor(getResources().getColor(R.color.unable_gray));
        } else {
            if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
                if (mediaDatabase.getIsThemeSupportSize(3)) {
                    transToolsLayout.setEnabled(false);
                    ivVerticalMode.setImageResource(R.drawable.resolution_btn_verticalmode_unable);
                    tvVerticalMode.setTextColor(getResources().getColor(R.color.unable_gray));
                }
            }
        }
        // Reset so that pressing OK without tapping a mode hits the empty default case and changes
        // nothing.
        pendingVideoMode = -1;
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The three mode taps keep exactly one layout selected; a disabled layout receives
                // no taps, so it cannot become the pending mode by touch.
                switch (v.getId()) {
                    case R.id.ll_settings_square_mode: // 正方形模式
                        pendingVideoMode = 1;
                        fxToolsLayout.setSelected(false);
                        squareModeLayout.setSelected(true);
                        transToolsLayout.setSelected(false);
                        break;
                    case R.id.ll_settings_wide_mode: // 宽屏模式
                        pendingVideoMode = 0;
                        fxToolsLayout.setSelected(true);
                        squareModeLayout.setSelected(false);
                        transToolsLayout.setSelected(false);
                        break;
                    case R.id.ll_settings_vertical_mode: // 竖屏模式
                        pendingVideoMode = 2;
                        fxToolsLayout.setSelected(false);
                        squareModeLayout.setSelected(false);
                        transToolsLayout.setSelected(true);

                        break;
                    // OK dismisses the dialog and applies the pending mode only when it differs
                    // from mediaDatabase.videoMode; onSettingsApplied runs on every OK.
                    case R.id.bt_dialog_ok:
                        mAlertDialog.dismiss();
                        switch (pendingVideoMode) {
                            case 0:
                                if (mediaDatabase.videoMode != 0) {
                                    Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_WIDESCREEN");
                                    mediaDatabase.videoMode = 0;
                                    onVideoModeChanged();
                                }

                                break;
                            case 1:
                                if (mediaDatabase.videoMode != 1) {
                                    Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_SQUARE");
                                    mediaDatabase.videoMode = 1;
                                    onVideoModeChanged();
                                }

                                break;
                            case 2:
                                if (mediaDatabase.videoMode != 2) {
                                    Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_VERTICAL");
                                    mediaDatabase.videoMode = 2;
                                    onVideoModeChanged();
                                }
                                break;
                            default:
                        }
                        onSettingsApplied();
                        break;
                }
            }
        };
        fxToolsLayout.setOnClickListener(onClickListener);
        squareModeLayout.setOnClickListener(onClickListener);
        transToolsLayout.setOnClickListener(onClickListener);
        btDialogOk.setOnClickListener(onClickListener);
        mAlertDialog.show();
    }

    /**
     * 改变视频模式
     */
    private void onVideoModeChanged() {
        // Clears the preview size and raises both flags, moves the database back to clip 0 and
        // sets FxConfig.settingsChanged, so the next check of these values sees that the mode
        // changed.
        previewWidth = 0;
        previewHeight = 0;
        forceRefresh = true;
        forceRebuild = true;
        mediaDatabase.setCurrentClip(0);
        FxConfig.settingsChanged = true;
    }

    /**
     * 改变背景颜色
     */
    private void onBackgroundColorChanged() {
        // Does the same reset as a mode change, also copies the colour type into the database, and
        // derives the ARGB value: 1 gives 0xffffffff, 2 and 3 both give opaque 0xff000000, and any
        // other type uses selectedBgColor's colour resource, so selectedBgColor must be set before
        // that case.
        previewWidth = 0;
        previewHeight = 0;
        forceRefresh = true;
        forceRebuild = true;
        mediaDatabase.background_color = FxConfig.backgroundColorType;
        mediaDatabase.setCurrentClip(0);
        if (FxConfig.backgroundColorType == 1) { // 白色
            FxConfig.backgroundColor = 0xffffffff;
        } else if (FxConfig.backgroundColorType == 2) { // 黑色
            FxConfig.backgroundColor = 0xff000000;
        } else if (FxConfig.backgroundColorType == 3) { // 模糊
            FxConfig.backgroundColor = 0xff000000;
        } else {
            FxConfig.backgroundColor = getResources().getColor(selectedBgColor.colorResId);
        }
        FxConfig.settingsChanged = true;
    }

    /**
     * 设置主题标题 && 片尾
     */
    private void showThemeTitleDialog() {
        // Needs both a player and a theme; also returns when both scale values are negative.
        if (player == null || mediaDatabase.getFxThemeU3DEntity() == null) {
            return;
        }
        if (scaleX < 0 && scaleY < 0) {
            return;
        }

        // 是否正在播放？暂停
        if (player.isPlaying()) {
            // Pauses playback before the dialog opens when the player is running.
            togglePlayback();
        }

        FxThemeU3DEffectEntity title = null;
        FxThemeU3DEffectEntity tail = null;

        // 获取当前主题的标题与片尾
        for (FxThemeU3DEffectEntity effect : mediaDatabase.getFxThemeU3DEntity().u3dThemeEffectArr) {
            if (effect.type == 3) {
                title = effect;
            } else if (effect.type == 4) {
                tail = effect;
            }
        }
        // Flags and effects are captured at open time; the listener compares its input against
        // these flags, and oldTitle and oldTail are the same objects whose textTitle it
        // overwrites.
        final boolean oldTitleStartFlag = mediaDatabase.getFxThemeU3DEntity().clipStartFlag;
        final boolean oldTitleEndFlag = mediaDatabase.getFxThemeU3DEntity().clipEndFlag;
        final FxThemeU3DEffectEntity oldTitle = title;
        final FxThemeU3DEffectEntity oldTail = tail;
        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isTitleChanged = false;
                boolean isClipFlagChanged = false;
                // The tag array holds title text at 0, tail text at 1, the start flag at 2 and the
                // end flag at 3.
                Object[] values = (Object[]) v.getTag();

                // Modify Title
                if (oldTitle != null) {
                    boolean newTitleStartFlag = (Boolean) values[2];
                    if (oldTitleStartFlag != newTitleStartFlag) {
                        isClipFlagChanged = true;
                        mediaDatabase.getFxThemeU3DEntity().clipStartFlag = newTitleStartFlag;
                    }

                    String newTitle = values[0].toString();
                    if (!newTitle.equals(oldTitle.textTitle)) {
                        isTitleChanged = true;
                        oldTitle.textTitle = newTitle;
                        // The title bitmap is regenerated and the database text updated only when
                        // the text actually differs.
                        BitmapSaver.saveTitleBitmap(mediaDatabase.getFxThemeU3DEntity().u3dThemePath, oldTitle);
                        mediaDatabase.themeTitle = newTitle;
                    }
                }

                // Modify Tail
                if (oldTail != null) {
                    // The end flag read from index 3 is compared with the clipEndFlag captured
                    // when the dialog opened.
                    boolean newTailStartFlag = (Boolean) values[3];
                    if (oldTitleEndFlag != newTailStartFlag) {
                        isClipFlagChanged = true;
                        mediaDatabase.getFxThemeU3DEntity().clipEndFlag = newTailStartFlag;
                    }

                    String newTail = values[1].toString();
                    if (!newTail.equals(oldTail.textTitle)) {
                        isTitleChanged = true;
                        oldTail.textTitle = newTail;
                        BitmapSaver.saveTitleBitmap(mediaDatabase.getFxThemeU3DEntity().u3dThemePath, oldTail);
                        mediaDatabase.themeTail = newTail;
                    }
                }

                // A flag change re-initialises the theme clip titles, passing whether text also
                // changed; any change turns on autoPlay, resets render time to 0, seeks to the
                // first clip's trim start and posts message 47.
                if (isTitleChanged || isClipFlagChanged) {
                    if (isClipFlagChanged) {
                        mediaDatabase.initThemeU3DClipTitle(mediaDatabase.getFxThemeU3DEntity(), isTitleChanged);
                    }
                    autoPlay = true;
                    player.setRenderTime(0.0f);
                    player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
                    mainHandler.sendEmptyMessage(47);
                    Logger.logInfo("cxs", "THEME_TITLE_CHANGED");
                }
            }
        };

        String oldTitleText = null;
        String oldTailText = null;
        // Text is passed only when textWhRatio is above 0, and a null title becomes "", so only
        // editable effects get a non-null string while the others stay null.
        if (title != null && title.textWhRatio > 0) {// 标题需要编辑
            oldTitleText = (null == title.textTitle) ? "" : title.textTitle;
        }

        if (tail != null && tail.textWhRatio > 0) {// 片尾需要编辑
            oldTailText = (null == tail.textTitle) ? "" : tail.textTitle;
        }
        Logger.logInfo("cxs", "CLICK_THEME_TITLE");
        DialogUtils.createThemeTitleInputDialog(appContext, onItemClickListener,
                null, oldTitleText, oldTailText, oldTitleStartFlag,
                oldTitleEndFlag);
    }

    /**
     * Builds a three-step guide anchored on the theme, edit and settings buttons; each step's
     * click advances the guide and checks the radio for the next anchor (theme leads to edit, edit
     * to setting, setting to theme), and when no step is left it dismisses through remove.
     */
    public void showToolboxGuidance() {
        View.OnClickListener onController1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("cxs", "CLICK_GUIDANCEPOP_THEME");
                if (dialogController != null && dialogController.isShowing() && dialogController.hasNextStep()) {
                    dialogController.showNextStep();
                    mBackgroundGroup.check(R.id.toolbox_edit);
                } else {
                    remove(null);
                }
            }
        };

        View.OnClickListener onController2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("cxs", "CLICK_GUIDANCEPOP_EDIT");
                if (dialogController != null && dialogController.isShowing() && dialogController.hasNextStep()) {
                    dialogController.showNextStep();
                    mBackgroundGroup.check(R.id.toolbox_setting);
                } else {
                    remove(null);
                }
            }
        };
        View.OnClickListener onController3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("cxs", "CLICK_GUIDANCEPOP_SETTINGS");
                if (dialogController != null && dialogController.isShowing() && dialogController.hasNextStep()) {
                    dialogController.showNextStep();
                    mBackgroundGroup.check(R.id.toolbox_theme);
                } else {
                    remove(null);
                }
            }
        };
        // The guide ignores outside touches, shows an overlay and runs its steps in sequence; the
        // show and dismiss listeners do nothing.
        dialogController = new DialogController(appContext).setDismissOnTouch(false).setOverlayVisible(true).enableSequence()
                .addStep(themeRadioButton, R.string.simplest_way_make_video, onController1, new GuidanceStyle(), 1)
                .addStep(editRadioButton, R.string.add_material_to_video, onController2, new GuidanceStyle(), 2)
                .addStep(settingsRadioButton, R.string.chanage_video_resolution_color, onController3, new GuidanceStyle(), 3)
                .setOnShowListener(new GuideComponent.OnShowListener() {
                    @Override
                    public void onShown() {

                    }
                }).setOnDismissListener(new GuideComponent.OnDismissListener() {
                    @Override
                    public void onDismissed() {

                    }
                });
        dialogController.show();
    }

    /**
     * Shown only when SettingsUtil reports the theme-edit guide is needed, anchored on the third
     * child view currently in themeList.
     */
    public void showThemeEditGuidance() {
        if (SettingsUtil.needShowThemeEditGuide(appContext)) {
            View.OnClickListener onController2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo("cxs", "CLICK_GUIDANCEPOP_THEMEEDIT");
                    remove(null);
                }
            };
            View view = themeList.getChildAt(2);
            dialogController = new DialogController(appContext).setDismissOnTouch(false).setOverlayVisible(true)
                    .addStep(view, R.string.click_the_theme_again_to_edit, onController2, new GuidanceStyle(), 2);
            dialogController.show();
        }
    }

    /**
     * Shared by both guides; building a new guide replaces the reference, and remove dismisses
     * whichever one it holds.
     */
    private DialogController dialogController;

    /**
     * The view argument is not used, so callers in this file pass null.
     */
    public void remove(View view) {
        if (dialogController != null) {
            dialogController.dismiss();
        }
    }

    /**
     * Does nothing when mediaDatabase is null; otherwise the hint is shown only when the database
     * has no video.
     */
    public void updateEmptyHintVisibility() {
        if (mediaDatabase != null) {
            if (mediaDatabase.hasVideo()) {
                emptyHintLayout.setVisibility(View.GONE);
            } else {
                emptyHintLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
