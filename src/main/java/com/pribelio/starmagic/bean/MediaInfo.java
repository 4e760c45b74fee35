/*
 * Media metadata bean that extends BaseBean. It holds cover URL, file path, author, album, artist,
 * title, subtitle and position in private fields. Only setters are defined here, so none of the
 * code shown reads these values back.
 */
package com.pribelio.starmagic.bean;

import com.freevideomaker.common.bean.BaseBean;

public class MediaInfo extends BaseBean {
    private String coverUrl;
    private String filePath;
    private String author;
    private String album;
    private String artist;
    private String title;
    private String subtitle;
    private int position;

    /**
     * The empty constructor lets the bean be created first and filled in through its setters.
     */
    public MediaInfo() {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
