package com.pribelio.starmagic.tool;

import java.util.List;

/**
 * One folder entry of the clip chooser: its media files, or, with type -1, a fixed entry whose
 * icon is iconResId and whose path is shown as its count text.
 */
public class EditItem {
    public String title;
    public int type;
    public int itemType;
    /**
     * With type -1 this holds the count text to show, not a file path.
     */
    public String path;
    public List<ImageDetailInfo> files;
    public boolean includesExtras;
    public int iconResId;
}
