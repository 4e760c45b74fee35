package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.MusicInfo;
import com.pribelio.starmagic.sticker.MusicConfigFragment;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.MusicSettingDialog;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

/**
 * The music chooser: the preloaded and downloaded music, the device's music and the history
 * (MusicConfigFragment). A tapped track plays and MusicSettingDialog trims it; the saved track
 * goes back to the caller as "item" (a SoundEntity with its start and end) with the project
 * ("serializableImgData", the extra it was opened with), on the result code of the extra
 * "RESULT_CODE". Clearing the music, or muting the clips' own sound ("isVideosMuteFlag",
 * "isVideosMute"), also returns the project.
 */
public class MusicActivityNew extends BaseActivity implements MusicSettingDialog.ResultListener {
    /** A track picked in another app (MusicConfigFragment, request 1002), listed on return. */
    public static MusicInfo selectedMusic;
    public static boolean isFromOtherApp;
    /** A sound the editor takes when the chooser closes without a result. */
    public static SoundEntity pendingSoundEntity;
    /**
     * The static helpers act on the open chooser through this. It is cleared only if the destroyed
     * screen is still the current one, so a newer chooser made first is kept.
     */
    private static MusicActivityNew instance;

    /**
     * One player is shared by the three pages. It is released in onDestroy and must not be used
     * after that.
     */
    private final MediaPlayer player = new MediaPlayer();
    private final MusicConfigFragment[] pages = new MusicConfigFragment[3];
    private ViewPager pager;
    private MediaDatabase mediaDatabase;
    private int resultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_music_new);
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        // When no code is sent, the result goes back as RESULT_OK.
        resultCode = getIntent().getIntExtra("RESULT_CODE", RESULT_OK);
        for (int i = 0; i < pages.length; i++) {
            // The pages are made once. This pager hands back these same instances.
            pages[i] = new MusicConfigFragment(this, player, i);
        }
        pager = (ViewPager) findViewById(R.id.music_viewpager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The titles follow page positions 0 to 2 and must match the three pages.
                int[] titles = {R.string.music_preload, R.string.music_local, R.string.music_history};
                return getString(titles[position]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset before use, so the track picked in the other app is passed to the page
        // in front only once.
        if (isFromOtherApp) {
            isFromOtherApp = false;
            pages[pager.getCurrentItem()].onMusicSelected(selectedMusic);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
        if (instance == this) {
            instance = null;
        }
    }

    /** 1: a track was tapped (play it for the trim dialog); 2: the trimmed track was saved. */
    @Override
    public void onResult(int actionType, int resultCode, Intent data) {
        // This branches on resultCode; actionType is not read.
        if (resultCode == 1) {
            MusicInfo music = (MusicInfo) data.getSerializableExtra("item");
            try {
                // The player is reset first because it may still hold the previous track. Setting
                // a source in any other state throws. A track that fails to play is only logged.
                player.reset();
                player.setDataSource(music.path);
                player.prepare();
                player.start();
            } catch (Exception e) {
                Logger.logError("MusicActivityNew", "cannot play " + music.path + ": " + e);
            }
        } else if (resultCode == 2) {
            // The saved, trimmed SoundEntity goes back under "item".
            returnProject(new Intent().putExtra("item", data.getSerializableExtra("item")));
        }
    }

    private void returnProject(Intent data) {
        // Every way out through here also returns the project the chooser was opened with.
        data.putExtra("serializableImgData", mediaDatabase);
        setResult(resultCode, data);
        finish();
    }

    public static boolean isVideoSoundMuted() {
        return instance != null && instance.mediaDatabase != null && instance.mediaDatabase.isVideosMute;
    }

    /** Removes the project's music and goes back with it. */
    public static void clearMusic() {
        if (instance != null && instance.mediaDatabase != null) {
            instance.mediaDatabase.getSoundList().clear();
            instance.mediaDatabase.upCameraClipAudio();
            instance.returnProject(new Intent());
        }
    }

    /** Mutes, or gives back, the clips' own sound and goes back with the project. */
    public static void toggleVideoSound() {
        if (instance != null && instance.mediaDatabase != null) {
            // The flag is flipped in the project, and the new value is sent as well.
            boolean muted = !instance.mediaDatabase.isVideosMute;
            instance.mediaDatabase.isVideosMute = muted;
            instance.returnProject(new Intent().putExtra("isVideosMuteFlag", true).putExtra("isVideosMute", muted));
        }
    }
}
