/*
 * Runs each task from a start Intent through a ResumableDownloader on a single-thread executor. It
 * registers the task in the application's task map and material id list, and saves it to the
 * database for category 0. The service also acts as the task's listener: an error becomes a
 * Handler message that shows a toast of the material name plus the error text, unless the static
 * cancelled flag is set.
 */
package com.pribelio.starmagic.materialdownload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloaderService extends Service implements MaterialDownloadListener{
	
	/**
	 * Decremented for each finished download; nothing in this class increments it.
	 */
	public static int runningCount = -1;
	public static boolean cancelled = false;
	/**
	 * With one thread, started downloads run one at a time, in the order they were submitted.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null){
			// Expects the DownloadTask that addDownloadTask put under "download_bean".
			DownloadTask bean = (DownloadTask) intent.getSerializableExtra("download_bean");
			Logger.logInfo("FileDownloaderService", "bean"+bean.state+(bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId)+bean.materialIcon+bean.materialName+
					bean.downloadLength+"  "+
					bean.downloadstateHeader+"  "+
					bean.fileSize+"  "+
					bean.nSplitter+"  "+
					bean.place+"  "+
					bean.sFileName+"  "+
					bean.sFilePath);
			// Sets this service as the notification target, and the application's listener when
			// one exists, because addDownloadTask cleared them before sending.
			bean.notification = this;
			bean.state = -1;
			if(VideoEditorApplication.getInstance().downloadListener != null){
				bean.listener = VideoEditorApplication.getInstance().downloadListener;
			}
			ResumableDownloader fileFetcher = new ResumableDownloader(bean);
			// A task that the downloader already reports as completed is neither run nor
			// registered.
			if(fileFetcher.completed)
				return;
			bean.siteFileFecth = fileFetcher;
			executor.execute(fileFetcher);
			Logger.logInfoWithContext("cxs", FileDownloaderService.this, "MATERIAL_DOWNLOAD_START");
			if(bean.materialCategory == 0){
				VideoEditorApplication.getInstance().getDownloadManager().database.save(bean);
			}
			// The id list gets each key at most once.
			VideoEditorApplication.getInstance().getTaskMap().put((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId), bean);
			if(!VideoEditorApplication.getInstance().getMaterialIdList().contains((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId)))
				VideoEditorApplication.getInstance().getMaterialIdList().add((bean.materialCategory == 0 ? bean.materialID : bean.materialGiphyId));
		}
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDownloadStart(Object task) {
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 3, sent from onDownloadError, is the only one handled. A null or empty text
			// shows no toast.
			switch (msg.what) {
			case 3:
				String materialName = msg.getData().getString("materialName");
				String message = msg.getData().getString("msg");
				if(message!=null&&!message.equals("")){
					ToastHelperV2.showWithDuration(materialName+message, -1, 0);
				}
				break;
			
			}
		};
	};
	
	@Override
	public synchronized void onDownloadError(final Exception error, final String message, final Object task) {
			// Marks the task 6 on a new thread and posts to the handler, so the toast shows on the
			// handler's thread. For category 0, materialID is parsed as an int and must be
			// numeric.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (!cancelled) {
						DownloadTask bean = (DownloadTask) task;
						bean.state = 6;

						Message msg = new Message();
						msg.what = 3;
						msg.getData().putString("materialName",
								bean.materialName);
						msg.getData().putInt(
								"materialID",
								bean.materialCategory == 0 ? Integer.parseInt(bean
										.materialID) : 0);
						msg.getData().putString("msg", message);
						handler.sendMessage(msg);
					}
				}
			}).start();
			
			
		
	}
	
	@Override
	public void onDownloadFinish(Object value) {
		Logger.logInfo("FileDownloaderService", "updateFinish");
		runningCount--;
	}
	
	
}
