/*
 * Starts material downloads and reports the checks that come first as a {message, code} pair.
 * checkDownloadState calls getTaskState for storage checks. When the network is up and storage is
 * fine, it syncs the task with the application's task map, updates the material state map and may
 * call addDownloadTask. addDownloadTask rewrites the URL and path by material type, clears runtime
 * fields and hands the task to FileDownloaderService.
 */
package com.pribelio.starmagic.materialdownload;

import android.content.Context;
import android.content.Intent;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.SdCardUtil;

import org.xvideo.videoeditor.database.ConfigServer;

public class DownloadUtils {

	/**
	 * 检查当前材料是否在下载中
	 */
	public static String[] checkDownloadState(DownloadTask bean, Context ac){
		// Code "-1" means no network; "-3", "-6", "-7" and "-8" are storage errors; "0" covers
		// both "already exists" and "started". getTaskState runs before the network check, so it
		// may load tasks or set bean.place even when offline.
		String[] taskstate;
		int state = getTaskState(bean,ac);
		Logger.logDebug("DownloadUtils", "taskState" + state);
		if(!DownloadEnvironment.isNetworkAvailable(ac)){
			taskstate = new String[]{"网络错误，请检查网络状态","-1"};
		}else if(state==-3){//sdNULL
			taskstate = new String[]{"您的SD不存在，或插入不正确","-3"};
		}else if(state==-6){//sd空间已满
			taskstate = new String[]{"SD卡空间已满","-6"};
		}else if(state==-7){//内存空间已满
			taskstate = new String[]{"内存空间已满","-7"};
		}else if(state==-8){
			taskstate = new String[]{"存储空间已满","-8"};
		}else
		{
			// Tasks are keyed by materialID when materialCategory is 0, and by materialGiphyId
			// otherwise. A stored task in state 3 is replaced by the caller's bean; in any other
			// state, the stored task is the one used.
			DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId));
			if(task!=null){
				if (task.state == 3) {
					VideoEditorApplication.getInstance().getTaskMap().remove((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId));
					VideoEditorApplication.getInstance().getTaskMap().put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), bean);
				}else
					bean = task;
				Logger.logDebug("DownloadUtils", "bean.state"+bean.state);
				if (bean.state == 0 || bean.state == -1) {
					VideoEditorApplication.getInstance().getMaterialStateMap().put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), 1);
					state = 0;
				} else if (bean.state == 1) {
					VideoEditorApplication.getInstance().getMaterialStateMap().put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), 1);
					state = 1;
				} else if (bean.state == 2) {// 判断文件是否存在
					String filePath = task.sFilePath + "/"
							+ bean.sFileName;
					// Drops the last four characters of the path, e.g. "dir/name.tmp" becomes
					// "dir/name", and checks whether that path exists.
					filePath = filePath.substring(0, filePath.length()- 4);
					if (DownloadEnvironment.fileExists(filePath)) {// 文件存在,可能是素材已更新
						VideoEditorApplication.getInstance().getMaterialStateMap().put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), 1);
						state = 0;
					} else {// 文件被删除
						// The file is missing, so progress resets to 0, and state 2 makes the task
						// start again just below.
						task.downloadLength = 0;
						state = 2;
					}
				}
				// State 0 (already present) starts nothing. State -2 (no branch matched) is left
				// to the block below so the task is not added twice. Only states 1 and 2 start the
				// task here.
				if (state != 0 && state != -2)
					addDownloadTask(bean,ac);

			}
			// 添加下载任务
			if (state == -2) {
				// Reached for a new task with enough external space, or for a stored task whose
				// state matched no branch above.
				Logger.logInfo("DownloadUtils", "bean.materialID" + (bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId)+ "bean.sFilePath" + bean.sFilePath);
				addDownloadTask(bean,ac);
				VideoEditorApplication.getInstance().getMaterialStateMap()
						.put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), 1);
			}
			if(state == 0){
				taskstate = new String[]{bean.materialName + "下载已存在!","0"};
			}else{
				taskstate = new String[]{ bean.materialName + "已开始下载!","0"};
			}
		}
		return taskstate;
	}
	

	public static void addDownloadTask(DownloadTask bean,Context ac) {
		
		Logger.logDebug("DownloadUtils", "taskstate == -2"
				+ "addDownloadTask" + "bean" + bean.state + ","+bean.materialID + ","+ bean.materialIcon + ","
				+ bean.materialName + "," + bean.downloadLength + "," + bean.downloadstateHeader + "," +
				bean.fileSize + "," + bean.nSplitter + "," + bean.place + "," + bean.sFileName + "," + bean.sFilePath);
		
		// Types 5 and 10 turn a URL containing the material URL plus "downMaterialItem&" into the
		// theme or fx download page on the zone URL. Types 5, 10 and 12 move the path from the
		// material directory to the theme directory (5) or the fx directory (10, 12).
		if (bean.materialType == 5) {
			if (bean.zipUrl.contains(ConfigServer.getMaterialUrl()
					+ "downMaterialItem&")) {
				bean.zipUrl = bean.zipUrl.replace(ConfigServer.getMaterialUrl()
						+ "downMaterialItem&", ConfigServer.getZoneUrl()
						+ "/themeClient/downloadMaterial.htm?");
			}
			if (bean.sFilePath.contains(StoragePaths.getMaterialDir()))
				bean.sFilePath = bean.sFilePath.replace(StoragePaths.getMaterialDir(),
						StoragePaths.getThemeDir());

		} else if (bean.materialType == 10) {
			if (bean.zipUrl.contains(ConfigServer.getMaterialUrl()
					+ "downMaterialItem&")) {
				bean.zipUrl = bean.zipUrl.replace(ConfigServer.getMaterialUrl()
						+ "downMaterialItem&", ConfigServer.getZoneUrl()
						+ "/fxClient/downloadMaterial.htm?");
			}
			if (bean.sFilePath.contains(StoragePaths.getMaterialDir()))
				bean.sFilePath = bean.sFilePath.replace(StoragePaths.getMaterialDir(),
						StoragePaths.getFxDir());
		}else if(bean.materialType == 12){
			if (bean.sFilePath.contains(StoragePaths.getMaterialDir()))
				bean.sFilePath = bean.sFilePath.replace(StoragePaths.getMaterialDir(),
						StoragePaths.getFxDir());
		}
		
		// Before sending, the task is marked -1 and its notification, listener and fetcher are
		// cleared. FileDownloaderService sets them again in onStart.
		bean.state = -1;
		bean.downloadstateHeader = 2;
		Intent intent = new Intent();
		intent.setClass(ac, FileDownloaderService.class);
		bean.notification = null;
		bean.listener = null;
		bean.siteFileFecth = null;
		intent.putExtra("download_bean", bean);
		ac.startService(intent);
		VideoEditorApplication.getInstance().getDownloadManager().database.updateProgress(bean);
	}

	/**
	 * Returns -2 when the download may proceed, -3 when there is no SD card, -6 or -7 when
	 * external or internal space is short, and -8 for an unknown task with no room on external
	 * storage. A stored task is checked on external storage when place is 0 and on internal
	 * storage otherwise.
	 */
	public static int getTaskState(DownloadTask bean, Context ac) {
		// An empty task map triggers loadTasks, so a stored task can be found on first use.
		if (VideoEditorApplication.getInstance().getTaskMap().size() == 0) {
			VideoEditorApplication.getInstance().getDownloadManager().loadTasks();
		}
		int state = -1;
		DownloadTask task = VideoEditorApplication.getInstance().getTaskMap().get(
				(bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId));
		if (task!=null) {
			if (task.state == 3) {
				VideoEditorApplication.getInstance().getTaskMap().remove((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId));
				VideoEditorApplication.getInstance().getTaskMap().put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), bean);
			} else
				bean = task;
			if (bean.place == 0) {
				boolean isUseSd = SdCardUtil.isSdCardAvailable(null);
				if (!isUseSd) {
					return -3;
				}
				if (DownloadEnvironment.getExternalAvailableBytes() < bean.fileSize) {
					return -6;
				}
			}else
			{
				if (DownloadEnvironment.getInternalAvailableBytes() < bean.fileSize) {
					return -7;
				}
			}
			state = -2;
		} else {
			// Example: fileSize 5,000,000 with 4,000,000 bytes free gives -8. Equal values also
			// give -8, because the test is strict.
			if (DownloadEnvironment.getExternalAvailableBytes() > bean.fileSize) {
				bean.place = 0;
				state = -2;
			} else {
				state = -8;
			}
		}
		return state;
	}
}
