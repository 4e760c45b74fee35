package com.pribelio.starmagic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pribelio.starmagic.clip.FxItemEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.clip.FxMediaDatabase;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.util2.BitmapSaver;

import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.FxNode;
import hl.productor.fxlib.GlFilter;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.fxlib.VideoTrack;
import hl.productor.fxlib.effects.StickerFx;
import hl.productor.fxlib.effects.SubtitleFx;
import hl.productor.view.VideoPlayer;

import org.xvideo.videoeditor.database.FxMoveDragEntity;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.FxTransEntityNew;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;
import org.xvideo.videoeditor.database.VideoEditData;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the project (MediaDatabase) into the engine's timeline: the clips laid end to end in
 * seconds (getMediaData), and on the player's video track one node per clip, with its filter and
 * its transition from the clip before, and canvases for the effects, stickers, texts and the
 * watermark. Answers which clip plays at a time. Tells the screen the project's length (message 4,
 * seconds as a Float) when the project is set, and that an export is ready (message 52).
 */
public class ClipTimeline {
    /** Canvas kinds on the track, drawn in this order; the watermark is drawn last by the track. */
    static final int CANVAS_FX = 6;
    static final int CANVAS_STICKER = 8;
    static final int CANVAS_WATERMARK = 9;
    static final int CANVAS_TEXT = 10;
    /** Effect types the canvases stand for (FxManager's numbering). */
    static final int FX_U3D = 46;
    static final int FX_SUBTITLE = 47;

    final Context context;
    final VideoPlayer player;
    final Handler handler;
    /**
     * Null until setMediaDatabase. prepare does nothing while mediaData is null, and addCanvases
     * needs this to be set.
     */
    MediaDatabase mediaDatabase = null;
    FxMediaDatabase mediaData = null;
    int exportWidth = 0;
    int exportHeight = 0;
    /**
     * While true, getClipIndexByTime ignores lastClipIndex and searches.
     */
    boolean needUpdate = true;
    int lastClipIndex = 0;

    public ClipTimeline(Context context, VideoPlayer player, Handler handler) {
        this.context = context;
        this.player = player;
        this.handler = handler;
    }

    /** Lays the project's clips out; the player's track changes only with prepare. */
    public void setMediaDatabase(MediaDatabase db) {
        mediaDatabase = db;
        FxMediaDatabase data = new FxMediaDatabase();
        ArrayList<MediaClipEntity> clips = new ArrayList<MediaClipEntity>();
        // Clips are laid end to end. Clips of 3000 ms and 2500 ms span [0, 3) and [3, 5.5)
        // seconds, and 5.5 is sent as the length.
        float time = 0;
        float previousLength = 0;
        for (MediaClip c : db.getClipArray()) {
            MediaClipEntity e = new MediaClipEntity();
            e.path = c.path;
            // In camera mode every clip counts as camera, whatever its own media type.
            e.type = player != null && player.isCameraMode() ? MediaType.Camera
                    : c.mediaType == VideoEditData.VIDEO_TYPE ? MediaType.Video : MediaType.Image;
            e.duration = c.duration / 1000f;
            e.trimStartTime = c.startTime / 1000f;
            e.trimEndTime = c.endTime / 1000f;
            // The timeline length is the clip's full duration, not its trimmed span.
            float length = c.duration / 1000f;
            e.gVideoClipStartTime = time;
            e.gVideoClipEndTime = time + length;
            FxTransEntityNew trans = c.fxTransEntityNew;
            // Only from the second clip on, and only with a positive index, id and duration. The
            // first clip never gets a transition.
            if (!clips.isEmpty() && trans != null && trans.index > 0 && trans.transId > 0 && trans.duration > 0) {
                e.hasEffect = true;
                e.effectID = trans.transId;
                e.effectPath = trans.effectPath;
                e.effectMode = trans.effectMode;
                // The transition cannot be longer than this clip or the clip before it. For
                // example 2 against lengths 1.5 and 3 gives 1.5.
                e.effectDuration = Math.min(trans.duration, Math.min(length, previousLength));
                // The transition overlaps the head of this clip.
                e.gVideoEffectStartTime = time;
                e.gVideoEffectEndTime = time + e.effectDuration;
            }
            // A filterId of 0 means no filter.
            if (c.fxFilterEntity != null && c.fxFilterEntity.filterId > 0) {
                e.hasFiterEffect = true;
                e.fiterEffectID = c.fxFilterEntity.filterId;
            }
            e.rotation = c.getVideoRotation();
            e.video_rotation = c.getVideoRotation();
            e.width = c.video_w_real;
            e.height = c.video_h_real;
            e.picWidth = c.video_w_real;
            e.picHeight = c.video_h_real;
            e.topleftXLoc = c.topleftXLoc;
            e.topleftYLoc = c.topleftYLoc;
            e.adjustWidth = c.adjustWidth;
            e.adjustHeight = c.adjustHeight;
            e.cacheImagePath = c.cacheImagePath;
            e.isAppendClip = c.isAppendClip;
            clips.add(e);
            time += length;
            previousLength = length;
        }
        data.setClipList(clips);
        data.setStickerList(db.getStickerList());
        data.setDrawStickerList(db.getDrawStickerList());
        data.setFxList(db.getFxU3DEntityList());
        data.setFxThemeEntity(db.getFxThemeU3DEntity());
        data.isVideosMute = db.isVideosMute;
        data.isVideosMuteExceptSoundArea = db.isVideosMuteExceptSoundArea;
        data.isVideosMuteAdjustVolume = db.isVideosMuteAdjustVolume;
        mediaData = data;
        // The layout may have changed, so the cached clip index is no longer trusted.
        needUpdate = true;
        if (handler != null) {
            // Message 4 carries the total length in seconds as a Float. Nothing is sent without a
            // handler.
            Message msg = handler.obtainMessage(4, Float.valueOf(time));
            handler.sendMessage(msg);
        }
    }

