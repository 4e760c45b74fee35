package org.xvideo.videoeditor.database;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.bean.DimensionInfo;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.clip.FxItemEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.clip.SoundEntity2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The project being edited: its clips and the music, voice-overs, texts, stickers and effects
 * laid over them, with the theme and output settings. Times are milliseconds unless a field
 * says seconds. It travels between screens as the extra "serializableImgData" and is saved as
 * a draft.
 *
 * addClip results: 0 added, 1 video too big, 2 not a photo or video, 3 file unreadable,
 * 4 too many clips, 5 type not allowed by the load type, 6 4K video refused (not Pro).
 */
public class MediaDatabase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A photo shows for 2000 ms unless a theme sets another duration.
     */
    private static final int IMAGE_DURATION = 2000;
    /**
     * Appended clips count toward this limit. With 99 clips an add succeeds; with 100 it returns
     * 4.
     */
    private static final int MAX_CLIP_COUNT = 100;
    /**
     * Half a second: the least free room a new voice-over, effect, text or sticker needs.
     */
    private static final int MIN_SPACE = 500;
    /**
     * Extensions are compared in lower case; anything not listed returns 2.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp", "gif");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "m4v", "mov", "mkv", "webm",
            "avi", "ts", "flv", "wmv", "mpg", "mpeg");

    public String load_type;
    public int videoMode = -1;
    public boolean squareModeEnabled;
    public int background_color;
    public int durationBatchType;
    public float f_music = 1.0f;
    public boolean isVideosMute;
    public boolean isVideosMuteExceptSoundArea;
    public boolean isVideosMuteAdjustVolume;
    public boolean isCameraAudio;
    public boolean isDraft;
    public boolean isComplete;
    public int isDraftExportSuccessful = -1;
    public boolean isSWDecodeMode;
    public boolean isSWEncodeMode;
    public boolean isExecution;
    public boolean isUpDurtion;
    public int transPosition;
    public FxTitleEntity titleEntity;
    public String themeTitle;
    public String themeTail;
    public int textCount;
    public int textSort;
    public int fxCount;
    public int fxSort;

    private ArrayList<MediaClip> clipArray = new ArrayList<MediaClip>();
    private int currentClip;
    private ArrayList<SoundEntity> soundList = new ArrayList<SoundEntity>();
    private ArrayList<SoundEntity> voiceList = new ArrayList<SoundEntity>();
    private ArrayList<TextEntity> textList = new ArrayList<TextEntity>();
    private ArrayList<FxStickerEntity> stickerList = new ArrayList<FxStickerEntity>();
    private ArrayList<FxStickerEntity> drawStickerList = new ArrayList<FxStickerEntity>();
    private ArrayList<FxStickerEntity> gifStickerList = new ArrayList<FxStickerEntity>();
    private ArrayList<FxStickerEntity> waterMarkStickerList = new ArrayList<FxStickerEntity>();
    private ArrayList<FxItemEntity> fxU3DEntityList = new ArrayList<FxItemEntity>();
    private FxThemeU3DEntity fxThemeU3DEntity;
    private int fxCurrentValue = -1;
    private int trCurrentValue;
    private int filterMode;

    /** dirPath and tempPath name the folders the caller keeps the project's files in. */
    public MediaDatabase(String dirPath, String tempPath) {
    }


    /**
     * Adds a photo or video picked for a project loaded as loadType ("image", "video" or
     * "image/video"). With limit4k a video of 2160 lines or more is refused with 6 unless the user is Pro.
     */
    public int addClip(String path, String loadType, boolean limit4k) {
        return addClip(path, loadType, limit4k, 0, 0);
    }

    public int addClip(String path) {
        return addClip(path, 0);
    }

    public int addClip(String path, int clipType) {
        return addClip(path, null, false, 0, clipType);
    }

    /** Adds a clip made outside the editor, which already holds clipsNumber clips. */
    public int addClip(String path, int clipsNumber, int clipType) {
        return addClip(path, null, true, clipsNumber, clipType);
    }

    public MediaClip addClipEntity(String path) {
        return addClip(path) == 0 ? clipArray.get(clipArray.size() - 1) : null;
    }

    /**
     * Checks run in order: count (4), extension (2), load type (5), then the file read (3, 1 or
     * 6). The first one that fails gives the code.
     */
    private int addClip(String path, String loadType, boolean limit4k, int otherClips, int clipType) {
        // otherClips counts clips the caller holds elsewhere. For example, 95 there and 5 here
        // refuses with 4.
        if (otherClips + clipArray.size() >= MAX_CLIP_COUNT) {
            return 4;
        }
        // A null path gives an empty extension, which fails with 2. A path with no dot is taken
        // whole as its extension.
        String ext = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        boolean image = IMAGE_TYPES.contains(ext);
        if (!image && !VIDEO_TYPES.contains(ext)) {
            return 2;
        }
        // Any other loadType, including "image/video" and null, allows both kinds.
        if (("image".equals(loadType) && !image) || ("video".equals(loadType) && image)) {
            return 5;
        }
        MediaClip clip = new MediaClip(path, null);
        clip.clipType = clipType;
        int result = image ? readImage(clip) : readVideo(clip, limit4k);
        // Only a clip that was read successfully is added, and its index is its position.
        if (result == 0) {
            clipArray.add(clip);
            clip.index = clipArray.size() - 1;
        }
        return result;
    }

    private static int readImage(MediaClip clip) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(clip.path, options);
        // A file BitmapFactory cannot decode leaves a non-positive size, which maps to 3.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 3;
        }
        clip.mediaType = VideoEditData.IMAGE_TYPE;
        clip.video_w_real = options.outWidth;
        clip.video_h_real = options.outHeight;
        clip.duration = IMAGE_DURATION;
        // Only the three plain rotations are used. Other EXIF orientations, and read errors, leave
        // rotation at 0.
        try {
            int orientation = new ExifInterface(clip.path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                clip.rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                clip.rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                clip.rotation = 270;
            }
        } catch (Exception e) {
            clip.rotation = 0;
        }
        return 0;
    }

    private static int readVideo(MediaClip clip, boolean limit4k) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clip.path);
            // parse turns missing or non-numeric metadata into 0, which the next check rejects
            // with 3.
            int duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (duration <= 0 || width <= 0 || height <= 0) {
                return 3;
            }
            // Over 4096 on the long side, or over 2160 on the short side, returns 1. For example,
            // 3840x2160 passes, while 4096x2304 returns 1.
            if (Math.max(width, height) > 4096 || Math.min(width, height) > 2160) {
                return 1;
            }
            // Only a short side of exactly 2160 gets here; with limit4k, for example 3840x2160, it
            // returns 6 unless the user is Pro.
            if (limit4k && Math.min(width, height) >= 2160 && !VideoEditorApplication.isProVersion()) {
                return 6;
            }
            clip.mediaType = VideoEditData.VIDEO_TYPE;
            clip.video_w_real = width;
            clip.video_h_real = height;
            // Rotation comes from the metadata and is 0 when absent; getWidthReal and
            // getHeightReal swap at 90 and 270.
            clip.rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            clip.duration = duration;
            clip.startTime = 0;
            // At first the whole video is used.
            clip.endTime = duration;
            return 0;
        } catch (RuntimeException e) {
            return 3;
        } finally {
            // A failure in release is swallowed, so it cannot replace the result already being
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    /**
     * Values are trimmed before parsing; null or non-numeric text gives 0.
     */
    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the live list, so changing it changes the project.
     */
    public ArrayList<MediaClip> getClipArray() {
        return clipArray;
    }

    public void setClipArray(ArrayList<MediaClip> clips) {
        clipArray = clips;
    }

    /**
     * An index out of range gives null instead of throwing.
     */
    public MediaClip getClip(int index) {
        return index >= 0 && index < clipArray.size() ? clipArray.get(index) : null;
    }

    public void setCurrentClip(int index) {
        currentClip = index;
    }

    public int getCurrentClipIndex() {
        return currentClip;
    }

    /**
     * currentClip is not checked when set, so this is null when it points outside the list.
     */
    public MediaClip getCurrentClip() {
        return getClip(currentClip);
    }

    /**
     * Each clip's index must match its position; call this after any insert or removal.
     */
    public void updateIndex() {
        for (int i = 0; i < clipArray.size(); i++) {
            clipArray.get(i).index = i;
        }
    }

    /** Number of clips of a type: "image", "video", or any other value for both. */
    public int getClipsSize(String type) {
        int count = 0;
        for (MediaClip clip : clipArray) {
            if (clip.isAppendClip) {
                continue;
            }
            // "image" counts photos, "video" counts videos, and any other value, null included,
            // counts every clip. Appended clips never count.
            if ("image".equals(type) ? clip.mediaType == VideoEditData.IMAGE_TYPE
                    : !"video".equals(type) || clip.mediaType == VideoEditData.VIDEO_TYPE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appended clips are included. For example, two photos of 2000 ms and an appended clip of 3000
     * ms make 7000.
     */
    public int getTotalDuration() {
        int total = 0;
        for (MediaClip clip : clipArray) {
            total += clip.duration;
        }
        return total;
    }

    /** Length of the transitions chosen into the second and later clips. */
    public int getTotalTransDuration() {
        int total = 0;
        // Starts at 1, so the transition into the first clip is never counted.
        for (int i = 1; i < clipArray.size(); i++) {
            FxTransEntityNew trans = clipArray.get(i).fxTransEntityNew;
            // index above 0 leaves out "none chosen" (-1) and "none" (0).
            if (trans != null && trans.index > 0 && trans.duration > 0) {
                // Seconds to ms, truncated. For example, 1.5 gives 1500 and 0.3333 gives 333.
                total += (int) (trans.duration * 1000);
            }
        }
        return total;
    }

    /**
     * Where a clip starts on the timeline, appended clips included. For example, clips of 2000 and
     * 3000 ms put the third at 5000.
     */
    private int getClipStartTime(int index) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start += clipArray.get(i).duration;
        }
        return start;
    }

    /**
     * { shape, sizes, any clip of 1080 lines or more }. shape: 0 no sized clip, 1 all wider than
     * high as shown, 2 all higher than wide, 3 square or mixed. sizes: one DimensionInfo per clip
     * with the stored width and height and the rotation as angle.
     */
    public Object[] getClipType() {
        ArrayList<DimensionInfo> sizes = new ArrayList<DimensionInfo>();
        boolean wide = false;
        boolean high = false;
        boolean square = false;
        boolean hd = false;
        for (MediaClip clip : clipArray) {
            // Appended clips and clips with no known size are left out of both the sizes and the
            // shape.
            if (clip.isAppendClip || clip.video_w_real <= 0 || clip.video_h_real <= 0) {
                continue;
            }
            DimensionInfo size = new DimensionInfo();
            size.width = clip.video_w_real;
            size.height = clip.video_h_real;
            size.angle = clip.rotation;
            sizes.add(size);
            // shape uses the size as shown, after rotation, and hd the stored size; rotation does
            // not change the shorter side.
            wide |= clip.getWidthReal() > clip.getHeightReal();
            high |= clip.getWidthReal() < clip.getHeightReal();
            square |= clip.getWidthReal() == clip.getHeightReal();
            hd |= Math.min(clip.video_w_real, clip.video_h_real) >= 1080;
        }
        int shape;
        if (sizes.isEmpty()) {
            shape = 0;
        } else if (square || (wide && high)) {
            shape = 3;
        } else {
            shape = wide ? 1 : 2;
        }
        // shape and hd are autoboxed to Integer and Boolean.
        return new Object[] { shape, sizes, hd };
    }

    /** What an export converts: -1 nothing (no clip), 1 a clip's speed or direction, 0 the clips as they are. */
    public int getConvertType() {
        if (clipArray.isEmpty()) {
            return -1;
        }
        for (MediaClip clip : clipArray) {
            // One clip with a speed (ffVideoRate other than 0) or reversed is enough to give 1.
            if (clip.ffVideoRate != 0 || clip.isVideoReverse) {
                return 1;
            }
        }
        return 0;
    }

    public boolean hasVideo() {
        for (MediaClip clip : clipArray) {
            if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAudio() {
        // Only music and voice-overs count; effect sounds and the sound of videos do not.
        return !soundList.isEmpty() || !voiceList.isEmpty();
    }

    public void clearClipZoomValue() {
        for (MediaClip clip : clipArray) {
            clip.topleftXLoc = 0;
            clip.topleftYLoc = 0;
            clip.adjustWidth = 0;
            clip.adjustHeight = 0;
        }
    }

    public void setFX_CURRENT_VALUES(int filterId) {
        fxCurrentValue = filterId;
    }

    public int getFX_CURRENT_VALUES() {
        return fxCurrentValue;
    }

    public void setTR_CURRENT_VALUES(int transId) {
        trCurrentValue = transId;
    }

    public int getTR_CURRENT_VALUES() {
        return trCurrentValue;
    }

    public void setmFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }


    public FxThemeU3DEntity getFxThemeU3DEntity() {
        return fxThemeU3DEntity;
    }

    public void setThemeU3dEntity(FxThemeU3DEntity theme) {
        fxThemeU3DEntity = theme;
    }

    public FxTitleEntity getTitleEntity() {
        return titleEntity;
    }

    /** Whether the theme can be made in output shape size (supportSizes of its config). */
    public boolean getIsThemeSupportSize(int size) {
        if (fxThemeU3DEntity == null) {
            return false;
        }
        // A theme with no supportSize list is taken to support every size.
        if (fxThemeU3DEntity.supportSize == null) {
            return true;
        }
        for (int s : fxThemeU3DEntity.supportSize) {
            if (s == size) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fits the clips to a theme (or to none): the theme's opening and closing clips and its
     * filter replace the previous theme's, and with setDurations the photos take the theme's
     * clip duration (the second value for a photo-only project).
     */
    public void initThemeU3D(FxThemeU3DEntity theme, boolean setDurations, boolean isPicture, boolean isChange) {
        if (isChange) {
            themeTitle = null;
            themeTail = null;
        }
        // Filters marked isTheme are cleared first, so only filters not set by a theme survive a
        // theme change.
        for (MediaClip clip : clipArray) {
            if (clip.fxFilterEntity != null && clip.fxFilterEntity.isTheme) {
                clip.fxFilterEntity = new FxFilterEntity();
            }
        }
        // With no theme (null or id 0 or below), only the appended clips are removed; durations
        // and indexes are left as they are.
        if (theme == null || theme.fxThemeId <= 0) {
            removeAppendClips();
            return;
        }
        // The appended clips are replaced before the loop, which then skips them.
        initThemeU3DClipTitle(theme, false);
        for (MediaClip clip : clipArray) {
            if (clip.isAppendClip) {
                continue;
            }
            // The theme filter goes only on clips with no filter (null or id below 0), so other
            // filters stay.
            if (theme.filterId >= 0 && (clip.fxFilterEntity == null || clip.fxFilterEntity.filterId < 0)) {
                FxFilterEntity filter = new FxFilterEntity();
                filter.filterId = theme.filterId;
                filter.isTheme = true;
                clip.fxFilterEntity = filter;
            }
            if (setDurations && theme.clipDuration != null && clip.mediaType == VideoEditData.IMAGE_TYPE) {
                // clipDuration is in seconds. Value 1 is used for a photo-only project when
                // present, else value 0. For example, 2.5 gives 2500 ms.
                float seconds = theme.clipDuration[isPicture && theme.clipDuration.length > 1 ? 1 : 0];
                clip.duration = Math.round(seconds * 1000);
            }
        }
    }

    /** Puts the theme's opening and closing clips in front of and after the clips, as its flags say. */
    public void initThemeU3DClipTitle(FxThemeU3DEntity theme, boolean titleChanged) {
        // Earlier appended clips are always removed first, so calling again does not stack them.
        removeAppendClips();
        if (theme == null) {
            return;
        }
        for (FxThemeU3DEffectEntity effect : theme.u3dThemeEffectArr) {
            if (!effect.isAppendClip) {
                continue;
            }
            // Type 3 goes in front and type 4 at the end, each only when its flag is set. Several
            // type-3 clips end up in reverse list order, since each goes to position 0.
            if (effect.type == 3 && theme.clipStartFlag) {
                clipArray.add(0, appendClip(effect));
            } else if (effect.type == 4 && theme.clipEndFlag) {
                clipArray.add(appendClip(effect));
            }
        }
        // Positions shifted, so the indexes are renumbered.
        updateIndex();
    }

    private static MediaClip appendClip(FxThemeU3DEffectEntity effect) {
        MediaClip clip = new MediaClip(effect.u3dEffectPath, null);
        clip.isAppendClip = true;
        // Seconds to ms, rounded.
        clip.duration = Math.round(effect.duration * 1000);
        return clip;
    }

    private void removeAppendClips() {
        // Backwards, so a removal does not skip the next clip.
        for (int i = clipArray.size() - 1; i >= 0; i--) {
            if (clipArray.get(i).isAppendClip) {
                clipArray.remove(i);
            }
        }
    }


    public ArrayList<SoundEntity> getSoundList() {
        return soundList;
    }

    public ArrayList<SoundEntity> getVoiceList() {
        return voiceList;
    }

    public void setVoiceList(ArrayList<SoundEntity> voices) {
        voiceList = voices;
    }

    /** Adds music in time order; it ends no later than the video. */
    public void addSoundEntity(SoundEntity sound) {
        insertByStart(soundList, sound);
    }

    public void addVoiceEntity(SoundEntity voice) {
        insertByStart(voiceList, voice);
    }

    /**
     * Only the end is cut to the video's length, and only when there are clips; the start is not
     * checked.
     */
    private void insertByStart(ArrayList<SoundEntity> list, SoundEntity sound) {
        int total = getTotalDuration();
        if (total > 0 && sound.gVideoEndTime > total) {
            sound.gVideoEndTime = total;
        }
        int i = 0;
        // A new sound goes after all sounds with the same or an earlier start, so equal starts
        // keep their adding order.
        while (i < list.size() && list.get(i).gVideoStartTime <= sound.gVideoStartTime) {
            i++;
        }
        list.add(i, sound);
    }

    public void addClipAudio(String name, String path, int startTime, int endTime, int duration, boolean isLoop,
            int gVideoStartTime, int gVideoEndTime, boolean isCamera, boolean isTheme) {
        SoundEntity sound = SoundEntity.createSoundEntity(name, path, startTime, gVideoStartTime, endTime, duration,
                isLoop, 50);
        sound.gVideoEndTime = gVideoEndTime;
        sound.isCamera = isCamera;
        sound.isTheme = isTheme;
        addSoundEntity(sound);
    }

    /** Puts the sound recorded with each camera clip in the music list at the clip's place. */
    public void addCameraClipAudio() {
        // Earlier camera sounds are removed first, so repeat calls do not duplicate them.
        for (int i = soundList.size() - 1; i >= 0; i--) {
            if (soundList.get(i).isCamera) {
                soundList.remove(i);
            }
        }
        // Set again from what is found, so upCameraClipAudio stops rebuilding once no camera clip
        // has a sound.
        isCameraAudio = false;
        for (int i = 0; i < clipArray.size(); i++) {
            MediaClip clip = clipArray.get(i);
            SoundEntity recorded = clip.videoSound;
            if (!clip.isCameraClip || recorded == null) {
                continue;
            }
            // Each sound covers its clip's place on the timeline. For example, a third clip after
            // clips of 2000 and 3000 ms starts at 5000.
            int start = getClipStartTime(i);
            SoundEntity sound = SoundEntity.createSoundEntity(recorded.name, recorded.path, recorded.start_time,
                    start, recorded.end_time, recorded.duration, false, recorded.musicset_video);
            sound.gVideoEndTime = start + clip.duration;
            sound.isCamera = true;
            addSoundEntity(sound);
            isCameraAudio = true;
        }
    }

    /** Brings the camera sounds up to date after the music changed, for projects that have them. */
    public void upCameraClipAudio() {
        if (isCameraAudio) {
            addCameraClipAudio();
        }
    }

    /** Whether a voice-over can start at the cursor: not inside another and MIN_SPACE free after it. */
    public boolean requestAudioSpace(int cursor, int duration) {
        // duration is the video's length. The room ends at the next voice-over starting after the
        // cursor, or at the end. For example, cursor 1000 with the next voice-over at 1400 leaves
        // 400, which gives false.
        int end = duration;
        for (SoundEntity voice : voiceList) {
            // The start is inclusive and the end exclusive, so a cursor exactly at a voice-over's
            // end is allowed.
            if (voice.gVideoStartTime <= cursor && cursor < voice.gVideoEndTime) {
                return false;
            }
            if (voice.gVideoStartTime > cursor) {
                end = Math.min(end, voice.gVideoStartTime);
            }
        }
        return end - cursor >= MIN_SPACE;
    }

    public ArrayList<SoundEntity2> getFxSoundEntityList() {
        // A new list on each call, with sounds in effect-list order.
        ArrayList<SoundEntity2> sounds = new ArrayList<SoundEntity2>();
        for (FxItemEntity fx : fxU3DEntityList) {
            sounds.addAll(fx.u3dFxSoundArr);
        }
        return sounds;
    }


    public ArrayList<TextEntity> getTextList() {
        return textList;
    }

    public void setTextList(ArrayList<TextEntity> texts) {
        textList = texts;
    }

    /** Adds a text shown from startTime to endTime (seconds, cut at the video's end); null if no time is left. */
    public TextEntity addText(int effectMode, String title, float size, int color, float offsetX, float offsetY,
            int rotation, float startTime, float endTime, String fontType, float previewX, float previewY,
            int glWidth, int glHeight) {
        float total = getTotalDuration() / 1000f;
        if (total > 0 && endTime > total) {
            endTime = total;
        }
        // An empty or reversed range gives null and uses no TextId.
        if (endTime <= startTime) {
            return null;
        }
        TextEntity text = new TextEntity();
        // textCount only grows, so TextIds stay unique after deletes; textSort puts the new text
        // on top.
        text.TextId = textCount;
        text.id = String.valueOf(textCount);
        text.sort = textSort;
        textCount++;
        textSort++;
        text.effectMode = effectMode;
        text.title = title;
        text.size = size;
        text.freeTextSize = size;
        text.color = color;
        text.offset_x = offsetX;
        text.offset_y = offsetY;
        text.rotate_init = rotation;
        text.font_type = fontType;
        text.textModifyViewWidth = glWidth;
        text.textModifyViewHeight = glHeight;
        text.startTime = startTime;
        text.endTime = endTime;
        textList.add(text);
        // Fills in the millisecond range; the text is already in the list, so it is replaced with
        // itself.
        updateText(text);
        return text;
    }

    /** Stores a changed text and keeps its millisecond range in step with its seconds. */
    public void updateText(TextEntity text) {
        // Truncated to whole ms. For example, 1.2345 s gives 1234.
        text.gVideoStartTime = (int) (text.startTime * 1000);
        text.gVideoEndTime = (int) (text.endTime * 1000);
        for (int i = 0; i < textList.size(); i++) {
            // Matched by TextId; a text not in the list is not added.
            if (textList.get(i).TextId == text.TextId) {
                textList.set(i, text);
                return;
            }
        }
    }

    /** Brings a text to the top. */
    public void updateTextSort(TextEntity text) {
        // textSort is shared with addText, so the text goes above every text added so far.
        text.sort = textSort++;
    }

    public void deleteText(TextEntity text) {
        textList.remove(text);
    }

    /** The topmost text shown at a time in seconds, or null. */
    public TextEntity findTextByTime(float time) {
        TextEntity found = null;
        for (TextEntity text : textList) {
            // On overlap, the highest sort wins; with equal sort, the earlier one in the list.
            if (text.startTime <= time && time < text.endTime && (found == null || text.sort > found.sort)) {
                found = text;
            }
        }
        return found;
    }

    /** Whether a text or sticker can start at the cursor: MIN_SPACE left before the end. */
    public boolean requestMultipleSpace(int cursor, int duration) {
        // Only the room before the end is checked; overlapping other texts or stickers is allowed.
        return duration - cursor >= MIN_SPACE;
    }


    public ArrayList<FxStickerEntity> getStickerList() {
        return stickerList;
    }

    public void setStickerList(ArrayList<FxStickerEntity> stickers) {
        stickerList = stickers;
    }

    public ArrayList<FxStickerEntity> getDrawStickerList() {
        return drawStickerList;
    }

    public ArrayList<FxStickerEntity> getGifStickerList() {
        return gifStickerList;
    }

    public ArrayList<FxStickerEntity> getWaterMarkStickerList() {
        return waterMarkStickerList;
    }

    /**
     * Adds a sticker from an image file or a resource, shown from startTime to endTime (seconds,
     * cut at the video's end); null without an image or time.
     */
    public FxStickerEntity addSticker(String path, int resId, String resName, float startTime, float endTime,
            float posX, float posY, float width, float height, int rotation, int[] border, float previewX,
            float previewY, int glWidth, int glHeight) {
        float total = getTotalDuration() / 1000f;
        if (total > 0 && endTime > total) {
            endTime = total;
        }
        // Needs a resource id above 0 or a path; the range rule is the same as for texts.
        if ((resId <= 0 && path == null) || endTime <= startTime) {
            return null;
        }
        FxStickerEntity sticker = new FxStickerEntity();
        // The id is one more than the largest in stickerList only. For example, ids 1 and 4 give
        // 5; after deleting the top id, it can be given again.
        for (FxStickerEntity s : stickerList) {
            sticker.id = Math.max(sticker.id, s.id);
        }
        sticker.id++;
        sticker.path = path;
        sticker.resId = resId;
        sticker.resName = resName;
        sticker.startTime = startTime;
        sticker.endTime = endTime;
        sticker.gVideoStartTime = (int) (startTime * 1000);
        sticker.gVideoEndTime = (int) (endTime * 1000);
        sticker.stickerPosX = posX;
        sticker.stickerPosY = posY;
        sticker.stickerWidth = width;
        sticker.stickerHeight = height;
        sticker.stickerInitWidth = width;
        sticker.stickerInitHeight = height;
        sticker.stickerRotation = rotation;
        sticker.stickerInitRotation = rotation;
        // border must not be null; the sticker keeps its own copy.
        sticker.border = border.clone();
        sticker.stickerModifyViewWidth = glWidth;
        sticker.stickerModifyViewHeight = glHeight;
        stickerList.add(sticker);
        // The sort is one above the highest in stickerList, so the new sticker is on top.
        updateStickerSort(sticker);
        return sticker;
    }

    /** Stores a changed sticker and keeps its millisecond range in step with its seconds. */
    public void updateStickerEntity(FxStickerEntity sticker) {
        sticker.gVideoStartTime = (int) (sticker.startTime * 1000);
        sticker.gVideoEndTime = (int) (sticker.endTime * 1000);
        for (int i = 0; i < stickerList.size(); i++) {
            // Matched by id; a sticker not in the list is not added.
            if (stickerList.get(i).id == sticker.id) {
                stickerList.set(i, sticker);
                return;
            }
        }
    }

    /** Brings a sticker to the top. */
    public void updateStickerSort(FxStickerEntity sticker) {
        // Taken from the list rather than a counter. For example, sorts 1 and 3 give 4, the
        // sticker's own included.
        int top = 0;
        for (FxStickerEntity s : stickerList) {
            top = Math.max(top, s.sort);
        }
        sticker.sort = top + 1;
    }

    public void deleteSticker(FxStickerEntity sticker) {
        stickerList.remove(sticker);
    }

    public void deleteWaterMarkSticker(String resName) {
        for (int i = waterMarkStickerList.size() - 1; i >= 0; i--) {
            // resName must not be null; every watermark with that name is removed.
            if (resName.equals(waterMarkStickerList.get(i).resName)) {
                waterMarkStickerList.remove(i);
            }
        }
    }


    public ArrayList<FxItemEntity> getFxU3DEntityList() {
        return fxU3DEntityList;
    }

    public void setFxU3DEntityList(ArrayList<FxItemEntity> effects) {
        fxU3DEntityList = effects;
    }

    public void addFxU3DEntity(FxItemEntity fx) {
        int i = 0;
        // Goes after all effects with the same or an earlier start, keeping the list ordered by
        // start.
        while (i < fxU3DEntityList.size() && fxU3DEntityList.get(i).gVideoStartTime <= fx.gVideoStartTime) {
            i++;
        }
        fxU3DEntityList.add(i, fx);
    }

    /** The topmost effect shown at a time in seconds, or null. */
    public FxItemEntity findFxCell(float time) {
        FxItemEntity found = null;
        for (FxItemEntity fx : fxU3DEntityList) {
            // On overlap, the highest sort wins; with equal sort, the earlier one in the list.
            if (fx.startTime <= time && time < fx.endTime && (found == null || fx.sort > found.sort)) {
                found = fx;
            }
        }
        return found;
    }

    /** Brings an effect to the top. */
    public void updateFxSort(FxItemEntity fx) {
        // fxSort only grows, so each call puts the effect above all others raised so far.
        fx.sort = fxSort++;
    }

    /** Whether an effect can start at the cursor: not inside another and MIN_SPACE free after it. */
    public boolean requestFxU3DSpace(int cursor, int duration) {
        // duration is the video's length; the room ends at the next effect starting after the
        // cursor, or at the end.
        int end = duration;
        for (FxItemEntity fx : fxU3DEntityList) {
            if (fx.gVideoStartTime <= cursor && cursor < fx.gVideoEndTime) {
                return false;
            }
            if (fx.gVideoStartTime > cursor) {
                end = Math.min(end, fx.gVideoStartTime);
            }
        }
        return end - cursor >= MIN_SPACE;
    }
}
