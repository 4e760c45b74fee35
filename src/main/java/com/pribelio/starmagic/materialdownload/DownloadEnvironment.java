/*
 * Static helpers for material downloads. They reconcile per-material display states with stored
 * download tasks, check the network, free storage and running processes, and read a saved file
 * size. updateMaterialStates may first load downloadMap from the database through the
 * application's download manager. It then reads tasks through getTaskBean and writes state codes
 * into the application's material state map. The static fields initState and cachedSize are shared
 * by every caller.
 */
package com.pribelio.starmagic.materialdownload;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.tool.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DownloadEnvironment {

	public static int[] taskStates = null;
	private static AlertDialog dialog = null;
	private static boolean dialogShowing = false;
	/**
	 * Set to -1 once downloadMap has been loaded from the database. Nothing here sets it back, so
	 * that load in updateMaterialStates runs at most once.
	 */
	private static int initState = 0;

	/**
	 * Writes a code for each material into the material state map, keyed by the item's getStatus()
	 * value as a string. Task state 2 gives 2, 3 gives 3 or 4, 6 and 1 give 5, 4 gives 4, and 0,
	 * -1 or any other state gives 1. An item with no task is left unchanged.
	 */
	public static void updateMaterialStates(Context ac, List<MusicMaterial> list) {
		Logger.logInfo("ServiceUtils", "VideoEditorApplication.getInstance().taskList.size()" + VideoEditorApplication.getInstance().getTaskMap().size());
		// The load runs before the empty-list check, so a null or empty list still triggers it
		// when the task map is empty.
		if(VideoEditorApplication.getInstance().getTaskMap().size() == 0 && initState == 0){
			initState = -1;
			VideoEditorApplication.getInstance().downloadMap = VideoEditorApplication.getInstance().getDownloadManager().database.getAllDownloadMap();
		}
		if (list == null || list.size() <= 0) {
			return;
		}
		Map<String, Integer> materialMap = VideoEditorApplication.getInstance().getMaterialStateMap();
		for (MusicMaterial item : list) {
			// An item with no entry yet is evaluated; only an existing value of 1 skips it.
			if (!materialMap.containsKey(item.getStatus() + "")) {
			} else if (materialMap.get(item.getStatus() + "") == 1) {
				continue;
			}
			DownloadTask bean = getTaskBean(item
							.getStatus());
			if(bean!=null){
				Logger.logInfo("ServiceUtils", "bean.materialVerCode"+bean.materialVerCode);
				Logger.logInfo("ServiceUtils", "item.getVer_code()"+item.getType());
				Logger.logInfo("ServiceUtils", "bean.state"+bean.state);
				
			}
			Logger.logInfo("ServiceUtils", "bean为空");
			if (bean != null && bean.state == 2) {
				materialMap.put(item.getStatus() + "", 2);
				continue;
			} else if (bean != null && bean.state == 3) {
				// Example: stored materialVerCode 3 and item.getType() 5 give 4 and put the same
				// task back into downloadMap. A materialVerCode of 0 always gives 3.
				if (bean.materialVerCode != 0
						&& bean.materialVerCode < item.getType()) {// 版本过期
																				// 需要重新下载
					materialMap.put(item.getStatus() + "", 4);
					VideoEditorApplication.getInstance().downloadMap.remove(item.getStatus() + "");
					VideoEditorApplication.getInstance().downloadMap.put(item.getStatus() + "", bean);
				} else {
					materialMap.put(item.getStatus() + "", 3);
				}
			} else if (bean != null && bean.state == 6) {
				Logger.logInfo("ServiceUtils", "bean.state == 6,materialMap.put(item.getId(), 5)");
				materialMap.put(item.getStatus() + "", 5);
			} else if(bean != null && bean.state == 1) {
				materialMap.put(item.getStatus() + "", 5);
				continue;
			}	else if(bean != null && bean.state == 4) {
				materialMap.put(item.getStatus() + "", 4);
			} else if(bean != null && (bean.state == 0 || bean.state == -1)) {
				materialMap.put(item.getStatus() + "", 1);
			}else if(bean != null){
				materialMap.put(item.getStatus() + "", 1);
				continue;
			}

			Logger.logInfo("ServiceUtils", "Material_name="
					+ item.getName() + "  materialID=" + item.getStatus() +
					"   下载materialID="
					+ materialMap.get(item.getStatus() + ""));
			if (bean != null) {
				Logger.logInfo("ServiceUtils", "  bean.state" + bean.state);
			}
		}

	}

	/**
	 * 检查网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized boolean isNetworkAvailable(Context context) {
		// Returns false with no active network, or for a mobile link whose subtype name is
		// UNKNOWN. Otherwise it is true when the state is CONNECTED or isConnected() reports so.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = null;
		if (cm != null) {
			networkinfo = cm.getActiveNetworkInfo();
		}
		if (networkinfo == null || !networkinfo.isAvailable()) {
			return false;
		}
		if (networkinfo.getTypeName().equals("mobile")
				&& networkinfo.getSubtypeName().equals("UNKNOWN")) {
			return false;
		}
		return NetworkInfo.State.CONNECTED.compareTo(networkinfo.getState()) == 0
				|| networkinfo.isConnected();
	}
	
	
	public static long getInternalAvailableBytes() {
		// Free bytes on the data partition are block size times available blocks, e.g. 4096 × 1000
		// = 4,096,000.
		File path = Environment.getDataDirectory();
		StatFs statFs = new StatFs(path.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return blockSize * availableBlocks;

	}

	/**
	 * 获取SD卡剩余空间大小,单位byte
	 * 
	 * @return
	 */
	public static long getExternalAvailableBytes() {
		// When external storage is not mounted, both helpers return -1, so the product is (-1) ×
		// (-1) = 1.
		return (getExternalAvailableBlocks() * getExternalBlockSize());
	}

	/**
	 * Returns -1 unless external storage is mounted; getExternalBlockSize below follows the same
	 * rule.
	 */
	public static long getExternalAvailableBlocks() {
		long res = -1;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			res = stat.getAvailableBlocks();
		}
		return res;
	}

	public static long getExternalBlockSize() {
		long res = -1;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			res = stat.getBlockSize();
		}
		return res;
	}

	public synchronized static DownloadTask getTaskBean(int materialID) {
		// Looks up downloadMap by the id's string form, e.g. 42 becomes "42". The result is null
		// when the map is null or has no such key.
		DownloadTask task = VideoEditorApplication.getInstance().downloadMap != null ? VideoEditorApplication.getInstance().downloadMap
				.get(materialID + "")
				: null;
		return task;
	}
	/**
	 * Shared static field; on an IOException it is reset to 0.
	 */
	private static int cachedSize;
	/**
	 * 读取已下载文件信息
	 * 
	 * @param sFileName
	 *            文件名
	 * @return int 大小
	 */
	public static int readCachedFileSize(String sFileName) {
		// Reads the first int from a companion file named sFileName plus ".size", e.g. "a" becomes
		// "a.size".
		try {
			File f = new File(sFileName + ".size");
			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			// A .size file that exists but is empty gives 0. A missing or unreadable file throws,
			// and 0 is returned.
			if (dis.available() != 0 && dis != null) {
				cachedSize = dis.readInt();
				dis.close();
			} else
				cachedSize = 0;
		} catch (IOException e) {
			e.printStackTrace();
			cachedSize = 0;
		}
		return cachedSize;
	}
	
	public static boolean fileExists(String path){
		return new File(path).exists();
	}
	
	public static boolean isProcessRunning(Context context,String processName){
		ActivityManager am = (ActivityManager) context
		        .getSystemService(Context.ACTIVITY_SERVICE);
		// Matches processName exactly against each running app process; returns false when none
		// matches.
		List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo info:infos){
			if(info.processName.equals(processName)){
				return true;
			}
		}
		return false;
	}
}
