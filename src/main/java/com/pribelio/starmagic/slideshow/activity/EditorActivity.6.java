package com.pribelio.starmagic.slideshow.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import hl.productor.view.VideoPlayer;
import org.json.JSONException;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorActivity extends BaseActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, DownloadListener2 {

	private final String tag;

	private EffectAdapter effectAdapter2;
	private VideoPlayer player;
	private ClipTimeline playerController;

	int glWidth;
	int glHeight;
	private String loadType;
	public static Context appContext;
	public static boolean autoPlay = true;
	private boolean fullscreenLaunched;
	private MediaDatabase mediaDatabase;
	private MediaClip currentClip;
	private String editType;
	private boolean clickSuppressed;
	private int clickSkipCount;

	/**
	 * Messages with keys 6 through 9 refresh the theme list. All other keys are ignored.
	 */
	private class EditorEventListener implements MessageListener {
		@Override
		public void onMessage(MessageEnvelope messageEnvelope) {
			switch (messageEnvelope.getKey()) {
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

	/**
	 * Dispatches a toolbar click either to an in-place action (settings dialog, music menu) or to
	 * a full-screen editor. The mapping from position to tool depends on editType.
	 */
	private void handleToolClick(
			AdapterView<?> parent,
			View view,
			int pos,
			long arg3
	)  {

		// Every launching branch reads the render time and clip index from these two, so clicks
		// are ignored until both exist.
		if (player == null || playerController == null)
			return;

		// While clicks are suppressed each one is swallowed and counted. The flag clears only on
		// the click where the count is already above 2, and that click is swallowed too. Starting
		// from a count of 0, four clicks are dropped (counts 0, 1, 2, 3), and the fifth is
		// handled.
		if (clickSuppressed) {
			if (clickSkipCount > 2)
				clickSuppressed = false;
			++clickSkipCount;
			return;
		}
		// Any click that gets past suppression resets the counter, so the next suppression window
		// again starts from zero.
		clickSkipCount = 0;
		// The selection is moved before the branch runs. A tool that is then refused, such as
		// speed or reverse on a picture clip, still shows as selected.
		effectAdapter2.setSelectedPosition(pos);
		JSONObject jsonEvent;
		try {
			jsonEvent = new JSONObject();
			// The same position means a different tool in the two layouts, so any change to the
			// toolbar order must be mirrored here. For example, position 10 opens transitions in
			// this layout but reverse in the other one, and position 9 opens filters here but
			// speed in the other. The comparison is called on editType, so it must be set before
			// any click reaches this method.
			if (editType.equals("SLOWMOTIONTYPE")) {
				switch (pos) {
					case 10:
						// These two flags are set before every launch into a full-screen editor.
						// autoPlay is static and shared by every instance, so it stays false until
						// code elsewhere sets it again.
						fullscreenLaunched = true;
						autoPlay = false;
						Intent intent = new Intent(EditorActivity.appContext, ConfigTransActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						// Each editor is opened at the preview's current position. The clip index
						// is derived from the same render time, so the time and the index always
						// agree.
						float mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						// A clip index that disagrees with editorRenderTime would open the editor
						// on the wrong clip, so it is always computed from the value just read
						// rather than stored state.
						int mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						// The serialized MediaDatabase travels in a separate Bundle that is merged
						// in last. The child screen works on a copy of the project and must send
						// its changes back through the result.
						intent.putExtras(bundle);
						// The transition, filter and clip editors return with request code 10. The
						// voice, text and sticker editors use 2. Result handling keys on these
						// codes, so a tool that moves between screens must keep its code.
						startActivityForResult(intent, 10);
						break;
					case 9:
						fullscreenLaunched = true;
						autoPlay = false;
						intent = new Intent(EditorActivity.appContext, ConfigFilterActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 0:
						// The settings dialog leaves the fullscreen and autoPlay flags untouched,
						// because no other screen is opened.
						showVideoSettingsDialog();
						break;
					case 11:
						fullscreenLaunched = true;
						autoPlay = false;
						Logger.log("EditorActivity", "entry record activity");
						intent = new Intent(EditorActivity.appContext, ConfigVoiceActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						// The voice screen starts with the video and voice volumes both at 50.
						intent.putExtra("musicset_video", 50);
						intent.putExtra("musicset_voice", 50);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						// Playback state is changed only after the recorder has been started. The
						// null check repeats the guard at the top of the method.
						if (player != null) {
							player.setPlayState(1);
						}
						break;
					case 4:
						jsonEvent.put("功能", "配乐");
						// The popup reports its choice back through this activity's
						// onMenuItemClick, so the music item is not handled inside this method.
						PopupMenu menu = new PopupMenu(this, view);
						menu.getMenuInflater().inflate(R.menu.music_menu, menu.getMenu());
						menu.setOnMenuItemClickListener(this);
						menu.show();
						break;
					case 5:
						jsonEvent.put("功能", "字幕");
						Logger.trackEvent("cxs", this, "CLICK_EDITOR_SCREEN_TEXT");
						Logger.log("cxs", "toolbox_text");
						fullscreenLaunched = true;
						autoPlay = false;
						intent = new Intent(EditorActivity.appContext, ConfigTextActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						break;
					case 2:
						fullscreenLaunched = true;
						autoPlay = false;
						currentClip = mediaDatabase.getCurrentClip();
						// Clips with mediaType 1 are refused for speed and reverse. The toast is
						// shown and nothing is launched, but fullscreenLaunched and autoPlay have
						// already been changed above.
						if (currentClip.mediaType == 1) {
							ToastHelperV2.show(R.string.editor_clip_ff_cannot_support_picture_tip);
							break;
						}
						Log.e("PPPPP", "Jump to EditorClipActivity speed");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						// Only the EditorClipActivity launches pass load_type, clip_edit_type and
						// startType. The clip_edit_type string (SPEED, REVERSE, TIME, ZOOM,
						// ROTATE) selects the mode that screen opens in.
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "SPEED");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 3:
						fullscreenLaunched = true;
						autoPlay = false;
						currentClip = mediaDatabase.getCurrentClip();
						if (currentClip.mediaType == 1) {
							ToastHelperV2.show(R.string.editor_clip_ff_cannot_support_picture_tip);
							break;
						}
						Log.e("PPPPP", "Jump to EditorClipActivity reverse 11");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "REVERSE");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 1:
						fullscreenLaunched = true;
						autoPlay = false;
						Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_CONFIG_VOICE");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "TIME");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 6:
						jsonEvent.put("功能", "片段编辑");
						fullscreenLaunched = true;
						autoPlay = false;
						Log.e("PPPPP", "Jump to EditorClipActivity 222");
						intent = new Intent(EditorActivity.appContext,EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type","ZOOM");
						intent.putExtra("startType","tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 7:
						fullscreenLaunched = true;
						autoPlay = false;
						Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_EDITOR_NEW_ROTATE");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "ROTATE");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					// Positions with no case are treated as no-ops after the selection has already
					// moved.
					default:
						break;
				}
			} else {
				switch (pos) {
					case 0:
						Bundle bundle1 = new Bundle();
						// In this layout each tool logs its own analytics event with an empty
						// bundle before it acts. The slow-motion layout logs none of these.
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
						mFirebaseAnalytics.logEvent("EDITOR_RESOLUTION", bundle1);
						showVideoSettingsDialog();
						break;
					case 6:
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_PIP", bundle1);
						jsonEvent.put("功能", "表情");
						fullscreenLaunched = true;
						autoPlay = false;
						Logger.log("cxs", "toolbox_sticker");
						Intent intent = new Intent(EditorActivity.appContext, ConfigStickerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						float mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						int mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						break;
					case 5:
						jsonEvent.put("功能", "字幕");
						Logger.trackEvent("cxs", this, "CLICK_EDITOR_SCREEN_TEXT");
						Logger.log("cxs", "toolbox_text");
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_SUBTITLE", bundle1);
						fullscreenLaunched = true;
						autoPlay = false;
						intent = new Intent(EditorActivity.appContext, ConfigTextActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						break;
					case 2:
						jsonEvent.put("功能", "片段编辑");
						fullscreenLaunched = true;
						autoPlay = false;
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_ZOOM", bundle1);
						Log.e("PPPPP", "Jump to EditorClipActivity 222");
						intent = new Intent(EditorActivity.appContext,EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type","ZOOM");
						intent.putExtra("startType","tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 1:
						fullscreenLaunched = true;
						autoPlay = false;
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_DURATION", bundle1);
						Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_CONFIG_VOICE");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "TIME");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 4:
						PopupMenu menu = new PopupMenu(this, view);
						menu.getMenuInflater().inflate(R.menu.music_menu, menu.getMenu());
						menu.setOnMenuItemClickListener(this);
						menu.show();
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_MUSIC", bundle1);
						break;
					case 11:
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_AUDIORECORD", bundle1);
						fullscreenLaunched = true;
						autoPlay = false;
						Logger.log("EditorActivity", "entry record activity");
						intent = new Intent(EditorActivity.appContext, ConfigVoiceActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						intent.putExtra("musicset_video", 50);
						intent.putExtra("musicset_voice", 50);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
						if (player != null) {
							player.setPlayState(1);
						}
						break;
					case 10:
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_REVERSE", bundle1);
						fullscreenLaunched = true;
						autoPlay = false;
						currentClip = mediaDatabase.getCurrentClip();
						if (currentClip.mediaType == 1) {
							ToastHelperV2.show(R.string.editor_clip_ff_cannot_support_picture_tip);
							break;
						}
						Log.e("PPPPP", "Jump to EditorClipActivity reverse 22");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "REVERSE");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 7:
						fullscreenLaunched = true;
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_FILTER", bundle1);
						autoPlay = false;
						intent = new Intent(EditorActivity.appContext, ConfigFilterActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 9:
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_VIDEOSPEED", bundle1);
						fullscreenLaunched = true;
						autoPlay = false;
						currentClip = mediaDatabase.getCurrentClip();
						if (currentClip.mediaType == 1) {
							ToastHelperV2.show(R.string.editor_clip_ff_cannot_support_picture_tip);
							break;
						}
						Log.e("PPPPP", "Jump to EditorClipActivity speed");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "SPEED");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 3:
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_ROTATE", bundle1);
						fullscreenLaunched = true;
						autoPlay = false;
						Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_EDITOR_NEW_ROTATE");
						intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtra("load_type", loadType);
						intent.putExtra("clip_edit_type", "ROTATE");
						intent.putExtra("startType", "tab_pro_edit");
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					case 8:
						bundle1 = new Bundle();
						FirebaseAnalytics.getInstance(this).logEvent("EDITOR_TRANSITION", bundle1);
						fullscreenLaunched = true;
						autoPlay = false;
						intent = new Intent(EditorActivity.appContext, ConfigTransActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("serializableImgData", mediaDatabase);
						mEditorRenderTime = player.getRenderTime();
						intent.putExtra("editorRenderTime", mEditorRenderTime);
						mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
						intent.putExtra("editorClipIndex", mEditorClipIndex);
						intent.putExtra("glWidthEditor", glWidth);
						intent.putExtra("glHeightEditor", glHeight);
						intent.putExtras(bundle);
						startActivityForResult(intent, 10);
						break;
					// Positions with no case leave the highlight on the clicked item and do
					// nothing else.
					default:
						break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
