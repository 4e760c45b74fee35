/*
 * Serializable, cloneable record of one media item: source path, media type, size and rotation,
 * its span on the timeline, trim points, an effect, a filter, placement and an optional attached
 * theme effect. Images are shown for duration, and clone gives a field-by-field copy.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

import hl.productor.fxlib.MediaType;
import org.xvideo.videoeditor.database.AnimationFormat;

/**
 * 媒体文件对象
 */
public class MediaClipEntity implements Serializable, Cloneable {
    public static final long serialVersionUID = 1L;
    /**
     * The value copied into duration whenever an entity is created.
     */
    public static final float IMAGE_DEFAULT_DURATION = 2.0f;

    public String path;
    public float duration = IMAGE_DEFAULT_DURATION; // for image; using this time to display the image
    public MediaType type; // video or image

    public boolean hasEffect = false;
    public int effectID = -1; // -1 is none
    public String effectPath = null;
    public float effectDuration = 1.0f;
    public int effectMode;

    public String cacheImagePath;
    public int rotation;
    public boolean userChangeRotation = false; // has the user changed the rotation?
    public int userRotation = 0; // user used to rotate clip, it is valid, only when userChangeRotation is true.
    public int width;
    public int height;

    /**
     * Timeline positions; the clip occupies gVideoClipStartTime to gVideoClipEndTime, and
     * FxMediaDatabase.getTotalDuration takes the largest of these ends across all clips.
     */
    public float gVideoEffectStartTime;
    public float gVideoEffectEndTime;
    public float gVideoClipStartTime;
    public float gVideoClipEndTime;
    public float trimStartTime = 0; // used for trim, less
    public float trimEndTime = 0;   // used for trim, large

    /**
     * Follows the same flag-plus-id pattern as hasEffect and effectID, with -1 as the starting id.
     */
    public boolean hasFiterEffect = false;
    public int fiterEffectID = -1;

    /**
     * Starts as ANIMATION_NONE rather than null.
     */
    public AnimationFormat animationFormat = AnimationFormat.ANIMATION_NONE;

    public int topleftXLoc = 0;
    public int topleftYLoc = 0;

    public int adjustWidth = 0;
    public int adjustHeight = 0;

    public int picWidth = 0;
    public int picHeight = 0;
    public int rotationNew = 0;
    public int video_rotation = 0;

    public boolean isAppendClip = false;

    /**
     * Null unless set. clone copies only the reference, so a cloned clip shares this entity with
     * the original.
     */
    public FxThemeU3DEffectEntity u3dEffectEntityPinP = null;

    public MediaClipEntity() {
    }

    /**
     * Kept protected, so only this package and subclasses can call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field's value: numbers and flags are duplicated, while path,
        // type, animationFormat and u3dEffectEntityPinP refer to the same objects as in the
        // original.
        Object object = super.clone();
        return object;
    }

    @Override
    public String toString() {
        String retStr = "MediaClipEntity Object Info:\n";
        retStr += "path:" + path + "\n";
        retStr += "type:" + type + "\n";
        retStr += "duration:" + duration + "\n";
        retStr += "hasEffect:" + hasEffect + "\n";
        retStr += "effectID:" + effectID + "\n";
        retStr += "effectDuration:" + effectDuration + "\n";
        retStr += "rotation:" + rotation + "\n";
        retStr += "width:" + width + "\n";
        retStr += "height:" + height + "\n";
        retStr += "gVideoEffectStartTime:" + gVideoEffectStartTime + "\n";
        retStr += "gVideoEffectEndTime:" + gVideoEffectEndTime + "\n";
        retStr += "gVideoClipStartTime:" + gVideoClipStartTime + "\n";
        retStr += "gVideoClipEndTime:" + gVideoClipEndTime + "\n";
        retStr += "userChangeRotation:" + userChangeRotation + "\n";
        retStr += "userRotation:" + userRotation + "\n";
        retStr += "trimStartTime:" + trimStartTime + "\n";
        retStr += "trimEndTime:" + trimEndTime + "\n";

        return retStr;
    }

}
