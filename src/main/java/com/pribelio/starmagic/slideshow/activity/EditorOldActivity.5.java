/*
 * Turns taps on the editor's tool strip into launches of separate editing screens, and refreshes
 * the theme list when certain messages arrive. A tap first passes two guards in handleToolClick:
 * the player and the clip timeline must exist, and a short click lock must have run out. The
 * tapped position is then highlighted in the effect adapter. Most positions snapshot the current
 * render time, map it to a clip index, and start a sub-editor for a result, passing the serialized
 * MediaDatabase and the GL view size. Before most launches the static autoPlayEnabled flag is
 * cleared and isChangingPlayer is set.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.Logger;
import hl.productor.player.VideoPlayer;
import org.json.JSONException;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorOldActivity extends BaseActivity
        implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {
    /**
     * Application context stored statically; every sub-editor Intent and the add-clip Dialog are
     * built from it rather than from the activity.
     */
    public static Context appContext;
    /**
     * Clip timeline whose getClipIndex maps a render time to the clip playing at that moment, so
     * each sub-editor opens on the clip under the playhead.
     */
    private ClipTimeline batchDurationHelper;
    private MediaDatabase mediaDatabase;
    float touchStartX;
    /**
     * Preview player; its getRenderTime supplies the playhead position sent to every sub-editor,
     * and handleToolClick does nothing while it is null.
     */
    private VideoPlayer player;
    /**
     * Width of the GL preview; it is sent with glViewHeight as glWidthEditor/glHeightEditor to
     * each sub-editor and to the blank-clip screen.
     */
    int glViewWidth;
    int glViewHeight;
    /**
     * Set to true just before leaving for a sub-editor. The add-clip dialog path leaves it
     * untouched.
     */
    private boolean isChangingPlayer;
    /**
     * Sent as load_type only to the clip editor and the music screen.
     */
    private String mediaType;
    private RelativeLayout rootLayout;
    private EffectAdapter effectProvider;
    /**
     * Must be true, together with the activity not finishing, before the add-clip dialog is shown.
     */
    boolean canShowDialog;
    /**
     * Static and true by default; every sub-editor launch in handleToolClick clears it before
     * starting the new screen.
     */
    public static boolean autoPlayEnabled = true;
    /**
     * While true, handleToolClick counts taps in clickCount instead of acting on them.
     */
    private boolean clickLocked;
    private int clickCount = 0;
    /**
     * Log labels indexed by tool position, so it needs an entry for every position the tool strip
     * can report.
     */
    private String[] advanceClickEvents;
    public static Intent launchIntent = null;
    public static int screenWidth;

    /**
     * Receives messages and refreshes the theme adapter for keys 6 through 9; every other key is
     * ignored.
     */
    private class StateChangeListener implements MessageListener {
        @Override
        public void onMessage(final MessageEnvelope message) {
            switch (message.getKey()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    refreshThemeAdapter();
                    break;
            }
        }
    }

    /**
     * Dispatches one tool-strip tap by position. The cases are listed out of numeric order.
     * Positions 3, 5 and 9 have no case, so they only log and move the highlight.
     */
    private void handleToolClick(AdapterView<?> parent, View view, int position, long id) {
        // Both are dereferenced by the sub-editor cases when they compute the render time and clip
        // index, so a tap before setup is dropped.
        if (player == null || null == batchDurationHelper) {
            return;
        }
        // While locked, swallow a few clicks before unlocking again
        if (clickLocked) {
            // Worked trace with the lock on and clickCount at 0: the taps that find counts 0, 1
            // and 2 are swallowed. The tap that finds 3 clears the lock and is swallowed too, so
            // four taps are lost and the fifth is handled.
            if (clickCount > 2) {
                clickLocked = false;
            }
            clickCount = clickCount + 1;
            return;
        } else {
            // Any tap handled while unlocked resets the counter, so the next lock always starts
            // counting from zero.
            clickCount = 0;
        }
        Logger.logInfoWithContext("cxs", this, advanceClickEvents[position]);
        // The highlight moves before the switch, even for positions that launch nothing.
        effectProvider.setSelectedPosition(position);
        JSONObject jsonObject = new JSONObject();
        try {
            // Each case records a feature label in jsonObject. The sub-editor cases share request
            // code 10 (clip, transition, filter) or 2 (text, effects, music, voice), so the code
            // alone does not say which screen returned.
            switch ((int) position) {
                case 0:
                    jsonObject.put("功能", "片段编辑");
                    isChangingPlayer = true;
                    EditorOldActivity.autoPlayEnabled = false;
                    Log.e("PPPP", "Jump to EditorClipActivity 222");
                    Intent clipIntent = new Intent(EditorOldActivity.appContext, EditorClipActivity.class);
                    final Bundle clipBundle = new Bundle();
                    clipBundle.putSerializable("serializableImgData", mediaDatabase);
                    // The render time is read once and reused for both the time extra and the clip
                    // index, so the two stay consistent even if playback keeps advancing.
                    final float durationMs = player.getRenderTime();
                    clipIntent.putExtra("editorRenderTime", durationMs);
                    clipIntent.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(durationMs));
                    clipIntent.putExtra("glWidthEditor", glViewWidth);
                    clipIntent.putExtra("glHeightEditor", glViewHeight);
                    clipIntent.putExtra("load_type", mediaType);
                    clipIntent.putExtra("startType", "tab_pro_edit");
                    clipIntent.putExtras(clipBundle);
                    this.startActivityForResult(clipIntent, 10);
                    break;
                // Opens a bottom sheet with two choices instead of a sub-editor; the autoplay and
                // player-change flags stay as they were.
                case 10:
                    jsonObject.put("功能", "添加片段");
                    View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_add_clip_select, null);
                    final Dialog dialog = new Dialog(appContext, R.style.fade_dialog_style);
                    dialog.setContentView(dialogContent);
                    Window windowDialog = dialog.getWindow();
                    WindowManager.LayoutParams attrs = windowDialog.getAttributes();
                    // Full-width, content-height window pinned to the bottom edge turns the Dialog
                    // into a bottom sheet.
                    attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
                    attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    attrs.gravity = Gravity.BOTTOM;
                    windowDialog.setAttributes(attrs);

                    LinearLayout select_clips = (LinearLayout) dialogContent.findViewById(R.id.rv_select_clips_editor);
                    LinearLayout add_blank_clips = (LinearLayout) dialogContent.findViewById(R.id.rv_add_blank_clips_editor);
                    select_clips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before the chooser starts, so it is not left
                            // over the activity on return.
                            dialog.dismiss();
                            // The chooser is always opened with the image/video load type; when
                            // MainActivity last used another non-null type, loadTypeChanged is set
                            // to record the switch.
                            if (null != MainActivity.loadType && !MainActivity.loadType.equals("image/video")) {
                                MainActivity.loadTypeChanged = true;
                            }
                            Intent intent = new Intent();
                            intent.setClass(EditorOldActivity.this, EditorChooseActivityTab.class);
                            Bundle mbundle = new Bundle();
                            mbundle.putSerializable("serializableImgData", mediaDatabase);
                            intent.putExtra("type", "output");
                            intent.putExtra("load_type", "image/video");
                            intent.putExtra("bottom_show", "true");
                            intent.putExtra("isEditorAddClip", true);
                            // True when square mode is on or videoMode equals 1, otherwise false.
                            intent.putExtra("momentType", (mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1) ? true : false);
                            intent.putExtra("editortype", "editor_video");
                            intent.putExtras(mbundle);
                            // Request code 4 marks a return from the clip chooser.
                            EditorOldActivity.this.startActivityForResult(intent, 4);
                        }
                    });

                    //点击添加 背景空镜头
                    add_blank_clips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Logger.logInfo("cxs", "CLICK_EDITOR_ADD_NEW_BLANK_CLIPS");
                            Intent intent = new Intent();
                            intent.setClass(appContext, PaintNewClipActivity.class);
                            intent.putExtra("type", "isFromEditorActivity");
                            intent.putExtra("glWidthEditor", glViewWidth);
                            intent.putExtra("glHeightEditor", glViewHeight);
                            // The current clip count lets the blank-clip screen know where the new
                            // clip will fall; request code 5 marks its return.
                            intent.putExtra("clips_number", mediaDatabase.getClipArray().size());
                            EditorOldActivity.this.startActivityForResult(intent, 5);
                        }
                    });
                    // Showing a dialog on an activity that is finishing can fail to attach its
                    // window, so the dialog is skipped then, and also whenever canShowDialog is
                    // false.
                    if (!EditorOldActivity.this.isFinishing() && EditorOldActivity.this.canShowDialog) {
                        dialog.show();
                    }
                    break;
                case 1:
                    jsonObject.put("功能", "字幕");
                    Logger.logInfoWithContext("cxs", this, "CLICK_EDITOR_SCREEN_TEXT");
                    Logger.logInfo("cxs", "toolbox_text");

                    isChangingPlayer = true;
                    EditorOldActivity.autoPlayEnabled = false;
                    // Text screen: the same set of extras as the clip editor, minus load_type and
                    // startType, returned with request code 2.
                    Intent intent = new Intent(EditorOldActivity.appContext, ConfigTextActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("serializableImgData", mediaDatabase);
                    final float playTime = player.getRenderTime();
                    intent.putExtra("editorRenderTime", playTime);
                    intent.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(playTime));
                    intent.putExtra("glWidthEditor", glViewWidth);
                    intent.putExtra("glHeightEditor", glViewHeight);
                    intent.putExtras(bundle);
                    this.startActivityForResult(intent, 2);
                    break;
                case 2:
                    jsonObject.put("功能", "特效");
                    Logger.logInfoWithContext("cxs", this, "CLICK_EDITOR_SCREEN_FX_SOUND");
                    isChangingPlayer = true;
                    EditorOldActivity.autoPlayEnabled = false;
                    Logger.logInfo("EditorActivity", "entry FX activity");
                    Intent fxIntent = new Intent(EditorOldActivity.appContext, ConfigFxActivity.class);
                    Bundle fxBundle = new Bundle();
                    fxBundle.putSerializable("serializableImgData", mediaDatabase);
                    // The effects screen receives fixed video and voice volume levels of 50 each.
                    fxIntent.putExtra("musicset_video", 50);
                    fxIntent.putExtra("musicset_voice", 50);
                    final float fxPlayTime = player.getRenderTime();
                    fxIntent.putExtra("editorRenderTime", fxPlayTime);
                    fxIntent.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(fxPlayTime));
                    fxIntent.putExtra("glWidthEditor", glViewWidth);
                    fxIntent.putExtra("glHeightEditor", glViewHeight);
                    fxIntent.putExtras(fxBundle);
                    this.startActivityForResult(fxIntent, 2);
                    // Playback state 1 is set only after the effects screen has been started. The
                    // voice case does the same; the other cases leave the player state unchanged.
                    if (player != null) {
                        player.setPlayState(1);
                    }
                    break;
                case 4:
                    jsonObject.put("功能", "配乐");
                    Logger.logInfoWithContext("cxs", this, "CLICK_EDITOR_SCREEN_BG_MUSIC");
                    isChangingPlayer = true;

                    EditorOldActivity.autoPlayEnabled = false;
                    Logger.logInfo("cxs", "toolbox_music");
                    Intent musicIntent = new Intent(EditorOldActivity.appContext, ConfigMusicActivity.class);
                    Bundle musicBundle = new Bundle();
                    musicBundle.putSerializable("serializableImgData", mediaDatabase);
                    // Of the sub-editors reached from this switch, only music receives mediaType
                    // besides the clip editor.
                    musicIntent.putExtra("load_type", mediaType);
                    musicIntent.putExtra("musicset_video", 50);
                    musicIntent.putExtra("musicset_voice", 50);
                    final float selectTime = player.getRenderTime();
                    musicIntent.putExtra("editorRenderTime", selectTime);
                    musicIntent.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(selectTime));
                    musicIntent.putExtra("glWidthEditor", glViewWidth);
                    musicIntent.putExtra("glHeightEditor", glViewHeight);
                    musicIntent.putExtras(musicBundle);
                    this.startActivityForResult(musicIntent, 2);
                    break;
                case 6:
                    jsonObject.put("功能", "转场");
                    isChangingPlayer = true;
                    EditorOldActivity.autoPlayEnabled = false;
                    // Transitions use request code 10, the same as the clip editor and filters.
                    Intent intent3 = new Intent(EditorOldActivity.appContext, ConfigTransActivity.class);
                    Bundle bundle3 = new Bundle();
                    bundle3.putSerializable("serializableImgData", mediaDatabase);
                    final float changeTransTime = player.getRenderTime();
                    intent3.putExtra("editorRenderTime", changeTransTime);
                    intent3.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(changeTransTime));
                    intent3.putExtra("glWidthEditor", glViewWidth);
                    intent3.putExtra("glHeightEditor", glViewHeight);
                    intent3.putExtras(bundle3);
                    this.startActivityForResult(intent3, 10);
                    break;
                case 7:
                    jsonObject.put("功能", "滤镜");
                    isChangingPlayer = true;
                    EditorOldActivity.autoPlayEnabled = false;
                    Intent intent4 = new Intent(EditorOldActivity.appContext, ConfigFilterActivity.class);
                    Bundle bundle4 = new Bundle();
                    bundle4.putSerializable("serializableImgData", mediaDatabase);
                    final float filterTime = player.getRenderTime();
                    intent4.putExtra("editorRenderTime", filterTime);
                    intent4.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(filterTime));
                    intent4.putExtra("glWidthEditor", glViewWidth);
                    intent4.putExtra("glHeightEditor", glViewHeight);
                    intent4.putExtras(bundle4);
                    this.startActivityForResult(intent4, 10);
                    break;
                case 8:
                    jsonObject.put("功能", "配音");
                    isChangingPlayer = true;
                    EditorOldActivity.autoPlayEnabled = false;
                    Logger.logInfo("EditorActivity", "entry record activity");
                    Intent intent5 = new Intent(EditorOldActivity.appContext, ConfigVoiceActivity.class);
                    Bundle bundle5 = new Bundle();
                    bundle5.putSerializable("serializableImgData", mediaDatabase);
                    // Voice recording gets the same 50/50 volume pair as the effects screen and,
                    // like it, sets playback state 1 after launching.
                    intent5.putExtra("musicset_video", 50);
                    intent5.putExtra("musicset_voice", 50);
                    final float voiceTime = player.getRenderTime();
                    intent5.putExtra("editorRenderTime", voiceTime);
                    intent5.putExtra("editorClipIndex", batchDurationHelper.getClipIndex(voiceTime));
                    intent5.putExtra("glWidthEditor", glViewWidth);
                    intent5.putExtra("glHeightEditor", glViewHeight);
                    intent5.putExtras(bundle5);
                    this.startActivityForResult(intent5, 2);
                    if (player != null) {
                        player.setPlayState(1);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
