/*
 * Holds a whole edit session as a set of lists (clips, texts, effects, stickers, music, voice,
 * item effects and sounds) plus a play rate, display and output sizes, a title and a theme.
 * Callers fill it through the setters and read it through the getters. Copies come either from
 * clone or shallowCopy, whose result shares every list and entity with the original, or from
 * deepCopy, which rebuilds the whole object graph through Java serialization and returns null if
 * that fails.
 */
package com.pribelio.starmagic.clip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.pribelio.starmagic.tool.Logger;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.FxTitleEntity;

/**
 * The engine's copy of a whole project, built by ClipTimeline; Serializable so that deepCopy can
 * copy it. All lists start null, so every getter can return null.
 */
public class FxMediaDatabase implements Serializable, Cloneable {
    public static final long serialVersionUID = 1L;

    /**
     * Package-private like the other lists, so classes in this package can read or replace them
     * without going through the setters.
     */
    ArrayList<MediaClipEntity> clipList = null;

    ArrayList<FxTextEntity> textList = null;
    ArrayList<FxTextEntity> drawTextList = null;

    ArrayList<EffectEntity> globalEffectList = null;
    ArrayList<EffectEntity> effectList = null;

    /**
     * Holds plain Objects, so deepCopy succeeds only if whatever is stored here is itself
     * Serializable.
     */
    ArrayList<Object> logoList = null;

    ArrayList<FxStickerEntity> stickerList = null;
    ArrayList<FxStickerEntity> subtitleStickerList = null;
    ArrayList<FxStickerEntity> drawStickerList = null;
    ArrayList<FxStickerEntity> themeStickerList = null;
    ArrayList<FxStickerEntity> waterMarkStickerList = null;

    ArrayList<MusicEntity> musicList = null;
    ArrayList<MusicEntity> blankMusicList = null;

    ArrayList<VoiceEntity> voiceList = null;

    /**
     * Declared as List rather than ArrayList, so setFxList accepts any List; deepCopy then also
     * needs that List implementation to be Serializable.
     */
    List<FxItemEntity> fxList = null;

    ArrayList<FxSoundEntity> fxSoundList = null;

    /**
     * There is no setter in this class, so getEffectId returns -1 unless code in this package
     * writes the field directly.
     */
    int effectId = -1;
    /**
     * Starts at 0.0f until setPlayRate is called.
     */
    float playRate = 0.0f;

    /**
     * Display and output sizes have no accessors in this class; here they are read only by
     * toString, and they default to 0.
     */
    int displayWidth;
    int displayHeight;
    int outputWidth;
    int outputHeight;

    FxTitleEntity titleEntity;
    FxThemeU3DEntity fxThemeEntity;

    public boolean isVideosMute = false; // all videos in the time line are mute or not
    public boolean isVideosMuteExceptSoundArea = false; // all videos which are out of sound effect area are on mute or not
    public boolean isVideosMuteAdjustVolume = false;

