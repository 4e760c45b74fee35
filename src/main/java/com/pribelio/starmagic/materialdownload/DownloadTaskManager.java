/*
 * Owns the download database. Through it, this class reloads the application's download map and
 * saves the state of paused tasks.
 */
package com.pribelio.starmagic.materialdownload;

import android.content.Context;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.download.FileDownloadDao;
import com.pribelio.starmagic.model.DownloadTask;

public class DownloadTaskManager {
	private final int taskLimit;
	public FileDownloadDao database ;
	
	
	public DownloadTaskManager(Context context) {
		super();
		taskLimit = 1;
		database = new FileDownloadDao(context);		
	}

	/**
	 * Replaces the task map (downloadMap, which getTaskMap returns) with the database contents.
	 */
	public void loadTasks() {
		//初始化下载模块
	
		VideoEditorApplication.getInstance().downloadMap =  database.getAllDownloadMap();
	}

	/**
	 * 暂停一个下载任务
	 */
	public void pauseTask(DownloadTask bean) {
		if(bean!=null)
		{
			// State 1 is set before cancelling the fetcher and saving, so the stored progress
			// carries the paused state. A null bean does nothing.
			bean.state = 1;
			if(bean.siteFileFecth!=null)
				bean.siteFileFecth.cancel();
			database.updateProgress(bean);
		}
	}

	

}