    /** The engine's timeline of the project: clips in seconds, total length. */
    public FxMediaDatabase getMediaData() {
        return mediaData;
    }

    /** The clip playing at time (seconds); before the start the first, after the end the last. */
    public int getClipIndexByTime(float time) {
        // setMediaDatabase must have run first; mediaData is null before that.
        ArrayList<MediaClipEntity> clips = mediaData.getClipList();
        int n = clips.size();
        if (n == 0) {
            return 0;
        }
        // The cached clip is used only after setNeedUpdate(false) and only while its index is
        // still in range.
        if (!needUpdate && lastClipIndex < n) {
            MediaClipEntity last = clips.get(lastClipIndex);
            // The start is inclusive and the end exclusive, so time 3.0 belongs to the clip that
            // starts at 3.
            if (time >= last.gVideoClipStartTime && time < last.gVideoClipEndTime) {
                return lastClipIndex;
            }
        }
        // A time past the end gives the last clip. A time before the start gives clip 0, because
        // clip 0's end is already greater than it.
        int index = n - 1;
        for (int i = 0; i < n; i++) {
            if (time < clips.get(i).gVideoClipEndTime) {
                index = i;
                break;
            }
        }
        // Remembered here, but needUpdate is not cleared, so the cache stays off until someone
        // calls setNeedUpdate(false).
        lastClipIndex = index;
        return index;
    }

    public MediaClipEntity getClip(int index) {
        return mediaData.getClipList().get(index);
    }

    /** Where clip index starts on the timeline, in seconds. */
    public float getClipStartTime(int index) {
        return getClip(index).gVideoClipStartTime;
    }

    /** true: the clip looked up last may no longer be the one playing (a clip was picked). */
    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    /**
     * The screen's playback state changed (its state codes, as kept by VideoPlayer.setPlayState):
     * the clip looked up last may no longer be the one playing.
     */
    public void onPlayerState(int state) {
        // The state value itself is not looked at; any change makes the cache stale.
        needUpdate = true;
    }

    public void setExportSize(int width, int height) {
        exportWidth = width;
        exportHeight = height;
    }

