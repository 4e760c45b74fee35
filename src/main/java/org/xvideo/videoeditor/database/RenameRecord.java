package org.xvideo.videoeditor.database;

/**
 * A video of My Studio with the name it is shown under. ordinal counts the copies made under
 * newName; isSelect and adType belong to the list that shows it and are not stored.
 */
public class RenameRecord {
    public String filePath;
    public String videoName;
    public String newName;
    public int ordinal;
    public int isShowName;
    public String fileSize;
    public String videoDuration;
    public long showTime;
    /**
     * isSelect and adType have no column, so records read by RenameDao always hold 0 in them.
     */
    public int isSelect;
    public int adType;
}
