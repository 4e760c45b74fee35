package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * A music track or voice-over in the project. start_time..end_time is the part of the file
 * played, gVideoStartTime..gVideoEndTime where it plays in the video (all in milliseconds).
 * musicset_video is the volume (0..100).
 */
public class SoundEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public String name;
    public String path;
    public String local_path;
    public int start_time;
    public int end_time;
    public int duration;
    public int gVideoStartTime;
    public int gVideoEndTime;
    public boolean isLoop;
    public boolean isCamera;
    public boolean isTheme;
    /**
     * New sounds can be deleted and play at 50, the middle of the 0..100 volume range.
     */
    public boolean deletable = true;
    public int musicset_video = 50;
    public int musicset_video_tmp = 50;

    public static SoundEntity createSoundEntity(String name, String path, int startTime, int gVideoStartTime,
            int endTime, int duration, boolean isLoop, int volume) {
        SoundEntity sound = new SoundEntity();
        sound.name = name;
        sound.path = path;
        // local_path starts equal to path.
        sound.local_path = path;
        sound.start_time = startTime;
        sound.end_time = endTime;
        sound.duration = duration;
        sound.gVideoStartTime = gVideoStartTime;
        // The span in the video is as long as the part cut from the file. Start 2000 and end 7000
        // placed at 10000 gives gVideoEndTime 15000.
        sound.gVideoEndTime = gVideoStartTime + endTime - startTime;
        sound.isLoop = isLoop;
        sound.musicset_video = volume;
        sound.musicset_video_tmp = volume;
        return sound;
    }

    public String getLocal_path() {
        return local_path;
    }
}
