/*
 * Classifies a file path as audio by its extension, and checks a media file by the values
 * Tools.getVideoRealWidthHeight reads from it, returning false on null paths or failures.
 */
package com.pribelio.starmagic.util;

import com.xvideostudio.videoeditor.activity.Tools;

public class MediaTypeUtil {

    /**
     * Takes the text from the last dot on, so "Song.MP3" passes case-insensitively, while a path
     * with no dot, or whose last dot lies in a directory name, is rejected.
     */
    public static boolean isAudioFile(String filePath) {
        boolean result = false;
        if (null != filePath) {
            int index = filePath.lastIndexOf(".");
            String end = "";
            if (index > -1) {
                end = filePath.substring(index);
                if (end.equalsIgnoreCase(".mp3") || end.equalsIgnoreCase(".aac")
                        || end.equalsIgnoreCase(".3ga") || end.equalsIgnoreCase(".m4a") || end.equalsIgnoreCase(".3gp")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 判断音频文件是否可以正常播放
     */
    public static boolean isSupportedVideo(String filePath) {
        boolean result = false;
        if (null != filePath) {
            int[] realWidthHeight;
            try {
                realWidthHeight = Tools.getVideoRealWidthHeight(filePath);
                // A five-element result passes outright; otherwise the sixth element must match
                // one of two codes, and a shorter array throws, which the catch turns into false.
                if (realWidthHeight.length == 5 || realWidthHeight[5] == 86017
                        || realWidthHeight[5] == 86018){
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
