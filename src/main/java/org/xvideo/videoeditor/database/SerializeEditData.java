package org.xvideo.videoeditor.database;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The edit of single videos (trim or compress) handed to the share screen as the "date" extra:
 * the input files, the output file(s), the range kept (milliseconds) and the compressed size.
 */
public class SerializeEditData implements Serializable {
    /**
     * Kept at 1. Change it only if serialized forms written before a field change should fail to
     * read.
     */
    private static final long serialVersionUID = 1L;

    public int editType;
    public ArrayList<String> inputPathList;
    public String outputPath;
    public String outputPath2;
    public int startTime;
    public int endTime;
    public int compressWidth;
    public int compressHeight;
}