    /**
     * Puts the project on the player's track: all clips (all), or those of the player's clip range,
     * from first on.
     */
    public void prepare(boolean all, int first) {
        if (player == null || mediaData == null) {
            return;
        }
        int[] range = player.getClipRange();
        // range[0] and range[1] are inclusive clip indices. first can only move the start later,
        // never earlier than range[0].
        int from = all ? 0 : Math.max(first, range[0]);
        // The end is clipped to the last clip. With no clips, to is -1, no clip is added, but the
        // canvases still are.
        int to = all ? mediaData.getClipList().size() - 1 : Math.min(range[1], mediaData.getClipList().size() - 1);
        VideoTrack track = player.getTrack();
        // Clearing and refilling happen under the track's lock, so other code that synchronizes on
        // the track never sees it half built.
        synchronized (track) {
            track.clearAll();
            FxNode previous = null;
            ArrayList<MediaClipEntity> clips = mediaData.getClipList();
            for (int i = from; i <= to; i++) {
                FxNode node = clipNode(i, clips.get(i));
                // A transition needs the node before it on this track, so the first clip of a
                // partial range plays without its transition.
                if (clips.get(i).hasEffect && previous != null) {
                    GlFilter transition = FxManager.getFx(context, clips.get(i).effectID);
                    // If the effect id gives no filter, the clip is still added, without a
                    // transition.
                    if (transition != null) {
                        node.setTransition(previous, transition);
                    }
                }
                track.addClip(node);
                previous = node;
            }
            addCanvases(track);
        }
        // Sound settings are applied outside the lock, after the track is built.
        refreshAudio(mediaDatabase);
    }

    /** Puts the whole project on the track for export and tells the screen (message 52). */
    public void prepareExport(boolean all, int first) {
        prepare(all, first);
        // The ready flag and message 52 come only after the track is filled.
        VideoPlayer.outPutPrepared = true;
        if (handler != null) {
            handler.sendEmptyMessage(52);
        }
    }

    /** Clip index changed (moved, filter or transition set): the track is made again. */
    public void updateClip(int index, boolean all) {
        // The whole project is laid out again from the same db before the track is rebuilt.
        setMediaDatabase(mediaDatabase);
        prepare(all, index);
    }

    /** Makes the effect, sticker, text and watermark canvases again from db. */
    public void refreshFx(MediaDatabase db) {
        mediaDatabase = db;
        if (player == null) {
            return;
        }
        VideoTrack track = player.getTrack();
        synchronized (track) {
            // These three ids are the fxIds that canvas() is given: FX_U3D for effects and theme
            // effects, FX_SUBTITLE for subtitle texts, and 0 for stickers, the watermark and plain
            // texts.
            track.removeCanvasesByType(FX_U3D);
            track.removeCanvasesByType(FX_SUBTITLE);
            track.removeCanvasesByType(0);
            addCanvases(track);
        }
    }

    /** Makes the canvas of the effect with this id again, or only removes it. */
    public void refreshFx(MediaDatabase db, int id, boolean remove) {
        mediaDatabase = db;
        if (player == null) {
            return;
        }
        VideoTrack track = player.getTrack();
        synchronized (track) {
            // The canvas is removed first, so a refresh does not leave a second copy.
            track.removeCanvas(FX_U3D, id);
            if (!remove && db.getFxU3DEntityList() != null) {
                for (FxItemEntity item : db.getFxU3DEntityList()) {
                    // Every effect with this id is added back.
                    if (item.id == id) {
                        track.addCanvas(fxNode(item));
                    }
                }
                // The canvases are sorted only when something may have been added.
                track.sortCanvases();
            }
        }
    }

    /** Applies the project's sound settings: the clips' own sound on or off. */
    public void refreshAudio(MediaDatabase db) {
        mediaDatabase = db;
        if (mediaData != null) {
            mediaData.isVideosMute = db.isVideosMute;
            mediaData.isVideosMuteExceptSoundArea = db.isVideosMuteExceptSoundArea;
            mediaData.isVideosMuteAdjustVolume = db.isVideosMuteAdjustVolume;
        }
        // Only isVideosMute reaches the player; the other two flags are stored on mediaData only.
        MediaPin.getInstance().setVideoMute(db.isVideosMute, true);
    }

    int viewWidth() {
        int w = player.getView().getWidth();
        // Before layout the view's width is 0, so the export size is used, and after it the
        // player's default.
        return w > 0 ? w : (exportWidth > 0 ? exportWidth : VideoPlayer.defaultWidth);
    }

    int viewHeight() {
        int h = player.getView().getHeight();
        return h > 0 ? h : (exportHeight > 0 ? exportHeight : VideoPlayer.defaultHeight);
    }

