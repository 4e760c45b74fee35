/*
 * Downloads one material file over HTTP on its own thread, resuming from bytes already on disk,
 * and then unpacks and registers the result. The constructor checks any existing temp file against
 * its cached expected size. If the file is already complete, it unpacks and finishes at once;
 * otherwise it resets or keeps the partial data. run() then loops over attempts: it gets the
 * expected length through fetchFileLength (persisting it once with writeSizeFile), requests the
 * rest with a RANGE header and appends chunks through addProgress. On completion it hands off to
 * finishDownload for archives or saveCompletedItem for the ".gif" category. The DownloadTask, the
 * application's material state map and task map, and the task's listener are shared state mutated
 * along this path, and failures surface through notifyError.
 */
package com.pribelio.starmagic.materialdownload;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.freevideomaker.common.util.RequestIdGenerator;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.data.AudioRepository;
import com.pribelio.starmagic.network.ApiClient;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.SeekableFileSink;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.util2.TextFiles;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.UrlEncoder;
import com.pribelio.starmagic.util.ZipUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONObject;
import org.xvideo.videoeditor.database.ConfigServer;

/**
 * 可以断点下载的类
 *
 */
public class ResumableDownloader extends Thread {

    /**
     * Both messages are resolved once, when the class is initialised, so the application instance
     * must already exist before this class is first touched.
     */
    private final static String failSdFullMessage = VideoEditorApplication.getInstance()
            .getResources().getString(R.string.download_sd_full_fail);

    private final static String failRetryMessage = VideoEditorApplication.getInstance()
            .getResources().getString(R.string.download_fail_try_again);

    /**
     * Opened and closed only inside writeSizeFile; nothing else writes through it.
     */
    private DataOutputStream sizeOutput;

    /**
     * The task is shared with the rest of the app: this thread rewrites its downloadLength,
     * fileSize, state, isFirstUrl, logId and listener while other code reads them.
     */
    private DownloadTask downloadInfo = null;

    private int maxRetries;
    /**
     * Counts attempts in a row that fail; run() sets it back to zero whenever a chunk is written,
     * so only attempts that deliver nothing use up the budget.
     */
    private int retryCount;

    /**
     * -1 means unknown or a failed lookup, -2 means the server answered with a status of 400 or
     * more; run() treats -1, -2 and 0 as fatal.
     */
    private long fileLength = -1;

    private File tmpFile;
    /**
     * Same path as tmpFile with ".size" appended; it holds the expected length written by
     * writeSizeFile.
     */
    private File sizeFile;

    /**
     * True when no temp file existed at construction. run() then fetches the length and writes the
     * size file before downloading, and keeps it true if that write fails so the next attempt
     * tries again.
     */
    private boolean sizeFilePending = true;

    /**
     * Running byte count kept as a long but mirrored into the task as an int by every update.
     */
    private long downloadedBytes;

    private int mode;

    public boolean deleteAfterFinish = false;
    public boolean cancelled = false;
    /**
     * Set only by the constructor when the file on disk is already complete and has been finished
     * there.
     */
    public boolean completed = false;
    /**
     * Recreated on every attempt, positioned at the task's current downloadLength.
     */
    private SeekableFileSink fileWriter = null;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the downloader must be
     * built on a thread that has one.
     */
    private final Handler handler = new Handler();

    // --------------------- Constructor ---------------------

