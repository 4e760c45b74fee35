/*
 * Holds one material's catalog values through plain getters and setters and locates its downloaded
 * sound files. getMusicPath and getAudioPath both build a path under the music directory from the
 * status value, a "material" folder and a "music" or "audio" file name. When that exact file is
 * missing, they use resolveExistingFile to try the other audio extensions. The extension comes
 * from the fileName value: getMusicPath uses getFileExtension, which needs a dot in any non-empty
 * name, while getAudioPath uses getSafeFileExtension, which falls back to ".aac". The music_id
 * field is public and is also reachable through getMusicId and setMusicId.
 */
package com.pribelio.starmagic.model;

import com.pribelio.starmagic.filter.StoragePaths;
import com.xinmei365.fontsdk.bean.Font;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One material of any type (theme, sticker, music, sound, text style, font, FX), as listed by the
 * material server and read back from the download records, with the local paths of its music and
 * audio files. The fields hold the material's values under other names: status = material id,
 * type = version code, duration = material type, genre = icon URL, fileName = preview URL,
 * count = new flag, quality = pro flag, sortOrder = ad row flag, height = needs an app update,
 * likeCount = file size, playCount = sort order, url = publish time, artist = paper,
 * album = detail, tags = item list.
 */
public class MusicMaterial implements Serializable {
    private static final long serialVersionUID = 1L;

    public final static int STATUS_NONE = 0;
    public final static int STATUS_PROCESSING = 1;
    public final static int STATUS_UNZIPING = 2;
    public final static int STATUS_DONE = 3;
    public final static int STATUS_FAILED = -1;

    /**
     * Besides its getter and setter, this value forms the folder prefix in getMusicPath and
     * getAudioPath, so a different status points both lookups at a different folder.
     */
    private int status;

    private ArrayList<Object> tags;
    public int music_id;
    private int type;
    private String description;
    private String name;
    private String url;
    private int duration;
    private String thumbnail;
    private String album;
    private String genre;
    private int count;
    private double price;
    private String fileName;
    private String artist;
    private boolean selected;
    private int score;
    private int rank;
    private int sortOrder;
    private Font font;
    private int quality;
    private int height;
    private int likeCount = 0;
    private int playCount = 0;

    public MusicMaterial() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMusicId() {
        return music_id;
    }

    public void setMusicId(int musicId) {
        this.music_id = musicId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ArrayList<Object> getTags() {
        return tags;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuality() {
        return quality;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public com.xinmei365.fontsdk.bean.Font getFont() {
        return font;
    }

    public void setFont(com.xinmei365.fontsdk.bean.Font font) {
        this.font = font;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns everything from the last dot of getFileName() onward: "song.mp3" gives ".mp3" and
     * "a.b.ogg" gives ".ogg", while null or empty keeps ".aac". A non-empty name without a dot
     * makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    public String getFileExtension() {

        String extension = ".aac";
        String thumbname = getFileName();

        if (thumbname != null && !"".equals(thumbname)) {
            int pos = thumbname.lastIndexOf(".");
            extension = thumbname.substring(pos);
        }
        return extension;
    }

    /**
     * The expected file is musicDir/<status>material/music<ext>; for example, status 57 with
     * ".mp3" gives musicDir/57material/music.mp3.
     */
    public String getMusicPath() {
        String coachMusicFolder = StoragePaths.getMusicDir();
        String extension = getFileExtension();

        String musicpath = coachMusicFolder + File.separator
                + getStatus()
                + "material" + File.separator + "music"
                + extension;

        File coachmusic = new File(musicpath);
        // When the file is missing, the path is replaced by whatever resolveExistingFile finds
        // among the other extensions, which can be "".
        if (!coachmusic.exists()) {
            String path = coachMusicFolder + File.separator
                    + getStatus()
                    + "material" + File.separator + "music";
            extension = resolveExistingFile(path, extension);
            musicpath = extension;
        }
        return musicpath;
    }

    // Tries the other known audio extensions; returns "" if none exists.
    public String resolveExistingFile(String path, String extension) {
        String musicpath = "";
        // Fallback order per known extension: .aac tries .m4a then .mp3, .mp3 tries .m4a then
        // .aac, and .m4a tries .aac then .mp3. The passed extension is not rechecked, and any
        // other extension returns "" without looking up any file.
        if (".aac".equals(extension)) {
            musicpath = path + ".m4a";
            if (!new File(musicpath).exists()) {
                musicpath = path + ".mp3";
                if (!new File(musicpath).exists()) {
                    musicpath = "";

                }
            }
        } else if (".mp3".equals(extension)) {

            musicpath = path + ".m4a";
            if (!new File(musicpath).exists()) {
                musicpath = path + ".aac";
                if (!new File(musicpath).exists()) {
                    musicpath = "";
                }
            }
        } else if (".m4a".equals(extension)) {

            musicpath = path + ".aac";
            if (!new File(musicpath).exists()) {
                musicpath = path + ".mp3";
                if (!new File(musicpath).exists()) {
                    musicpath = "";
                }
            }
        }

        return musicpath;

    }

    /**
     * Unlike getFileExtension, this tolerates a name without a dot by keeping ".aac". It still
     * takes the text after the last dot anywhere in the string, so "host.com/track" gives
     * ".com/track", which resolveExistingFile then treats as unknown.
     */
    public String getSafeFileExtension() {

        String extension = ".aac";
        String musicurl = getFileName();

        if (musicurl != null && !"".equals(musicurl)) {
            int pos = musicurl.lastIndexOf(".");
            if (pos > -1) {
                extension = musicurl.substring(pos);
            }
        }

        return extension;
    }

    /**
     * Builds the audio path from the music folder with the same status-based layout as
     * getMusicPath; may return "" when no variant exists.
     */
    public String getAudioPath() {
        String coachMusicFolder = StoragePaths.getMusicDir();
        String extension = getSafeFileExtension();

        String musicpath = coachMusicFolder + File.separator
                + getStatus()
                + "material" + File.separator + "audio"
                + extension;
        File coachmusic = new File(musicpath);
        if (!coachmusic.exists()) {
            // The fallback keeps the extension chosen above, so ".aac" here tries "audio.m4a" and
            // then "audio.mp3" in the same folder.
            String path = coachMusicFolder + File.separator + getStatus() + "material" + File.separator + "audio";
            musicpath = resolveExistingFile(path, extension);
        }
        return musicpath;
    }
}