    public FxMediaDatabase() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to shallowCopy, so the clone shares every list, the title and the theme with
        // this object; adding to a list through either object changes both.
        FxMediaDatabase retObj = shallowCopy();
        return retObj;
    }

    /**
     * Serializes this whole object into memory and reads it back, giving a copy in which every
     * list and entity is a new instance. Any object reachable from the fields that is not
     * Serializable makes writeObject throw; the exception is printed and null is returned, so
     * callers must check the result.
     */
    public FxMediaDatabase deepCopy() {
        // 将该对象序列化成流,因为写在流里的是对象的一个拷贝，而原对象仍然存在于JVM里面。所以利用这个特性可以实现对象的深拷贝
        Logger.logInfo("FxMediaDatabase", "deepCopy begin");
        ByteArrayInputStream bais = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Serialization writes an object reached twice only once, so an element shared by two
            // lists stays shared inside the copy but no longer with the original.
            oos.writeObject(this);

            // 将流序列化成对象
            bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            // readObject builds fresh instances. The cast below cannot fail, because the stream
            // holds only the FxMediaDatabase written above.
            Object newCopy = ois.readObject();
            if (newCopy != null) {
                Logger.logInfo("FxMediaDatabase", "deepCopy end");
                return (FxMediaDatabase) newCopy;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when any step throws; no partial copy is returned.
        return null;
    }

    /**
     * Field-by-field copy through Object.clone: primitive fields and the three public flags are
     * duplicated, while the lists, the title and the theme are the same instances as in the
     * original.
     */
    public FxMediaDatabase shallowCopy() {
        Object objCopy = null;
        try {
            // Cannot throw, because this class implements Cloneable, so the catch and a null
            // result do not occur.
            objCopy = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return (FxMediaDatabase) objCopy;
    }

    /**
     * Returns the live list, not a copy, as the other list getters below do; changes the caller
     * makes appear in this object and in any shallow copy of it.
     */
    public ArrayList<MediaClipEntity> getClipList() {
        return clipList;
    }

    /** The timeline's length in seconds: the latest clip end. */
    public float getTotalDuration() {
        // Takes the largest gVideoClipEndTime rather than a sum, so clip order and gaps do not
        // matter: ends of 3.0, 7.5 and 5.0 give 7.5. A null or empty list gives 0, and because
        // total starts at 0 the result is never negative.
        float total = 0;
        if (clipList != null) {
            for (MediaClipEntity clip : clipList) {
                total = Math.max(total, clip.gVideoClipEndTime);
            }
        }
        return total;
    }

    public ArrayList<FxTextEntity> getTextList() {
        return textList;
    }

    public ArrayList<EffectEntity> getEffectList() {
        return effectList;
    }

    public ArrayList<EffectEntity> getGlobalEffectList() {
        return globalEffectList;
    }

    public ArrayList<FxStickerEntity> getStickerList() {
        return stickerList;
    }

    public ArrayList<FxStickerEntity> getSubtitleStickerList() {
        return subtitleStickerList;
    }

    public ArrayList<FxTextEntity> getDrawTextList() {
        return drawTextList;
    }

    public ArrayList<FxStickerEntity> getDrawStickerList() {
        return drawStickerList;
    }

    public ArrayList<FxStickerEntity> getThemeStickerList() {
        return themeStickerList;
    }

    public ArrayList<FxStickerEntity> getWaterMarkStickerList() {
        return waterMarkStickerList;
    }

    public ArrayList<MusicEntity> getMusicList() {
        return musicList;
    }

    public ArrayList<MusicEntity> getBlankMusicList() {
        return blankMusicList;
    }

    public ArrayList<VoiceEntity> getVoiceList() {
        return voiceList;
    }

    public ArrayList<FxSoundEntity> getFxSoundList() {
        return fxSoundList;
    }

    public List<FxItemEntity> getFxList() {
        return fxList;
    }

    /**
     * Stores the given reference as is, as the setters below do. Later edits to the caller's list
     * show up here, and passing null returns the field to its unset state.
     */
    public void setFxList(List<FxItemEntity> list) {
        this.fxList = list;
    }

    public void setClipList(ArrayList<MediaClipEntity> list) {
        clipList = list;
    }

    public void setTextList(ArrayList<FxTextEntity> list) {
        textList = list;
    }

    public void setEffectList(ArrayList<EffectEntity> list) {
        effectList = list;
    }

    public void setGlobalEffectList(ArrayList<EffectEntity> list) {
        globalEffectList = list;
    }

    public void setStickerList(ArrayList<FxStickerEntity> list) {
        stickerList = list;
    }

    public void setSubtitleStickerList(ArrayList<FxStickerEntity> list) {
        subtitleStickerList = list;
    }

    public void setDrawTextList(ArrayList<FxTextEntity> list) {
        drawTextList = list;
    }

    public void setDrawStickerList(ArrayList<FxStickerEntity> list) {
        drawStickerList = list;
    }

    public void setThemeStickerList(ArrayList<FxStickerEntity> list) {
        // Assigns themeStickerList.
        themeStickerList = list;
    }

    public void setMusicList(ArrayList<MusicEntity> list) {
        musicList = list;
    }

    /**
     * The field is assigned before the list's contents are logged, so list must be non-null; a
     * null list throws NullPointerException after the field has already been cleared.
     */
    public void setBlankMusicList(ArrayList<MusicEntity> list) {
        blankMusicList = list;
        Logger.logInfo("BLANKMUSIC", list.toString());
    }

    public void setVoiceList(ArrayList<VoiceEntity> list) {
        voiceList = list;
    }

    public void setFxSoundList(ArrayList<FxSoundEntity> list) {
        fxSoundList = list;
    }

    public int getEffectId() {
        return effectId;
    }

    /**
     * Any float is stored, including 0 and negative values, and getPlayRate returns it unchanged.
     */
    public void setPlayRate(float rate) {
        playRate = rate;
    }

    public float getPlayRate() {
        return playRate;
    }

    /**
     * The title and the theme are single objects rather than lists, and both start null.
     */
    public void setTitleEntity(FxTitleEntity t) {
        titleEntity = t;
    }

    public FxTitleEntity getTitleEntity() {
        return titleEntity;
    }

    public void setFxThemeEntity(FxThemeU3DEntity t) {
        fxThemeEntity = t;
    }

    public FxThemeU3DEntity getFxThemeEntity() {
        return fxThemeEntity;
    }

    /**
     * Appends each list's own toString, or an "is Null" line for an unset list, in a fixed order.
     * Output grows quickly, since each MediaClipEntity alone prints eighteen lines.
     */
    @Override
    public String toString() {
        String retStr = "MediaDatabase Object Info:\n";
        if (clipList != null) {
            retStr += clipList.toString() + "\n";
        } else {
            retStr += "clipList is Null.\n";
        }

        if (textList != null) {
            retStr += textList.toString() + "\n";
        } else {
            retStr += "textList is Null.\n";
        }

        if (effectList != null) {
            retStr += effectList.toString() + "\n";
        } else {
            retStr += "effectList is Null.\n";
        }

        if (globalEffectList != null) {
            retStr += globalEffectList.toString() + "\n";
        } else {
            retStr += "globalEffectList is Null.\n";
        }

        if (logoList != null) {
            retStr += logoList.toString() + "\n";
        } else {
            retStr += "logoList is Null.\n";
        }

        if (stickerList != null) {
            retStr += stickerList.toString() + "\n";
        } else {
            retStr += "stickerList is Null.\n";
        }

        if (drawStickerList != null) {
            retStr += drawStickerList.toString() + "\n";
        } else {
            retStr += "drawStickerList is Null.\n";
        }

        if (themeStickerList != null) {
            retStr += themeStickerList.toString() + "\n";
        } else {
            retStr += "themeStickerList is Null.\n";
        }

        if (waterMarkStickerList != null) {
            retStr += waterMarkStickerList.toString() + "\n";
        } else {
            retStr += "waterMarkStickerList is Null.\n";
        }

        if (musicList != null) {
            retStr += musicList.toString() + "\n";
        } else {
            retStr += "musicList is Null.\n";
        }

        if (blankMusicList != null) {
            retStr += blankMusicList.toString() + "\n";
        } else {
            retStr += "blankMusicList is Null.\n";
        }

        if (voiceList != null) {
            retStr += voiceList.toString() + "\n";
        } else {
            retStr += "voiceList is Null.\n";
        }

        // Scalar fields come last; effectId is printed under the label effectID.
        retStr += "effectID:" + effectId + "\n";
        retStr += "displayWidth:" + displayWidth + "\n";
        retStr += "displayHeight:" + displayHeight + "\n";
        retStr += "outputWidth:" + outputWidth + "\n";
        retStr += "outputHeight:" + outputHeight + "\n";

        return retStr;
    }
}