    FxNode clipNode(int index, MediaClipEntity e) {
        MediaPin pin = new MediaPin();
        pin.setClip(e);
        pin.setSourcePath(e.path);
        pin.setMediaType(e.type);
        pin.setRenderer(new FxFrame());
        pin.topLeftX = e.topleftXLoc;
        pin.topLeftY = e.topleftYLoc;
        pin.adjustWidth = e.adjustWidth;
        pin.adjustHeight = e.adjustHeight;
        pin.picWidth = e.picWidth;
        pin.picHeight = e.picHeight;
        pin.rotation = e.rotation;
        GlFilter filter = e.hasFiterEffect ? FxManager.getFx(context, e.fiterEffectID) : null;
        if (filter == null) {
            // Every clip gets a filter; with no filter set, or an unknown one, it gets filter 0.
            filter = FxManager.getFx(context, 0);
        }
        FxNode node = new FxNode(pin, e, filter);
        node.clipId = index;
        // The slot is taken from fiterEffectID even when hasFiterEffect is false.
        node.slotIndex = FxManager.getFxSlotIndex(e.fiterEffectID);
        return node;
    }

    void addCanvases(VideoTrack track) {
        MediaDatabase db = mediaDatabase;
        addStickers(track, db.getStickerList(), CANVAS_STICKER, null);
        // GIF stickers differ from other stickers only by stickerType "gif".
        addStickers(track, db.getGifStickerList(), CANVAS_STICKER, "gif");
        addStickers(track, db.getDrawStickerList(), CANVAS_STICKER, null);
        // The watermark is a sticker list drawn as kind CANVAS_WATERMARK.
        addStickers(track, db.getWaterMarkStickerList(), CANVAS_WATERMARK, null);
        if (db.getFxU3DEntityList() != null) {
            for (FxItemEntity item : db.getFxU3DEntityList()) {
                track.addCanvas(fxNode(item));
            }
        }
        FxThemeU3DEntity theme = db.getFxThemeU3DEntity();
        if (theme != null && theme.u3dThemeEffectArr != null) {
            for (FxThemeU3DEffectEntity e : theme.u3dThemeEffectArr) {
                // Theme effects with no path, or with an end not after their start, get no canvas.
                if (e.u3dEffectPath != null && e.gVideoEndTime > e.gVideoStartTime) {
                    SubtitleFx fx = new SubtitleFx(viewWidth(), viewHeight());
                    fx.setParameter("u3dPath", e.u3dEffectPath);
                    // Theme effects are centred in the view.
                    fx.setParameter("textPosX", String.valueOf(viewWidth() / 2f));
                    fx.setParameter("textPosY", String.valueOf(viewHeight() / 2f));
                    fx.setParameter("scale", "1");
                    track.addCanvas(canvas(CANVAS_FX, fx, e.gVideoStartTime, e.gVideoEndTime, FX_U3D, e.u3dEffectId));
                }
            }
        }
        if (db.getTextList() != null) {
            for (TextEntity text : db.getTextList()) {
                FxNode node = textNode(text);
                if (node != null) {
                    track.addCanvas(node);
                }
            }
        }
        track.sortCanvases();
    }

    void addStickers(VideoTrack track, List<FxStickerEntity> stickers, int kind, String type) {
        if (stickers == null) {
            return;
        }
        for (FxStickerEntity s : stickers) {
            StickerFx fx = new StickerFx(viewWidth(), viewHeight());
            if (s.path != null) {
                fx.setParameter("stickerPath", s.path);
            }
            fx.setParameter("stickerResId", String.valueOf(s.resId));
            if (s.resName != null) {
                fx.setParameter("stickerName", s.resName);
            }
            if (type != null) {
                fx.setParameter("stickerType", type);
            }
            fx.setParameter("stickerPosX", String.valueOf(s.stickerPosX));
            fx.setParameter("stickerPosY", String.valueOf(s.stickerPosY));
            fx.setParameter("stickerWidth", String.valueOf(s.stickerWidth));
            fx.setParameter("stickerHeight", String.valueOf(s.stickerHeight));
            fx.setParameter("stickerRotation", String.valueOf(s.stickerRotation));
            fx.setParameter("stickerStartTime", String.valueOf(s.startTime));
            fx.setParameter("stickerEndTime", String.valueOf(s.endTime));
            fx.setParameter("stickerMoveStr", moveString(s.moveDragList));
            fx.setParameter("end", "");
            FxNode node = canvas(kind, fx, s.startTime, s.endTime, 0, s.id);
            // The sticker's id and times are also kept on the node itself.
            node.sourceId = s.id;
            node.sourceStart = s.startTime;
            node.sourceEnd = s.endTime;
            track.addCanvas(node);
        }
    }

