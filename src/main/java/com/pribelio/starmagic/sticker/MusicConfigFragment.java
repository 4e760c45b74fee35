/*
 * Shows one tab of music choices (preloaded and downloaded tracks for type 0, device audio from
 * MediaStore for type 1, play history for type 2) and hands the picked track to the host activity
 * and a MusicSettingDialog. loadMusicList builds the list on a background thread and posts it to
 * uiHandler as message 1, which stores it in musicList and gives it to the adapter. Type 0 reloads
 * in onResume, while the other types load the first time the tab becomes visible. Tracks picked in
 * another app come back through onActivityResult and songFromUri, which relies on songFromCursor
 * to check the file and read its duration. The host activity must implement
 * MusicSettingDialog.ResultListener, because onAttach casts it to that type.
 */
package com.pribelio.starmagic.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SingleMusicAdapter;
import com.pribelio.starmagic.clip.MusicInfo;
import com.pribelio.starmagic.download.LocalFileManager;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.slideshow.activity.MusicActivityNew;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.FontNameUtil;
import com.pribelio.starmagic.util.MediaTypeUtil;
import com.pribelio.starmagic.util.MusicSettingDialog;
import com.pribelio.starmagic.util.TimeUtil;
import com.xvideostudio.videoeditor.activity.Tools;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;

/**
 * ValidFragment is suppressed because lint flags fragments that declare a constructor with
 * arguments, as this class does.
 */
@SuppressLint("ValidFragment")
public class MusicConfigFragment extends Fragment {

    /**
     * 预设音乐文件存放的路径
     */
    public final static String PRELOAD_DIR = StoragePaths.getRootPath() + "/music/preload/";

    /**
     * Preload catalogue from VideoEditorApplication. Each inner map supplies isShow, fileName,
     * artist, songId, duration and musicName to buildPreloadList.
     */
    private Map<String, Map<String, String>> musicInfoMap;
    /**
     * True once message 1 has delivered a list, and reset in onAttach and onDestroyView. While it
     * is false, showing the tab starts a load; while it is true, hiding the tab stops mediaPlayer.
     */
    private boolean dataLoaded;

    /**
     * The host activity acts as the result sink. It is set in onAttach, and the click and
     * selection paths cast it again from activity if it is still null.
     */
    private MusicSettingDialog.ResultListener listener;

    /**
     * The list behind the adapter. onItemClick indexes it by row position, so it must keep the
     * adapter's row order. Each non-null load result replaces it, and onMusicSelected appends to
     * it.
     */
    private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();

    private LinearLayout openOtherAppLayout;
    private Button selectMusicButton;
    private Button muteVideoButton;

    private LinearLayout cancelMusicLayout;
    private LinearLayout topBannerLayout;
    private LinearLayout noHistoryLayout;

    private TextView musicListTitle;
    private TextView addMoreText;
    /**
     * Read only in bindViews, so setNoneVisible has an effect only if it is called before the view
     * is created.
     */
    private boolean noneVisible;

    /**
     * Settings dialog for a chosen track. onDestroyView and onDestroy clear it, and onCreateView,
     * onItemClick or onMusicSelected rebuild it when it is needed.
     */
    public MusicSettingDialog musicPlayer;

    private SingleMusicAdapter musicAdapter;
    private ListView musicListView;

    private Activity activity;

    private MediaPlayer mediaPlayer;

    /**
     * Also selects the branch in loadMusicList and decides which controls bindViews wires up.
     */
    private int sourceType;//fragment类型：0是预设;1是本地;2是历史

    private LoadingDialog loadingDialog;

    /**
     * Holds the key FontNameUtil.getFontName returns for each listed path. loadLocalMusic fills it
     * on the worker thread, and onMusicSelected checks it so that a picked file already in the
     * list is not appended twice. Only the key matters; every put stores 1.
     */
    private HashMap<String, Integer> addedKeys = new HashMap<String, Integer>();

    /**
     * Created only by the three-argument constructor. It is passed to each MusicSettingDialog and
     * read by the history branch of loadMusicList.
     */
    private LocalFileManager historyStore;

