/*
 * Callbacks a download reports to: start, finish, and error with a message, each given the task.
 */
package com.pribelio.starmagic.materialdownload;

/**
 * 下载监听接口
 * 
 */
public interface MaterialDownloadListener {
	public void onDownloadError(final Exception error,final String message,Object task);
	
	public void onDownloadFinish(Object task);
	
	public void onDownloadStart(Object task);
	
	
}