    public ResumableDownloader(DownloadTask downloadInfo) {
        // Three attempts per run; see retryCount for how the budget is refilled.
        maxRetries = 3;
        retryCount = 0;
        mode = 1;
        this.downloadInfo = downloadInfo;
        // Back-reference from the task to its fetcher; finishDownload clears it again once the
        // task is done.
        this.downloadInfo.siteFileFecth = this;
        // For place 1, files with the task's name and its ".size" name are opened in the app's
        // private files area with MODE_PRIVATE, which creates or truncates them.
        if(downloadInfo.place == 1){
            try {
                VideoEditorApplication.getInstance().openFileOutput(downloadInfo.sFileName,Context.MODE_PRIVATE);
                VideoEditorApplication.getInstance().openFileOutput(downloadInfo.sFileName+".size",Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        Logger.logInfo("SiteFileFetch", "tmpFile" +  downloadInfo.sFilePath+File.separator+ downloadInfo.sFileName);
        Logger.logInfo("SiteFileFetch", "sizeFile" +  downloadInfo.sFilePath+File.separator+ downloadInfo.sFileName+".size");
        tmpFile = new File( downloadInfo.sFilePath+File.separator+ downloadInfo.sFileName);
        sizeFile = new File( downloadInfo.sFilePath+File.separator+  downloadInfo.sFileName+".size");
        // An existing temp file is treated as partial data: the download resumes from its current
        // length unless the checks below decide otherwise.
        if (tmpFile.exists()) {
            sizeFilePending = false;
            downloadedBytes = tmpFile.length();
            this.downloadInfo.downloadLength = (int)downloadedBytes;

            String filePath =  downloadInfo.sFilePath+File.separator+ downloadInfo.sFileName;


            /**
             * 文件下载完成后在这里再次验证一下
             */
            int fiszie;
            try {
                // Compares the on-disk length with the expected size cached for this path.
                // Example: a cached 5000 with a 5000-byte file counts as complete, so the archive
                // is unpacked and finished here, and run() later exits early because
                // finishDownload set state to 3.
                fiszie = DownloadEnvironment.readCachedFileSize( downloadInfo.sFilePath+File.separator+  downloadInfo.sFileName);

                Logger.logInfo("SiteFileFetch","fiszie为"+fiszie);
                if(fiszie > 0 && tmpFile.length() >= fiszie){
                    String folderPath = this.downloadInfo.sFilePath + File.separator + this.downloadInfo.sFileName;
                    try {
                        // The unpack target is the archive path with "material" appended, e.g.
                        // ".../123" becomes ".../123material". Themes (types 5 and 6) first wipe
                        // that folder so files from an older extraction do not linger. Unpack
                        // failures are only logged, and finishing still goes ahead.
                        String unzipPath = folderPath + "material";
                        try {
                            if(downloadInfo.materialType == 5 || downloadInfo.materialType == 6){
                                FileUtil.deleteDirectory(unzipPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ZipUtil.unzip(folderPath,unzipPath,true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finishDownload(this.downloadInfo,folderPath);
                    completed = true;

                }else if(downloadInfo.getDownloadPercent() >= 100){ //下载完成删除缓存文件，重新下载
                    if(tmpFile.exists()){
                        tmpFile.delete();
                    }
                    if(sizeFile.exists()){
                        sizeFile.delete();
                    }
                    try {
                        tmpFile.createNewFile();
                        sizeFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    downloadedBytes = 0l;
                    this.downloadInfo.downloadLength = (int)downloadedBytes;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Fresh start: a leftover size file is removed and an empty temp/size pair is created.
            // sizeFilePending stays true, so run() fetches and stores the length first.
            if(sizeFile.exists()){
                sizeFile.delete();
            }
            try {
                tmpFile.createNewFile();
                sizeFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            downloadedBytes = 0l;
            this.downloadInfo.downloadLength = (int)downloadedBytes;
        }
    }

    /**
     * Marks the task done (state 3), persists it, sets its entry in the shared state and task maps
     * to 3 and tells the listener. For themes it also copies bundled music, then publishes bus
     * events, reports the download, logs analytics and deletes the archive and size file. Map keys
     * are materialID for category 0 and materialGiphyId otherwise.
     */
    private void finishDownload(DownloadTask siteInfoBean, String filePath) {
        siteInfoBean.state = 3;
        siteInfoBean.siteFileFecth = null;
        // Resetting isFirstUrl to 1 makes a later length lookup for this task send isFirst=1 and a
        // requestId again.
        siteInfoBean.isFirstUrl = 1;
        // A display sort order is assigned only to category-0 items that have none yet, taking the
        // next value the database gives for that material type.
        if(siteInfoBean.materialSort == 0 && siteInfoBean.materialCategory == 0){
            int sort = VideoEditorApplication.getInstance().getDownloadManager().database.getNextMaterialSort(siteInfoBean.materialType);
            siteInfoBean.materialSort = sort;
        }
        // The record is persisted before the listener hears of completion, so a listener reading
        // the database sees the finished state.
        VideoEditorApplication.getInstance().getDownloadManager().database.updateProgress(siteInfoBean);
        VideoEditorApplication.getInstance().getMaterialStateMap()
                .put(siteInfoBean.materialCategory == 0 ? siteInfoBean.materialID : siteInfoBean.materialGiphyId, 3);
        if (VideoEditorApplication.getInstance().getTaskMap().get(siteInfoBean.materialCategory == 0 ? siteInfoBean.materialID:siteInfoBean.materialGiphyId) != null) {
            VideoEditorApplication.getInstance().getTaskMap().get(siteInfoBean.materialCategory == 0 ? siteInfoBean.materialID:siteInfoBean.materialGiphyId)
                    .state = 3;
        }

        if (siteInfoBean != null && siteInfoBean.listener != null) {
            siteInfoBean.listener.onDownloadFinish(siteInfoBean);
            siteInfoBean.siteFileFecth = null;
        }
        if(siteInfoBean.materialType == 5 || siteInfoBean.materialType == 6 ){
            // materialID must be numeric for themes; Integer.parseInt throws otherwise, and that
            // exception leaves finishDownload.
            int materialId = Integer.parseInt(siteInfoBean.materialID);

            // When theme property 1 is non-zero, the folder comes from theme string 6; otherwise
            // it is the theme directory plus the id plus "material/", e.g. id 123 gives
            // "<themeDir>123material/".
            boolean isFromZZip = FxManager.getThemeInteger(
                    materialId, 1).intValue() != 0;
            String themeFolder = isFromZZip ? FxManager.getThemeString(
                    materialId, 6)
                    : StoragePaths.getThemeDir() + materialId + "material/";

            if (themeFolder == null) {
                return;
            }
            // Music handling runs only for themes that carry a music id greater than zero.
            if (siteInfoBean.musicID > 0) {
                try {
                    String configJson = TextFiles.readFile(themeFolder
                            + "config.json");
                    JSONObject jsonThemeConfig = new JSONObject(configJson);
                    // musicConfig is stored as a string inside config.json and is parsed only when
                    // it looks like a JSON object, i.e. it starts with "{" and ends with "}". Any
                    // other value skips the music step.
                    String musicConfigJS = jsonThemeConfig.has("musicConfig") ? jsonThemeConfig
                            .getString("musicConfig") : "";
                    if(musicConfigJS.startsWith("{") && musicConfigJS.endsWith("}")){
                        JSONObject jsonMusicConfig = new JSONObject(musicConfigJS);

                        String musicName = jsonMusicConfig.getString("path");
                        String musicExtName = FileUtil.getExtension(musicName);

                        String musicPath = themeFolder + musicName;
                        File musicFile = new File(musicPath);
                        // The canonical-path check rejects a "path" entry such as "../x.mp3" that
                        // would resolve outside the theme folder. The IOException thrown here is
                        // caught below, so only the music step is skipped.
                        if (!isInsideFolder(themeFolder, musicFile)) {
                            throw new IOException("Invalid music path: " + musicName);
                        }
                        // The theme ships its own music file: it is copied once to
                        // "<musicDir>/<musicID>material/music.<ext>" and registered as a music
                        // item, unless that copy already exists.
                        if (musicFile.exists()){
                            String recomMusicFolder = StoragePaths.getMusicDir()
                                    + File.separator + siteInfoBean.musicID + "material/";
                            String recomMusicPath = recomMusicFolder + "music." + musicExtName;
                            File recomMusicFile = new File(recomMusicPath);
                            if (!isInsideFolder(recomMusicFolder, recomMusicFile)) {
                                throw new IOException("Invalid music path: " + musicName);
                            }
                            if (!recomMusicFile.exists()){
                                FileUtil.copyFile(musicPath, recomMusicPath);

                                // The display name is looked up in the config by full locale key,
                                // then by language, then by "en". If none yields text, the file
                                // name of "path" without its extension is used.
                                String country = DeviceUtil.getLocaleString();
                                String lang = DeviceUtil.getLanguage();
                                String mulitMusicName = "";
                                if (!jsonMusicConfig.isNull(country)){
                                    mulitMusicName = jsonMusicConfig.getString(country);
                                }else if (!jsonMusicConfig.isNull(lang)){
                                    mulitMusicName = jsonMusicConfig.getString(lang);
                                }else if (!jsonMusicConfig.isNull("en")){
                                    mulitMusicName = jsonMusicConfig.getString("en");
                                }

                                if (TextUtils.isEmpty(mulitMusicName)){
                                    mulitMusicName = FileUtil.getFileNameWithoutExtension(musicName);
                                }
                                String recomMusicIcon = musicExtName;

                                int scRecomSort = VideoEditorApplication.getInstance().getDownloadManager().database.getNextMaterialSort(7);
                                // Registers the copied track as a finished type-7 music record.
                                // materialPic is built from the zone URL, e.g. musicID 42 with
                                // extension "mp3" gives "<zone>music_package/42/music_42.mp3".
                                DownloadTask downTask = new DownloadTask();

                                downTask.zipUrl = "";
                                downTask.sFilePath = StoragePaths.getMusicDir();
                                downTask.materialIcon="";
                                downTask.sFileName = "";
                                downTask.materialName = mulitMusicName;
                                downTask.materialID = siteInfoBean.musicID+"";
                                downTask.musicID = siteInfoBean.musicID;
                                downTask.materialType = 7;
                                downTask.materialVerCode = 0;
                                downTask.materialPrice = 0;
                                downTask.materialPaper = "";
                                downTask.materialDetail = "";
                                downTask.materialPubTime = "";
                                downTask.materialIsNew = 0;
                                downTask.materialPic = ConfigServer
                                        .getZoneFileUrl()
                                        +"music_package/"
                                        +siteInfoBean.musicID+"/"
                                        +"music_"+siteInfoBean.musicID+"."+recomMusicIcon;
                                downTask.materialSort = scRecomSort;
                                downTask.itemList = "";
                                downTask.fileSize = 0;
                                downTask.downloadLength = 0;
                                downTask.state = 3;
                                downTask.downloadstateHeader = 1;
                                downTask.isFirstUrl = 1;
                                downTask.logId="";
                                VideoEditorApplication.getInstance().getDownloadManager().database
                                        .save(downTask);
                                // The state map and task map updated here are keyed by the theme's
                                // own id, not by the music id, so the theme entry is set to 3
                                // again.
                                VideoEditorApplication
                                        .getInstance()
                                        .getMaterialStateMap()
                                        .put(siteInfoBean.materialCategory == 0 ? siteInfoBean.materialID : siteInfoBean.materialGiphyId,
                                                3);
                                if (VideoEditorApplication.getInstance().getTaskMap()
                                        .get(siteInfoBean.materialCategory == 0 ? siteInfoBean.materialID
                                                : siteInfoBean.materialGiphyId) != null) {

                                    VideoEditorApplication
                                            .getInstance()
                                            .getTaskMap()
                                            .get(siteInfoBean.materialCategory == 0 ? siteInfoBean.materialID
                                                    : siteInfoBean.materialGiphyId).state = 3;
                                }
                            }
                        }else{
                            // Copy from resource music instead
                            DownloadTask musicTask = VideoEditorApplication.getInstance()
                                    .getDownloadManager().database
                                    .getByMaterialId(siteInfoBean.musicID);
                            // The theme folder lacks the music file, so it is filled from a music
                            // record already in the database, but only when that record exists and
                            // has a non-empty path.
                            if (musicTask != null){
                                String musicSrcFile = musicTask.getMusicPath();
                                if (musicSrcFile != null && musicSrcFile.length() > 0){
                                    FileUtil.copyFile(musicSrcFile, musicPath);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the music step (missing config.json, bad JSON, a rejected
                    // path, a copy error) is only logged, and the events and reports below still
                    // run.
                    e.printStackTrace();
                }
            }
        }
        // Type 5 publishes bus event 6 and type 1 publishes event 1. Types 1, 4, 5, 6, 7, 8 and 10
        // send a download report, while type 12 and any other type send nothing. Each report
        // parses materialID as an int.
        if (siteInfoBean.materialType == 5) {
            MessageBus.getInstance().publish(6, null);
            reportDownload(siteInfoBean.materialType,siteInfoBean.logId, Integer.parseInt(siteInfoBean.materialID),siteInfoBean.materialName);
        }else if(siteInfoBean.materialType == 6|| siteInfoBean.materialType == 4 || siteInfoBean.materialType == 7 || siteInfoBean.materialType == 8 || siteInfoBean.materialType == 10){
            reportDownload(siteInfoBean.materialType,siteInfoBean.logId,Integer.parseInt(siteInfoBean.materialID),siteInfoBean.materialName);
        }else if(siteInfoBean.materialType == 12){
            // no notification or report for this type
        }else if(siteInfoBean.materialType == 1){
            MessageBus.getInstance().publish(1, null);
            reportDownload(siteInfoBean.materialType,siteInfoBean.logId, Integer.parseInt(siteInfoBean.materialID),siteInfoBean.materialName);
        }

        //记录日志
        switch (siteInfoBean.materialType){
            case 1:
                Logger.logInfoWithContext("cxs", VideoEditorApplication.getInstance(), "UBA_STICKER_DOWNLOAD_SUCCESS");
                break;
            case 4:
                Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"UBA_SOUNDEFFECTS_DOWNLOAD_SUCCESS");
                break;
            case 5:
                Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"UBA_THEME_DOWNLOAD_SUCCESS");
                break;
            case 6:
                Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"UBA_THEME_DOWNLOAD_SUCCESS");
                break;
            case 7:
                Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"UBA_MUSIC_DOWNLOAD_SUCCESS");
                break;
            case 8:
                Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"UBA_TEXTEFFECTS_DOWNLOAD_SUCCESS");
                break;
            case 10:
                Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"UBA_FX_EFFECT_DOWNLOAD_SUCCESS");
                break;

        }
        // Logged for every type, after the per-type event.
        Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"MATERIAL_DOWNLOAD_SUCCESS");

        // Only the downloaded archive and its size file are removed; the extracted "material"
        // folder stays. These locals shadow the fields of the same name.
        String infoPath = filePath + ".size";
        File tmpFile = new File(filePath);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        File sizeFile = new File(infoPath);
        if (sizeFile.exists()) {
            sizeFile.delete();
        }
    }

    // --------------------- Interface Method ---------------------

    @Override
    public void run() {
        InputStream input = null;

        HttpURLConnection httpConnection = null;
        Exception breakPoint = null;

        // Exits at once when the task was cancelled or already finished, e.g. by the constructor.
        // Thread.stop() is deprecated and may throw, so any Throwable from it is swallowed.
        if (cancelled || downloadInfo.state == 3) {
            try {
                stop();
            } catch (Throwable e) {
            } // Ignore it
            return;
        }

        // Each pass is one attempt: obtain the length, connect with a range starting at the
        // current position, stream to disk, then either finish, retry or give up.
        while (retryCount < maxRetries) {
            try {
                if (sizeFilePending) {
                    // 下载文件前首先获取到文件大小，并创建配置文件
                    Logger.logInfo("SiteFileFetch", "siteInfoBean.fileSize"+ downloadInfo.fileSize);
                    fileLength = fetchFileLength();
                    Logger.logInfo("SiteFileFetch", "nFileLength" + fileLength);
                    // The size file is written once per fresh download; the flag is cleared only
                    // if the write succeeded.
                    sizeFilePending = !writeSizeFile();

                } else {
                    // On resume the length is fetched again only when it is still unknown.
                    if (fileLength == -1||fileLength==0){
                        fileLength = fetchFileLength();
                    }
                    // When the file is already complete, addProgress(0) just pushes the current
                    // progress to the listener, and run() ends without unpacking or finishing.
                    if (downloadedBytes == fileLength) {
                        addProgress(0);
                        return;
                    }
                }

                // A failed lookup (-1), a zero length or an HTTP error (-2) ends the download with
                // the retry message, without using further attempts.
                if (fileLength == -1||fileLength==0) {
                    notifyError(null, failRetryMessage);
                    return;
                }
                if (fileLength == -2){
                    notifyError(null,failRetryMessage);
                    return;
                }

                downloadInfo.fileSize = (int) fileLength;
                // The body below runs only when the task is not in state 1. In state 1, run()
                // reaches the return at the end of the try without downloading.
                if (downloadInfo.state != 1) {
                    downloadInfo.state = 0;

                    // Falls back to the application-wide listener so progress and completion have
                    // somewhere to go.
                    if (downloadInfo.listener == null)
                        downloadInfo.listener = VideoEditorApplication.getInstance().downloadListener;

                    // 续传时回退10个字节
                    if(downloadInfo.downloadLength > 10 ){
                        // Resumes 10 bytes early and rewrites them. Example: downloadLength 5000
                        // becomes 4990, and both the writer and the Range header start at 4990. At
                        // 10 or fewer bytes the position is kept as is. downloadedBytes is synced
                        // so addProgress counts on from the new position.
                        downloadInfo.downloadLength = downloadInfo.downloadLength - 10;
                        downloadedBytes = downloadInfo.downloadLength;
                    }
                    // For the ".gif" category, any existing output file is deleted before the
                    // writer reopens it.
                    if(downloadInfo.materialCategory != 0){
                        File dynImageFile =new File(downloadInfo.sFilePath,downloadInfo.sFileName + ".gif");
                        if(dynImageFile.exists()){
                            try {
                                FileUtil.deleteFile(dynImageFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Category 0 writes to sFileName itself; other categories write to sFileName
                    // plus ".gif".
                    fileWriter = new SeekableFileSink(downloadInfo.sFilePath
                            + File.separator
                            + (downloadInfo.materialCategory == 0 ?  downloadInfo.sFileName : downloadInfo.sFileName +".gif"),
                            downloadInfo.downloadLength);

                    // 将已经下载的部分跳过去，继续下载

                    // 获取下载链接的网络连接

                    URL url;
                    // Category 0 URLs get version code, double-encoded version name and screen
                    // size appended, e.g. "&screenResolution=1080*1920". The "&" assumes zipUrl
                    // already carries a query string.
                    if(downloadInfo.materialCategory == 0) {
                        url   = new URL(downloadInfo.zipUrl + "&versionCode=" + VideoEditorApplication.versionCode + "&versionName="
                                + UrlEncoder.doubleUrlEncode(VideoEditorApplication.versionName) + "&screenResolution=" + VideoEditorApplication.screenWidth + "*" + VideoEditorApplication.screenHeight);
                    }else{
                        url   = new URL(downloadInfo.zipUrl);
                    }
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setRequestMethod("GET");
                    // 浏览器类型
                    httpConnection.setRequestProperty("User-Agent", "NetFox");
                    httpConnection.setRequestProperty("Timestamp",
                            System.currentTimeMillis() + "");
                    httpConnection.setRequestProperty("Downloadstate", downloadInfo.downloadstateHeader + "");

                    // 从已经下载过的内容处开始下载
                    String sProperty = "bytes=" + downloadInfo.downloadLength
                            + "-" + downloadInfo.fileSize;
                    httpConnection.setRequestProperty("RANGE", sProperty);
                    // Both timeouts are 20 seconds. A read timeout raises an IOException and goes
                    // to the retry branch below.
                    httpConnection.setConnectTimeout(20000);// 连接超时时间
                    httpConnection.setReadTimeout(20000);

                    Logger.logInfo("SiteFileFetch", "sProperty为"+ sProperty);

                    // 获取到下载连接输入流，准备读取内容
                    input = httpConnection.getInputStream();

                    downloadInfo.updateFlagprocess(1);

                    // 根据输入流读取下载内容
                    byte byteBuf[] = new byte[1024];

                    int nRead = 0;

                    breakPoint = null;

                    long lastNotified = System.currentTimeMillis();


                    // When the position is already past fileSize, nothing is read, and the checks
                    // after the stream treat the file as complete.
                    if(downloadInfo.downloadLength <= downloadInfo.fileSize){
                        while ((nRead = input.read(byteBuf, 0, 1024)) != -1) {


                            Logger.logInfo("SiteFileFetch", "nRead" + nRead);
                            Logger.logInfo("SiteFileFetch", "fileSize:"+ downloadInfo.fileSize+ "  downloadLength:"+ downloadInfo.downloadLength);

                            // The chunk is written before the cancel check, so data already
                            // received is kept for a later resume.
                            fileWriter.write(byteBuf, 0, nRead);
                            // Once bytes arrive, the retry budget starts again at zero. Only
                            // attempts in a row that bring nothing use up the three attempts.
                            retryCount = 0;

                            // On cancel the stream is closed and the thread returns, leaving the
                            // partial file and size file in place for resuming.
                            if (cancelled) {
                                try {
                                    if (input != null) {
                                        input.close();
                                    }
                                    stop();
                                } catch (Throwable e) {
                                } // Ignore it
                                return;
                            }
                            long now = System.currentTimeMillis();
                            if (now - lastNotified > 400) {
                                addProgress(nRead);
                                lastNotified = now;
                            } else {
                                addProgress(nRead);
                            }
                            // 已下载文件大小等于文件大小，下载完成
                            if(downloadInfo.fileSize == downloadInfo.downloadLength){

                                cancelled=true;
                                String folderPath = downloadInfo.sFilePath + File.separator + downloadInfo.sFileName;

                                // Only category 0 is a zip archive that gets unpacked and finished
                                // through finishDownload; other categories are recorded by
                                // saveCompletedItem without unpacking.
                                if(downloadInfo.materialCategory == 0) {
                                    try {
                                        String unzipPath = folderPath + "material";
                                        try {
                                            if(downloadInfo.materialType == 5 || downloadInfo.materialType == 6){
                                                FileUtil.deleteDirectory(unzipPath);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        ZipUtil.unzip(folderPath,unzipPath,true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(downloadInfo.materialCategory == 0) {
                                    finishDownload(downloadInfo,folderPath);
                                }else{
                                    saveCompletedItem();
                                }
                                return;
                            }
                        }
                    }

                    // The stream ended without the exact-size match: the connection is released
                    // before deciding whether to retry or finish.
                    if (input != null) {
                        input.close();

                        input = null;
                    }
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                        httpConnection = null;
                    }
                    // The stream ended short of the expected size. The loop reconnects and resumes
                    // until the retries run out. After that, the download fails.
                    if (downloadInfo.fileSize > downloadInfo.downloadLength) {
                        // 没有开始下载或下载未完成，再次下载
                        retryCount++;
                        // An attempt that wrote any bytes reset the counter to 0, so it is 1 here.
                        // Only three attempts in a row that read nothing reach maxRetries.
                        if (retryCount < maxRetries) {
                            continue;
                        }
                        notifyError(null, failRetryMessage);
                        return;
                    }

                    // The count reached or passed fileSize without an exact match inside the loop,
                    // so the file is finalised the same way.
                    String folderPath = downloadInfo.sFilePath + File.separator + downloadInfo.sFileName;

                    if(downloadInfo.materialCategory == 0) {
                        try {
                            String unzipPath = folderPath + "material";
                            try {
                                if(downloadInfo.materialType == 5 || downloadInfo.materialType == 6){
                                    FileUtil.deleteDirectory(unzipPath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ZipUtil.unzip(folderPath,unzipPath,true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(downloadInfo.materialCategory == 0) {
                        finishDownload(downloadInfo,folderPath);
                    }else{
                        saveCompletedItem();
                    }
                }
                return;
            } catch(ProtocolException e){
                cancelled=true;
                e.printStackTrace();
                /**
                 * 文件下载完成后在这里再次验证一下
                 */
                int fiszie = DownloadEnvironment.readCachedFileSize( downloadInfo.sFilePath+File.separator+  downloadInfo.sFileName);

                Logger.logInfo("SiteFileFetch","fiszie为"+fiszie);
                if(fiszie > 0 && tmpFile.length() >= fiszie){
                    String folderPath = downloadInfo.sFilePath + File.separator + downloadInfo.sFileName;
                    if(downloadInfo.materialCategory == 0) {
                        try {
                            String unzipPath = folderPath + "material";
                            try {
                                if(downloadInfo.materialType == 5 || downloadInfo.materialType == 6){
                                    FileUtil.deleteDirectory(unzipPath);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            ZipUtil.unzip(folderPath,unzipPath,true);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    if(downloadInfo.materialCategory == 0) {
                        finishDownload(downloadInfo,folderPath);
                    }
                }

                continue;

            } catch (IOException e) {
                e.printStackTrace();
                if (tmpFile == null || !tmpFile.exists()) {
                    notifyError(e, failRetryMessage);
                    return;
                }
                try {
                    breakPoint = e;
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                retryCount++;
                if (input != null) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if (retryCount >= maxRetries) {
                    // getErrorMessage swaps in a storage-full text when the target storage reports
                    // no free bytes, since a failed write is a likely cause here.
                    notifyError(e, getErrorMessage());
                }
            } catch (Exception e) {

                breakPoint = e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }

                retryCount++;
                if (input != null) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }

                if (retryCount >= maxRetries) {
                    notifyError(breakPoint, failRetryMessage);
                }
            }
        }
    }

    /**
     * Writes the length as a 4-byte big-endian int through DataOutputStream (e.g. 10000 becomes 00
     * 00 27 10) and returns whether it succeeded. An error is reported only when the retry budget
     * is already spent; otherwise the caller simply tries again on a later attempt.
     */
    private boolean writeSizeFile() {
        boolean success = false;
        try {
            sizeOutput = new DataOutputStream(new FileOutputStream(sizeFile));
            sizeOutput.writeInt((int) fileLength);

            sizeOutput.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (retryCount >= maxRetries) {
                notifyError(e, failRetryMessage);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (retryCount >= maxRetries) {
                notifyError(e, getErrorMessage());
            }
        }
        return success;
    }

    /**
     * Returns -2 for HTTP 400 or above, -1 when anything throws, and otherwise the expected
     * length. Category 0 reads it from the custom "ContentLengths" header; a missing header makes
     * parseInt throw, which yields -1. Other categories reuse the task's fileSize. The first
     * request carries isFirst=1 and a requestId equal to logId, generated if empty, so later
     * reports share that id.
     */
    public synchronized long fetchFileLength() {
        long nFileLength = -1;
        try {
            HttpURLConnection httpConnection = null;
            String url;
            if(downloadInfo.materialCategory == 0){
                url = downloadInfo.zipUrl + "&isFirst=" + downloadInfo.isFirstUrl;
                if(downloadInfo.isFirstUrl == 1){

                    if(downloadInfo.logId == null || downloadInfo.logId.equals("")){
                        downloadInfo.logId = RequestIdGenerator.generate();
                    }

                    url = url + "&requestId=" + downloadInfo.logId;
                }
            }else{
                url = downloadInfo.zipUrl;
            }
            URL nurl = new URL(url);
            httpConnection = (HttpURLConnection) nurl.openConnection();

            // set timeout value which is 20s
            httpConnection.setConnectTimeout(20000);

            // 获取下载链接的返回码
            int responseCode = httpConnection.getResponseCode();
            Logger.logInfo("SiteFileFetch", "responseCode为" + responseCode);

            if (responseCode >= 400) {
                printErrorCode(responseCode);
                return -2;
            }

            //重置isFirst标示
            downloadInfo.isFirstUrl = 0;

            // get the filelength
            if(downloadInfo.materialCategory == 0){
                nFileLength = Integer.parseInt(httpConnection
                        .getHeaderField("ContentLengths"));
            }else{
                nFileLength = downloadInfo.fileSize;
            }
            httpConnection.disconnect();

            Logger.logInfo("SiteFileFetch", "nFileLength为" + nFileLength);
        } catch (IOException e) {
            e.printStackTrace();
            if (retryCount >= maxRetries) {
                notifyError(e, failRetryMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (retryCount >= maxRetries) {
                notifyError(e, failRetryMessage);
            }
        }

        Logger.logInfo("SiteFileFetch", "getFileSize" + nFileLength);
        return nFileLength;
    }

    private void printErrorCode(int errorCode) {
        System.err.println("Error Code : " + errorCode);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "/a/theme2/x" from matching the base "/a/theme". It throws
     * IOException if either path cannot be resolved.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Only raises the flag: a running download notices it after its next chunk is written, and an
     * unstarted one notices it at the start of run().
     */
    public void cancel() {
        markCancelled();
    }

    public void markCancelled() {
        cancelled = true;
    }

    /**
     * Adds a chunk to the running count and copies it into the task as an int. When a listener is
     * set, it is replaced by the application-wide listener if different, receives onDownloadStart
     * with the updated task on every call, and the item's state-map entry is set to 1.
     */
    protected synchronized void addProgress(int value) {
        downloadedBytes += value;
        downloadInfo.downloadLength = (int) downloadedBytes;

        if (downloadInfo.listener != null) {
            if (downloadInfo.listener != VideoEditorApplication.getInstance().downloadListener) {
                downloadInfo.listener = VideoEditorApplication.getInstance().downloadListener;
            }
            downloadInfo.listener.onDownloadStart(downloadInfo);

            VideoEditorApplication
                    .getInstance()
                    .getMaterialStateMap()
                    .put(downloadInfo.materialCategory == 0 ? downloadInfo.materialID: downloadInfo.materialGiphyId,
                            1);
        }
    }

    /**
     * Notifies the task's notification first and then its listener. The state-map entry is removed
     * and the downloader cancelled only when a listener is present.
     */
    public void notifyError(Exception e, String message) {
        if (downloadInfo.notification != null) {
            downloadInfo.notification.onDownloadError(e, message, downloadInfo);
        }
        if (downloadInfo.listener != null) {
            downloadInfo.listener.onDownloadError(e, message, downloadInfo);
            VideoEditorApplication
                    .getInstance()
                    .getMaterialStateMap()
                    .remove(downloadInfo.materialCategory == 0 ? downloadInfo.materialID: downloadInfo.materialGiphyId);
            cancel();
        }
    }

    /**
     * Place 0 checks external storage and place 1 internal storage; zero or fewer available bytes
     * selects the storage-full text. Example: place 1 with 0 bytes free gives the internal-storage
     * message, and any other place gives the retry message.
     */
    public String getErrorMessage() {
        String message = failRetryMessage;
        if (downloadInfo.place == 0&& DownloadEnvironment.getExternalAvailableBytes() <= 0) {
            message = failSdFullMessage;
        } else if (downloadInfo.place == 1&& DownloadEnvironment.getInternalAvailableBytes() <= 0) {
            message = "下载失败，手机存储空间已满";
        }
        return message;
    }

    private void reportDownload(final int type, final String logId, final int materialID, final String materialName){

        // The report runs on its own thread so network work stays off the caller. If building the
        // JSON fails, a null parameter string is still sent, and both callbacks only log the
        // outcome.
        new Thread() {
            @Override
            public void run() {
                try {
                    String parmMap = null;
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("appVersion", VideoEditorApplication.versionName);
                        jsonObj.put("appVerCode", VideoEditorApplication.versionCode);
                        jsonObj.put("lang", VideoEditorApplication.language);
                        jsonObj.put("logId", logId);
                        jsonObj.put("requestId", RequestIdGenerator.generate());
                        jsonObj.put("materialId", materialID);
                        jsonObj.put("pkgName", VideoEditorApplication.packageName);
                        jsonObj.put("osType",1);
                        parmMap = jsonObj.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ApiClient.reportMaterialDownload(type, materialName, parmMap, new AudioRepository.DataCallback() {
                        @Override
                        public void onSuccess(Object resp) {
                            Logger.logInfo("SiteFileFetch", "reqReportThemeDownSuccess=" + resp);
                            Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"MATERIAL_DOWNLOAD_SUC_REPORT_OK");
                        }

                        @Override
                        public void onFailed(String error) {
                            Logger.logInfo("SiteFileFetch", "reqReportThemeDownSuccess=" + error);
                            Logger.logInfoWithContext("cxs",VideoEditorApplication.getInstance(),"MATERIAL_DOWNLOAD_SUC_REPORT_ERROR");
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Persists a finished record for the ".gif" category. It stores the task's materialID in
     * materialName and leaves materialID empty, then notifies the listener that run() filled in
     * before downloading. Unlike finishDownload, it neither updates the state maps nor deletes the
     * size file.
     */
    private void saveCompletedItem() {
        DownloadTask siteInfoBean = new DownloadTask();
        siteInfoBean.materialCategory = downloadInfo.materialCategory;
        siteInfoBean.zipUrl = downloadInfo.zipUrl;
        siteInfoBean.sFilePath = downloadInfo.sFilePath;
        siteInfoBean.materialIcon="";
        siteInfoBean.sFileName = downloadInfo.sFileName;
        siteInfoBean.materialName = downloadInfo.materialID;
        siteInfoBean.materialID = "";
        siteInfoBean.musicID = downloadInfo.musicID;
        siteInfoBean.materialType = downloadInfo.materialType;
        siteInfoBean.materialVerCode = 0;
        siteInfoBean.materialPrice = 0.0;
        siteInfoBean.materialPaper = "";
        siteInfoBean.materialDetail = "";
        siteInfoBean.materialPubTime = "";
        siteInfoBean.materialIsNew = 0;
        siteInfoBean.materialPic = downloadInfo.materialPic;
        siteInfoBean.materialSort =  downloadInfo.materialSort;
        siteInfoBean.itemList = "";
        siteInfoBean.fileSize = downloadInfo.fileSize;
        siteInfoBean.downloadLength = downloadInfo.downloadLength;
        siteInfoBean.state = 3;
        siteInfoBean.downloadstateHeader = 1;
        siteInfoBean.isFirstUrl = 1;
        siteInfoBean.logId = "";
        siteInfoBean.materialGiphyId = downloadInfo.materialGiphyId;
        siteInfoBean.materialIcon = downloadInfo.materialIcon;
        VideoEditorApplication.getInstance().getDownloadManager().database.save(siteInfoBean);
        downloadInfo.listener.onDownloadFinish(downloadInfo);
    }
}