    /**
     * Used as the sort order for both ContentResolver queries, so MediaStore rows arrive ordered
     * by title.
     */
    private String sortOrder = MediaStore.Audio.AudioColumns.TITLE;

    private final int TYPE_LOCAL = 1, TYPE_HISTORY = 2, TYPE_RESERVED_B = 3, TYPE_RESERVED_C = 4;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment. The
     * worker thread in loadMusicList posts here and never touches views itself.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 carries the list built by loadMusicList; it is handled on the thread
                // that created this Handler, so musicList and the adapter are only touched there.
                case 1:
                    dismissLoading();
                    dataLoaded = true;
                    // A null result, such as the one from the default branch, keeps the previous
                    // list instead of clearing it.
                    if (msg.obj != null)
                        musicList = (ArrayList<MusicInfo>) msg.obj;
                    // On an empty result the preload tab shows nothing extra. The local tab shows
                    // a toast, and the history tab also reveals the empty-history layout.
                    if (musicList == null || musicList.size() == 0) {
                        // 暂时没有音乐
                        switch (sourceType) {
                            case TYPE_LOCAL:
                                ToastHelperV2.showWithDuration(activity.getString(R.string.nomusic_info), -1, 1);
                                break;
                            case TYPE_HISTORY:
                                noHistoryLayout.setVisibility(View.VISIBLE);
                                ToastHelperV2.showWithDuration(activity.getString(R.string.no_music_history), -1, 1);
                                break;

                        }
                    } else {
                        musicAdapter.setMusicList(musicList);
                    }
                    break;
                // Message 2 comes from a failed load. It only closes the spinner and leaves
                // dataLoaded false, so the next time the tab is shown it tries the load again.
                case 2:
                    dismissLoading();
                    break;
            }
        }
    };

    /**
     * System re-creation goes through this constructor. sourceType is then 0, and mediaPlayer and
     * historyStore stay null; activity is filled later in onAttach.
     */
    public MusicConfigFragment() {
    }

    /**
     * fragmentType selects the source (0 preload, 1 local, 2 history). mediaPlayer is shared with
     * the settings dialog and is stopped when a loaded tab is hidden.
     */
    public MusicConfigFragment(Activity activity, MediaPlayer mediaPlayer, int fragmentType) {
        Logger.logInfo("MusicConfigFragment", fragmentType + "===> xxw initFragment");

        historyStore = new LocalFileManager(activity);
        this.activity = activity;
        this.mediaPlayer = mediaPlayer;
        this.sourceType = fragmentType;
    }

    /**
     * 设置是否使用无音乐样式的图标和白色文字
     */
    public void setNoneVisible(boolean isNone) {
        this.noneVisible = isNone;
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.logInfo("MusicConfigFragment", sourceType + "===> xxw onAttach");
        this.activity = activity;
        // Clearing the flag here means a re-attached fragment reloads its list the next time it
        // becomes visible.
        dataLoaded = false;

        // Throws ClassCastException if the host activity does not implement
        // MusicSettingDialog.ResultListener.
        listener = (MusicSettingDialog.ResultListener) activity;

        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        musicPlayer = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the dialog and the loaded flag together makes the next onCreateView build a
        // fresh dialog, and the next visibility change reload into the new views.
        musicPlayer = null;
        dataLoaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logInfo("MusicConfigFragment", sourceType + " ===> xxw onCreateView");

        if (activity == null)
            activity = getActivity();
        // loadMusicList and dismissLoading both tolerate a null loadingDialog, so a load started
        // before this line shows no spinner.
        loadingDialog = LoadingDialog.create(activity);

        View view = inflater.inflate(R.layout.fragment_music_local, container, false);

        bindViews(view);

        // Built only when absent, so one dialog serves every click until onDestroyView clears it.
        if (musicPlayer == null)
            musicPlayer = new MusicSettingDialog(activity, mediaPlayer, (MusicSettingDialog.ResultListener) activity, historyStore);

        return view;
    }

    /**
     * Looks up the layout's views. The history tab gets only the list and the empty-history
     * layout. The other tabs also get the pick-from-app, clear-music and mute controls. sourceType
     * and noneVisible must be set before this runs, because they decide which views are wired and
     * how they look.
     */
    public void bindViews(View view) {
        topBannerLayout = (LinearLayout) view.findViewById(R.id.ll_music_top_banner);
        noHistoryLayout = (LinearLayout) view.findViewById(R.id.ll_no_music_history);
        if (sourceType == TYPE_HISTORY) {
            topBannerLayout.setVisibility(View.GONE);
        } else {
            openOtherAppLayout = (LinearLayout) view
                    .findViewById(R.id.ll_OpenOtherApp_music);
            selectMusicButton = (Button) view
                    .findViewById(R.id.select_music_button);
            muteVideoButton = (Button) view
                    .findViewById(R.id.mute_video_button);
            cancelMusicLayout = (LinearLayout) view.findViewById(R.id.ll_cancel_music);
            LinearLayout ll_MuteVideoSound_New = (LinearLayout) view
                    .findViewById(R.id.ll_MuteVideoSound_New);
            TextView mute_videosound_text = (TextView) view
                    .findViewById(R.id.mute_videosound_text);
            ImageView iv_mute_video_sound = (ImageView) view
                    .findViewById(R.id.iv_mute_video_sound);

            // The icon and labels follow MusicActivityNew's mute state as it is read at bind time.
            if (MusicActivityNew.isVideoSoundMuted()) {
                iv_mute_video_sound
                        .setImageResource(R.drawable.bg_mulitmusic_recover);
                mute_videosound_text
                        .setText(R.string.restore_videos_original_voice);
                muteVideoButton
                        .setText(R.string.restore_videos_original_voice);
            } else {
                mute_videosound_text
                        .setText(R.string.remove_videos_original_voice);
                muteVideoButton.setText(R.string.remove_videos_original_voice);
            }

            if (noneVisible) {
                ImageView iv_mulitmusic_none = (ImageView) view
                        .findViewById(R.id.iv_mulitmusic_none);
                iv_mulitmusic_none
                        .setImageResource(R.drawable.bg_mulitmusic_none);
                TextView tv_clear_music = (TextView) view
                        .findViewById(R.id.tv_clear_music);
                tv_clear_music.setTextColor(getResources().getColor(
                        R.color.white));
            }
            addMoreText = (TextView) view.findViewById(R.id.tv_add_more_music);
            musicListTitle = (TextView) view
                    .findViewById(R.id.tv_music_list_title);

            selectMusicButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        ToastHelperV2.showWithDuration(activity.getString(R.string.add_music_from_other_app), -1, 1);
                        // Clearing selectedMusic first means a pick that returns no data leaves it
                        // null, because onActivityResult only assigns it when data is present.
                        MusicActivityNew.selectedMusic = null;
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("audio/*");
                        // 1002 is the request code onActivityResult matches. Starting the picker
                        // from the fragment routes the result back to this fragment.
                        startActivityForResult(intent, 1002);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            cancelMusicLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    MusicActivityNew.clearMusic();
                }
            });
            muteVideoButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    MusicActivityNew.toggleVideoSound();
                }
            });

            // The local tab uses the banner to point to picking from another app. The preload tab
            // only changes the list title and keeps the default add-more text and background.
            if (sourceType == TYPE_LOCAL) {
                topBannerLayout.setVisibility(View.VISIBLE);
                addMoreText.setText(getResources().getString(
                        R.string.use_localapp_select_musicfile));
                musicListTitle.setText(getResources().getString(R.string.music_local));
                openOtherAppLayout
                        .setBackgroundResource(R.drawable.bg_bt_select_music_selector);
            } else if (sourceType == 0) {
                topBannerLayout.setVisibility(View.VISIBLE);
                musicListTitle.setText(getResources().getString(R.string.music_preload));
            }
        }

        musicListView = (ListView) view
                .findViewById(R.id.choosevideo_listview);

        if (activity != null) {
            // The adapter starts with no list. Rows appear only after message 1 calls
            // setMusicList.
            musicAdapter = new SingleMusicAdapter(activity, null, sourceType);
            musicListView.setAdapter(musicAdapter);
        }
        // 点击后选中该音乐并打开音乐设置
        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Logger.logInfo("cxs", "listView - press position " + position);

                // The position indexes musicList directly, so this relies on the adapter showing
                // musicList in the same order.
                MusicInfo infoMusic = musicList.get(position);
                Intent i = new Intent();
                i.putExtra("item", infoMusic);
                if (listener == null && activity != null)
                    listener = (MusicSettingDialog.ResultListener) activity;
                if (listener != null) {
                    // The host is told about the choice before the settings dialog opens.
                    listener.onResult(0, 1, i);
                }

                // The dialog can only be rebuilt when the shared mediaPlayer exists, because it is
                // constructed around that player.
                if (musicPlayer == null && activity != null && mediaPlayer != null)
                    musicPlayer = new MusicSettingDialog(activity, mediaPlayer, (MusicSettingDialog.ResultListener) activity, historyStore);

                if (musicPlayer != null) {
                    musicPlayer.setSound(infoMusic);
                    musicPlayer.setPlayer(mediaPlayer);
                    musicPlayer.show();
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.logInfo("MusicConfigFragment", sourceType + "===>onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.logInfo("MusicConfigFragment", sourceType + "===>setUserVisibleHint=" + isVisibleToUser);
        // Visibility drives loading for types 1 and 2 (type 0 loads in onResume instead), and it
        // stops playback when a loaded tab is hidden.
        if (isVisibleToUser) {
            if (!dataLoaded) {
                // Visibility can be reported before the fragment is attached. Without an activity
                // there is no context or ContentResolver to load with, so the load waits for a
                // later call.
                if (activity == null) {
                    if (getActivity() == null)
                        return;
                    else
                        activity = getActivity();
                }
                if (sourceType != 0)
                    loadMusicList();
            }
        } else {
            // mediaPlayer is the instance the host passed in, so stopping it here ends any track
            // playing through it, including one started from this tab's dialog.
            if (dataLoaded && mediaPlayer != null)
                mediaPlayer.stop();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 加载所有音乐
     */
    private void loadMusicList() {
        // The spinner is shown only for a live activity. The load itself starts in either case.
        if (activity != null && !activity.isFinishing()
                && !VideoEditorApplication.isActivityDestroyed(activity)) {
            if (loadingDialog != null)
                loadingDialog.show();
        }

        // The worker thread does the storage and MediaStore work. Its only output is a single
        // message to uiHandler.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                try {
                    ArrayList<MusicInfo> result = null;
                    switch (sourceType) {
                        case 0:
                            result = new ArrayList<MusicInfo>();
                            // Downloaded materials are read first and preload entries are appended
                            // afterwards, so downloads head the preload tab's list.
                            List<MusicMaterial> localMusicList = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(7);
                            for (int i = 0; i < localMusicList.size(); i++) {
                                MusicMaterial musicMaterialInfo = localMusicList.get(i);
                                String name = musicMaterialInfo.getName();
                                String path = musicMaterialInfo.getMusicPath();
                                // Entries with no path, or with a path that is not an audio file,
                                // are skipped.
                                if (!TextUtils.isEmpty(path) && MediaTypeUtil.isAudioFile(path)) {
                                    int duration = 0;
                                    MediaPlayer mp = null;
                                    try {
                                        // Opening a MediaPlayer is how the duration is found. An
                                        // entry it cannot open, through a null result or an
                                        // exception, is dropped rather than listed with zero
                                        // length.
                                        mp = MediaPlayer.create(activity, Uri.parse(path));
                                        if (mp != null) {
                                            duration = mp.getDuration();
                                            mp.release();
                                        } else {
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    MusicInfo item = new MusicInfo();
                                    item.name = name;
                                    // Only name and path come from the material record. The artist
                                    // fields get the literal "artist", and both ids are 0.
                                    item.artist = "artist";
                                    item.time = SystemUtility.getTimeMinSecFormt(duration);
                                    item.albumArtist = "artist";
                                    item.express = "";
                                    item.musicName = name;
                                    item.musicUser = "artist";
                                    item.songId = Long.parseLong("0");
                                    item.albumId = 0;
                                    item.path = path;
                                    item.type = false;
                                    item.isplay = false;
                                    result.add(item);
                                }
                            }
                            // Refreshes musicInfoMap before buildPreloadList, which fetches the
                            // map itself only when it is still null.
                            musicInfoMap = VideoEditorApplication.getPreloadMusicMap();
                            result.addAll(buildPreloadList());
                            break;
                        case 1:
                            result = loadLocalMusic();
                            break;
                        case 2:
                            // LocalFileManager returns history rows already as MusicInfo; the loop
                            // below only logs each last_time.
                            result = historyStore.queryHistory(0, 50);
                            for (int i = 0; i < result.size(); i++)
                                Logger.logInfo("MusicConfigFragment", "--->" + result.get(i).last_time);
                            break;
                        default:
                            break;
                    }

                    // The list crosses threads inside the message, and musicList is reassigned
                    // only on the handler side.
                    uiHandler.obtainMessage(1, result).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a malformed preload entry from buildPreloadList,
                    // ends the load with message 2 and no list.
                    uiHandler.sendEmptyMessage(2);
                }
            }
        });

        thread.start();
    }

    private void dismissLoading() {
        // Dismissing a dialog whose activity is finishing or destroyed can throw, so the same
        // liveness check as the show path guards it.
        if (activity != null && !activity.isFinishing()
                && !VideoEditorApplication.isActivityDestroyed(activity)) {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("MusicConfigFragment", sourceType + "===>onResume");
        // The preload tab reloads on every resume, whatever dataLoaded says, so the list reflects
        // materials downloaded since the last load.
        if (sourceType == 0) {
            loadMusicList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("MusicConfigFragment", "xxw onActivityResult: requestCode:" + requestCode + "  resultCode:" + resultCode + " type:" + sourceType);
        // isFromOtherApp is set for any result of this request, even one with no data. In that
        // case selectedMusic stays null, as the button left it.
        if (requestCode == 1002) {
            MusicActivityNew.isFromOtherApp = true;
            if (data != null) {
                MusicActivityNew.selectedMusic = songFromUri(data.getData());
            }
        }
    }

    /**
     * Handles a track picked from another app. It stops early on fileState: 2 (shorter than 1000
     * ms) shows the too-short toast, and 1, 3 and 4 show the unsupported-format toast, with 3
     * using a different gravity. Any other value goes on to validation, adding the track to the
     * list if it is new, notifying the host and opening the settings dialog.
     */
    public void onMusicSelected(MusicInfo item) {
        if (item != null) {
            switch (item.fileState) {
                case 1:
                    ToastHelperV2.showResIdWithDuration(R.string.unsupport_audio_format, -1, 1);
                    return;
                case 2:
                    ToastHelperV2.showResIdWithDuration(R.string.music_time_short, -1, 1);
                    return;
                case 3:
                    ToastHelperV2.showResIdWithGravity(R.string.unsupport_audio_format, 0);
                    return;
                case 4:
                    ToastHelperV2.showResIdWithDuration(R.string.unsupport_audio_format, -1, 1);
                    return;
            }

            if (item.path != null) {
                Logger.logInfo("MusicConfigFragment", "setOtherAppMusicPlay() duration:" + item.duration + " musicPath:" + item.path);
                TimeUtil.startTimer();
                // Tools.AudioIsValidOrNot checks the file using the temp dir from StoragePaths.
                // Only a return of 0 stops the selection, with a message dialog; the timer only
                // feeds the log.
                int musicValid = Tools.AudioIsValidOrNot(item.path, StoragePaths.getTempDir());
                Logger.logInfo("MusicConfigFragment", "setOtherAppMusicPlay() musicValid:" + (musicValid == 1) + " checkedTime:" + TimeUtil.getElapsedMillis());
                if (musicValid == 0) {
                    DialogUtils.createMessageDialog(activity,
                            activity.getString(R.string.select_music_cannot_support_tip), true, null);
                    Logger.logInfo("cxs", "SELECT_MUSIC_CANNOT_SUPPORT_TIP");
                    return;
                }
            }

            String fontName = FontNameUtil.getFontName(item.path);
            // The key blocks a second copy of a file already listed by loadLocalMusic or by an
            // earlier pick. The host and dialog are still notified for a duplicate.
            if (!addedKeys.containsKey(fontName)) {
                addedKeys.put(fontName, 1);

                musicList.add(item);
                musicAdapter.setMusicList(musicList);
            }

            if (listener == null && activity != null)
                listener = (MusicSettingDialog.ResultListener) activity;
            if (listener != null) {
                Intent i = new Intent();
                i.putExtra("item", item);
                listener.onResult(0, 1, i);
            }

            if (musicPlayer == null && activity != null && mediaPlayer != null)
                musicPlayer = new MusicSettingDialog(activity, mediaPlayer, (MusicSettingDialog.ResultListener) activity, historyStore);

            if (musicPlayer != null) {
                // Closes any spinner still showing from a load before the dialog opens, using the
                // same liveness guard as dismissLoading.
                if (activity != null && !activity.isFinishing()
                        && !VideoEditorApplication.isActivityDestroyed(activity)) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                musicPlayer.setSound(item);
                musicPlayer.show();
            }
        }
    }

    /**
     * Turns the preload catalogue into MusicInfo rows, one for each entry whose isShow is "1".
     * Each path is the preload music dir followed by fileName. The local musicList shadows the
     * field and is returned for loadMusicList to append.
     */
    private ArrayList<MusicInfo> buildPreloadList() {
        ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();

        if (musicInfoMap == null)
            musicInfoMap = VideoEditorApplication.getPreloadMusicMap();

        musicList.clear();

        boolean isStop = false;
        for (String key : musicInfoMap.keySet()) {
            Map<String, String> map = musicInfoMap.get(key);
            if (map == null || map.size() == 0) {
                continue;
            }

            // An entry without isShow throws here, and a non-numeric duration or songId throws
            // below. Each of these ends the whole load through loadMusicList's catch.
            if (!map.get("isShow").equals("1"))
                continue;

            String fileName = map.get("fileName");

            String musicPath = StoragePaths.getPreloadMusicDir() + fileName;
            String artist = map.get("artist");
            String song_id = map.get("songId");
            int duration = Integer.valueOf(map
                    .get("duration"));
            String musicName = map.get("musicName");

            File musicFile = new File(musicPath);

            // isStop makes the first missing file reset the preload-ready setting and restart
            // material init once per call. Later files are not checked again, and a missing entry
            // is still listed with its expected path.
            if (isStop == false && !musicFile.exists()) {
                SettingsUtil.setPreloadReady(activity, false, DeviceUtil.getAndroidId(activity));
                ((VideoEditorApplication) getActivity()
                        .getApplicationContext()).initMaterials(true, false, false,
                        false, false);
                isStop = true;
            }

            MusicInfo item = new MusicInfo();
            item.name = musicName;
            item.artist = artist;
            item.time = SystemUtility
                    .getTimeMinSecFormt(duration);
            item.albumArtist = "";
            item.express = musicName;
            item.musicName = fileName;
            item.musicUser = artist;
            item.songId = Long.parseLong(song_id);
            item.albumId = 0;
            item.path = musicPath;
            item.type = false;
            item.isplay = false;
            musicList.add(item);
        }

        return musicList;
    }

    /**
     * 根据Uri构建音乐信息
     */
    public MusicInfo songFromUri(Uri data) {
        MusicInfo item = new MusicInfo();
        if (data == null) {
            item.fileState = 3;
            return item;
        } else {
            if (data.toString().contains("file://")) {
                String str = URLDecoder.decode(data.toString().split("file://")[1]);
                int index = str.lastIndexOf("/");
                String fileName = str.substring(index + 1, str.length());
                item.name = fileName;
                item.artist = activity.getString(R.string.no_artist);
                item.time = SystemUtility.getTimeMinSecFormt(0);
                item.duration = 0;
                item.albumArtist = "";
                item.express = "";
                item.musicName = fileName;
                item.musicUser = activity.getString(R.string.no_artist);
                item.songId = 0;
                item.albumId = 0;
                item.path = str;
                item.type = false;
                item.isplay = false;
                if (MediaTypeUtil.isAudioFile(str) && MediaTypeUtil.isSupportedVideo(str)) {
                    item.fileState = 0;
                } else {
                    item.fileState = 1;
                }
            } else {
                Cursor cursor = null;
                try {
                    cursor = activity
                            .getContentResolver()
                            .query(data, null, null, null,
                                    sortOrder);
                    // A null cursor throws here and is caught as state 3. An empty cursor leaves
                    // the fresh item as it is.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        item = songFromCursor(cursor, false);
                    }
                } catch (Exception e) {
                    item.fileState = 3;
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            //cursor方式未取到文件名时，改用从Uri解析出的文件路径
            if (item.fileState != 0 && TextUtils.isEmpty(item.name)) {
                // Only an existing file that passes both type checks replaces the item. Otherwise
                // the state found earlier is returned.
                String filePath = FileUtil.getPathFromUri(activity, data);
                if (FileUtil.exists(filePath) && MediaTypeUtil.isAudioFile(filePath) && MediaTypeUtil.isSupportedVideo(filePath)) {
                    item.name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                    item.artist = activity.getString(R.string.no_artist);
                    item.time = SystemUtility.getTimeMinSecFormt(0);
                    item.duration = 0;
                    item.albumArtist = "";
                    item.express = "";
                    item.musicName = item.name;
                    item.musicUser = activity.getString(R.string.no_artist);
                    item.songId = 0;
                    item.albumId = 0;
                    item.path = filePath;
                    item.type = false;
                    item.isplay = false;
                    item.fileState = 0;
                    return item;
                }
            }

        }
        return item;
    }

    /**
     * Reads the current row into a MusicInfo and records in fileState why it is unusable. State 1
     * is a missing or too-short DATA path or an excluded or empty file, 4 is a wrong type or an
     * unreadable file, and 2 is under 1000 ms. With isLocalMusic true only isAudioFile is
     * required; with false, MediaTypeUtil.isSupportedVideo is also required. A usable row keeps
     * MusicInfo's default fileState and gets its display fields filled.
     */
    private MusicInfo songFromCursor(Cursor cursor, boolean isLocalMusic) {
        MusicInfo item = new MusicInfo();
        long song_id = 0;
        long album_id = 0;
        try {
            String fileName = null;
            String track = null;
            String artist = null;
            int duration = 0;
            if (cursor.getColumnCount() > 0
                    && cursor.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
                fileName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));
                // The length can't be shorter than d:/abc.mp3
                if (fileName == null || fileName.length() < 5) {
                    item.fileState = 1;
                } else {
                    // The track name defaults to the file name and is replaced by TITLE when that
                    // column exists. For example, "/sdcard/Music/song.mp3" with no TITLE column
                    // gives "song.mp3".
                    track = fileName.substring(
                            fileName.lastIndexOf("/") + 1, fileName.length());
                    artist = activity.getString(R.string.no_artist);
                    if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE) != -1)
                        track = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                    if (cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST) != -1)
                        artist = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
                    if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION) != -1)
                        duration = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                    if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID) != -1)
                        song_id = cursor
                                .getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                    if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID) != -1)
                        album_id = cursor
                                .getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    Logger.logInfo(null, "song_id=" + song_id
                            + "   album_id=" + album_id);

                    // Both null and the literal "<unknown>" become the localized no-artist text.
                    if (artist == null || "<unknown>".equals(artist)) {
                        artist = activity.getString(R.string.no_artist);
                    }

                    // Files ending in videoShowBgMusic plus their own extension, and files whose
                    // size reads 0, get state 1.
                    if (fileName != null && !fileName.endsWith("videoShowBgMusic." + FileUtil.getExtension(fileName))
                            && FileUtil.getFileSize(fileName) != 0) {
                        item.name = track;

                        if (isLocalMusic) {
                            if (!MediaTypeUtil.isAudioFile(fileName)) {
                                item.fileState = 4;
                            } else {
                                // A zero or absent DURATION value triggers probing.
                                // MediaPlayer.create runs first; if it throws, setDataSource and
                                // prepare are tried. If that also fails, state 4 is returned at
                                // once. If create only returns null, duration stays 0 and the item
                                // falls to state 2.
                                if (duration == 0) {
                                    try {
                                        MediaPlayer mp = MediaPlayer
                                                .create(
                                                        activity,
                                                        Uri
                                                                .parse(fileName));
                                        if (mp != null) {
                                            duration = mp.getDuration();
                                            mp.release();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        MediaPlayer mp = new MediaPlayer();
                                        try {
                                            mp.setDataSource(fileName);
                                            mp.prepare();
                                            duration = mp.getDuration();
                                            mp.release();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            item.fileState = 4;
                                            return item;
                                        }
                                    }
                                }
                                // Example: 800 ms gives state 2, while 185000 ms passes and fills
                                // artist, time, duration, ids and path.
                                if (duration < 1000) {
                                    item.fileState = 2;
                                } else {
                                    item.artist = artist;
                                    item.time = SystemUtility
                                            .getTimeMinSecFormt(duration);
                                    item.duration = duration;
                                    item.albumArtist = artist;
                                    item.express = "";
                                    item.musicName = track;
                                    item.musicUser = artist;
                                    item.songId = song_id;
                                    item.albumId = album_id;
                                    item.path = fileName;
                                    item.type = false;
                                    item.isplay = false;
                                }
                            }
                        } else {
                            // Same probing as the local branch, but the file must also pass
                            // isSupportedVideo; failing either check gives state 4.
                            if (MediaTypeUtil.isAudioFile(fileName) && MediaTypeUtil.isSupportedVideo(fileName)) {
                                if (duration == 0) {
                                    try {
                                        MediaPlayer mp = MediaPlayer
                                                .create(
                                                        activity,
                                                        Uri
                                                                .parse(fileName));
                                        if (mp != null) {
                                            duration = mp.getDuration();
                                            mp.release();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        MediaPlayer mp = new MediaPlayer();
                                        try {
                                            mp.setDataSource(fileName);
                                            mp.prepare();
                                            duration = mp.getDuration();
                                            mp.release();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();

                                            item.fileState = 4;
                                            return item;
                                        }
                                    }
                                }
                                if (duration < 1000) {
                                    item.fileState = 2;
                                } else {
                                    item.artist = artist;
                                    item.time = SystemUtility
                                            .getTimeMinSecFormt(duration);
                                    item.duration = duration;
                                    item.albumArtist = artist;
                                    item.express = "";
                                    item.musicName = track;
                                    item.musicUser = artist;
                                    item.songId = song_id;
                                    item.albumId = album_id;
                                    item.path = fileName;
                                    item.type = false;
                                    item.isplay = false;
                                }
                            } else {
                                item.fileState = 4;
                            }
                        }
                    } else {
                        item.fileState = 1;
                    }
                }
            } else {
                item.fileState = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other error while reading the row, such as a column of the wrong type, gives
            // state 4.
            item.fileState = 4;
        }
        return item;
    }

    /**
     * Queries all external audio through MediaStore and keeps only the rows that songFromCursor
     * leaves at state 0.
     */
    private ArrayList<MusicInfo> loadLocalMusic() {
        ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();
        Cursor cursor = null;
        try {
            cursor = activity
                    .getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                            sortOrder);
            // Get all songs on sdcard
            for (int i = 0; i < cursor.getCount(); i++) {
                // The cursor starts before the first row, so calling moveToNext on each pass
                // visits rows 0 to count-1 in title order.
                cursor.moveToNext();
                MusicInfo item = songFromCursor(cursor, true);
                if (item.fileState == 0) {
                    // Recording the key lets onMusicSelected recognise a later pick of a file
                    // already in this list. Duplicate keys within this query are all still listed.
                    String fontName = FontNameUtil.getFontName(item.path);
                    if (!addedKeys.containsKey(fontName)) {
                        addedKeys.put(fontName, 1);
                    }
                    musicList.add(item);
                }
            }
        } catch (Exception e) {
            // An exception, such as a null cursor, stops the scan, and the rows collected so far
            // are returned. An empty list makes the handler show the no-music toast.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return musicList;
    }
}
