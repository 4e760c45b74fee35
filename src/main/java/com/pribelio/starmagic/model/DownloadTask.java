/*
 * Describes one material download: the material's catalog fields, its source URL and save
 * location, progress counters, and the listeners and Handler that report on it. Progress is read
 * from downloadLength against fileSize as a capped permille or percent, and updateFlagprocess
 * turns the permille into a step number. Tasks are ordered by state through compareTo. For a music
 * material on disk, getMusicPath builds the expected path from the music directory and material
 * id, then falls back through resolveExistingFile to the other audio extensions.
 */
package com.pribelio.starmagic.model;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.freevideomaker.common.util.LogIdUtil;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.materialdownload.ResumableDownloader;
import com.pribelio.starmagic.filter.StoragePaths;

import java.io.File;
import java.io.Serializable;

public class DownloadTask implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    public String sFilePath;
    public int nSplitter;
    public String zipUrl;
    public int downloadstateHeader = 1;
    public int fileSize;
    public int state;
    public int downloadLength;
    public int isFirstUrl = 1;
    public boolean isShowNotification = true;
    public String sFileName;
    public String logId;
    public Drawable dicon;
    public MaterialDownloadListener listener;
    public Handler handler;
    public ResumableDownloader siteFileFecth;
    public int materialCategory = 0;
    public String materialGiphyId = "";
    /**
     * Set by updateFlagprocess to a 1-based step; its starting value 1 matches the step for zero
     * progress.
     */
    public int flagprocess = 1;
    public MaterialDownloadListener notification;
    public int place;

    public String materialID;
    public String materialName;
    public String materialIcon;
    public String materialPic;
    public String materialPaper;
    public String materialDetail;
    public String itemList;
    public int musicID;
    public int materialType;
    public int materialVerCode;
    public int materialOldVerCode;
    public int materialIsNew;
    public int materialSort;
    public double materialPrice;
    public String materialPubTime;

    /**
     * 下载任务
     *
     * @param sFilePath 保存文件的路径
     * @param sFileName 保存文件的文件名
     */
    public DownloadTask(int materialCategory, String materialGiphyId, String zipUrl, String sFilePath, String sFileName, int place,
                        String materialName, String materialIcon,
                        String materialID, int musicID, int materialType, int materialOldVerCode, int materialVerCode,
                        double materialPrice, String materialPaper, String materialDetail, String materialPubTime,
                        int materialIsNew, String materialPic, int materialSort,
                        String itemList, int fileSize,
                        int state, int nSplitter,
                        MaterialDownloadListener Listener, MaterialDownloadListener notification, Handler handler, String... logId) {
        this.materialCategory = materialCategory;
        this.materialGiphyId = materialGiphyId;
        // For category 0 the URL gets the app package name appended; the added text starts with
        // "&", so it joins an existing query, e.g. "...?id=5" becomes
        // "...?id=5&pkgName=<package>". Other categories keep the URL unchanged.
        if (this.materialCategory == 0) {
            this.zipUrl = zipUrl + "&pkgName=" + VideoEditorApplication.packageName;
        } else {
            this.zipUrl = zipUrl;
        }

        this.sFilePath = sFilePath;
        this.sFileName = sFileName;
        this.place = place;

        this.materialName = materialName;
        this.materialIcon = materialIcon;
        this.materialID = materialID;
        this.musicID = musicID;
        this.materialType = materialType;
        this.materialOldVerCode = materialOldVerCode;
        this.materialVerCode = materialVerCode;
        this.materialPrice = materialPrice;
        this.materialPaper = materialPaper;
        this.materialDetail = materialDetail;
        this.materialPubTime = materialPubTime;
        this.materialIsNew = materialIsNew;
        this.materialPic = materialPic;
        this.materialSort = materialSort;
        this.itemList = itemList;

        this.fileSize = fileSize;
        this.state = state;
        this.nSplitter = nSplitter;
        this.listener = Listener;
        this.notification = notification;
        this.handler = handler;
        this.logId = LogIdUtil.newLogId();
    }

    /**
     * Delegates with empty strings and zeros, except materialType 1 and nSplitter 1, and null
     * listeners and handler; because the category is 0, zipUrl becomes "&pkgName=" followed by the
     * package name.
     */
    public DownloadTask() {
        this(0, "", "", "", "", 0, "", "", "", 0,
                1, 0, 0, 0.0d, "", "", "",
                0, "", 0,
                "", 0,
                0, 1,
                null, null,
                null);
    }

    /**
     * Orders tasks by ascending state: returns -1 when the other task's state is higher and 1
     * otherwise, equal states included; a null argument gives 0, and a non-null argument that is
     * not a DownloadTask throws ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object obj) {
        if (obj != null) {
            DownloadTask downloadtask = (DownloadTask) obj;
            return downloadtask.state > state ? -1 : 1;
        }
        return 0;
    }

    /**
     * Maps progress to a 1-based step: the permille is divided by itotalflag using integer
     * division, then one is added. With itotalflag 100, 450 gives 4 + 1 = 5 and a finished 1000
     * gives 11. itotalflag must not be zero, or the division throws ArithmeticException.
     */
    public void updateFlagprocess(int itotalflag) {
        flagprocess = getDownloadPermille() / itotalflag + 1;
    }

    /**
     * 获取当前下载的千分比
     */
    public int getDownloadPermille() {
        int nPercent = 0;
        // A fileSize of zero or less yields 0 and also avoids dividing by zero. Otherwise the
        // float ratio is scaled and truncated: 2500 of 10000 bytes gives 250, and 3 of 7 gives
        // 428.
        if (fileSize > 0) {
            float fPercent = ((float) (downloadLength)) / ((float) fileSize);
            nPercent = (int) (fPercent * 1000);
        } else {
            return nPercent;
        }

        // downloadLength can exceed fileSize, so the result is capped: 12000 of 10000 would be
        // 1200 and returns 1000.
        if (nPercent <= 1000) {
            return nPercent;
        } else {
            return 1000;
        }
    }

    /**
     * 获取当前下载的百分比
     */
    public int getDownloadPercent() {
        int nPercent = 0;
        // Same calculation at a scale of 100: 2500 of 10000 bytes gives 25, and 3 of 7 truncates
        // to 42; values over 100 are capped below.
        if (fileSize > 0) {
            float fPercent = ((float) (downloadLength)) / ((float) fileSize);
            nPercent = (int) (fPercent * 100);
        } else {
            return nPercent;
        }

        if (nPercent <= 100) {
            return nPercent;
        } else {
            return 100;
        }
    }


    /**
     * Takes the extension, dot included, from materialPic: "cover.m4a" gives ".m4a", and null or
     * empty keeps ".aac". A non-empty materialPic must contain a dot, because lastIndexOf
     * otherwise returns -1 and substring(-1) throws StringIndexOutOfBoundsException.
     */
    public String getFileExtension() {

        String extension = ".aac";
        String thumbname = materialPic;

        if (thumbname != null && !"".equals(thumbname)) {
            int pos = thumbname.lastIndexOf(".");
            extension = thumbname.substring(pos);
        }
        return extension;
    }

    /**
     * The expected file is musicDir/<materialID>material/music<ext>; for example, id "12" with
     * ".mp3" gives musicDir/12material/music.mp3.
     */
    public String getMusicPath() {
        String coachMusicFolder = StoragePaths.getMusicDir();
        String extension = getFileExtension();

        String musicpath = coachMusicFolder + File.separator + materialID
                + "material" + File.separator + "music"
                + extension;
        File coachmusic = new File(musicpath);
        // Other extensions are tried only when that exact file is missing; their result replaces
        // the path and is "" if none of them exist either.
        if (!coachmusic.exists()) {
            String path = coachMusicFolder + File.separator + materialID + "material" + File.separator + "music";
            extension = resolveExistingFile(path, extension);
            musicpath = extension;
        }
        return musicpath;
    }

    // Tries the other known audio extensions; returns "" if none exists.
    public String resolveExistingFile(String path, String extension) {
        String musicpath = "";
        // Each known extension tries the other two in a fixed order: .aac tries .m4a then .mp3,
        // .mp3 tries .m4a then .aac, and .m4a tries .aac then .mp3. The given extension itself is
        // not checked again, and any other extension, such as ".wav", returns "" without looking
        // up any file.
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
}
