package org.xvideo.videoeditor.draft;

import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.Serializable;

/**
 * A saved project of My Studio. The list holds these without their project; the draft file at
 * filePath holds one with its project (previewProjectDatabase). drafDuration is milliseconds,
 * ordinal counts the copies made of ordinalName.
 */
public class DraftBoxEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String filePath;
    public String drafName;
    public String ordinalName;
    public int ordinal;
    public int isShowName;
    public long showTime;
    public String showPicPath;
    public int drafDuration;
    public int versionCode;
    public int isSelect;
    public MediaDatabase previewProjectDatabase;

    /**
     * Returns previewProjectDatabase as is. This is null for entries taken from the list and set
     * only for the one read from the draft file.
     */
    public MediaDatabase getMediaDatabase() {
        return previewProjectDatabase;
    }
}
