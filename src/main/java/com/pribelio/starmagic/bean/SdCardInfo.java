/*
 * Public-field record of a storage card's number, path, total size and free size.
 */
package com.pribelio.starmagic.bean;

public class SdCardInfo {
    public long freeSize;
    public long totalSize;
    public int sdCardNum;
    public String sdCardPath;

    public SdCardInfo() {
    }

    @Override
    public String toString() {
        // One-line text listing the number, total size, free size and path, for logging.
        return "SDCardInfoBean sdCardNum:"+sdCardNum+" totalSize:"+totalSize+" freeSize:"+freeSize+" sdCardPath"+sdCardPath;
    }
}
