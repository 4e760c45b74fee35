package com.pribelio.starmagic.util;

/**
 * The name a font (or other material file) is known by: its file name without the extension.
 */
public class FontNameUtil {
    /**
     * A null path gives the empty string instead of throwing.
     */
    public static String getFontName(String path) {
        return path == null ? "" : FileUtil.getFileNameWithoutExtension(path);
    }
}