    /** "start_end_x_y,..." as StickerFx reads its key positions. */
    static String moveString(List<FxMoveDragEntity> moves) {
        // For example two moves give "s1_e1_x1_y1,s2_e2_x2_y2". A null or empty list gives "".
        StringBuilder sb = new StringBuilder();
        if (moves != null) {
            for (FxMoveDragEntity m : moves) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(m.startTime).append('_').append(m.endTime).append('_').append(m.posX).append('_').append(m.posY);
            }
        }
        return sb.toString();
    }

    FxNode fxNode(FxItemEntity item) {
        SubtitleFx fx = new SubtitleFx(viewWidth(), viewHeight());
        fx.setParameter("u3dPath", item.u3dFxPath);
        fx.setParameter("textPosX", String.valueOf(item.offset_x));
        fx.setParameter("textPosY", String.valueOf(item.offset_y));
        // A scale of 0 or below is drawn at scale 1.
        fx.setParameter("scale", String.valueOf(item.fxScale > 0 ? item.fxScale : 1));
        fx.setParameter("rotation", String.valueOf(item.rotate_rest));
        fx.setParameter("isFadeShow", String.valueOf(item.fxIsFadeShow));
        fx.setParameter("editorTime", String.valueOf(item.fxEditorTime));
        fx.setParameter("startTime", String.valueOf(item.startTime));
        return canvas(CANVAS_FX, fx, item.startTime, item.endTime, FX_U3D, item.id);
    }

    /** A subtitle effect text draws its theme; a plain text is drawn from a picture of it. */
    FxNode textNode(TextEntity text) {
        // effectMode 1 with a theme path is drawn by the theme. Any other text is drawn as a
        // sticker picture.
        if (text.effectMode == 1 && text.subtitleU3dPath != null) {
            SubtitleFx fx = new SubtitleFx(viewWidth(), viewHeight());
            fx.setParameter("u3dPath", text.subtitleU3dPath);
            fx.setParameter("textPosX", String.valueOf(text.offset_x));
            fx.setParameter("textPosY", String.valueOf(text.offset_y));
            fx.setParameter("scale", String.valueOf(text.subtitleScale));
            fx.setParameter("rotation", String.valueOf(text.rotate_rest));
            fx.setParameter("isFadeShow", String.valueOf(text.subtitleIsFadeShow));
            fx.setParameter("editorTime", String.valueOf(text.subtitleEditorTime));
            fx.setParameter("startTime", String.valueOf(text.startTime));
            return canvas(CANVAS_TEXT, fx, text.startTime, text.endTime, FX_SUBTITLE, text.TextId);
        }
        // A plain text with no title gets no canvas.
        if (text.title == null || text.title.length() == 0) {
            return null;
        }
        // The text's picture must be saved before the sticker reads subtitleTextPath and its width
        // and height.
        BitmapSaver.saveSubtitle(text, viewWidth());
        StickerFx fx = new StickerFx(viewWidth(), viewHeight());
        fx.setParameter("stickerPath", text.subtitleTextPath);
        fx.setParameter("stickerPosX", String.valueOf(text.offset_x));
        fx.setParameter("stickerPosY", String.valueOf(text.offset_y));
        fx.setParameter("stickerWidth", String.valueOf(text.subtitleTextWidth));
        fx.setParameter("stickerHeight", String.valueOf(text.subtitleTextHeight));
        fx.setParameter("stickerRotation", String.valueOf(text.rotate_rest));
        fx.setParameter("stickerStartTime", String.valueOf(text.startTime));
        fx.setParameter("stickerEndTime", String.valueOf(text.endTime));
        fx.setParameter("stickerMoveStr", moveString(text.moveDragList));
        fx.setParameter("end", "");
        return canvas(CANVAS_TEXT, fx, text.startTime, text.endTime, 0, text.TextId);
    }

    static FxNode canvas(int kind, GlFilter fx, float start, float end, int fxId, int id) {
        FxNode node = new FxNode(kind, fx, start, end);
        // slotIndex comes from the effect id, while clipId holds the source's own id.
        node.slotIndex = FxManager.getFxSlotIndex(fxId);
        node.clipId = id;
        return node;
    }
}
