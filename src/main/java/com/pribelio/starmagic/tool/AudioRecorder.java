/*
 * Records microphone audio to a timestamped file under the record directory, with all state in
 * static fields so only one recording runs at a time. startRecording creates the recorder, starts
 * it and sets the recording flag. stopRecording stops and releases the recorder, clears the path
 * and returns the file path, so calls go start then stop. A second start while recording returns 1
 * and leaves the running recorder alone.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.filter.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {

	static MediaRecorder recorder;
	static boolean recording = false;
	public static File savePath;
	private static final String recordDir = StoragePaths.getRecordDir();

	/**
	 * 开始音频录音
	 * 
	 * 返回值：0 SD卡不可用，1 正在录音，2 prepare失败，3 start失败，4 开始录音
	 */
	public static int startRecording(Context context) {
		if (recording)
			return 1;

		if (!Environment.getExternalStorageState().equals("mounted")) {
			ToastHelperV2.showWithDuration(context.getResources().getString(R.string.unvailable_sd),
					-1, 1);
			return 0;
		}

		// Only stopRecording clears the path, so after a failed prepare or start the next attempt
		// reuses the same file name.
		if (savePath == null) {
			File file = new File(recordDir);
			if (!file.exists()) {
				file.mkdirs();
			}

			savePath = new File(recordDir, new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date(System
					.currentTimeMillis())) + ".aac");
			Logger.logInfo("RecordUtil", "savePath:" + savePath.getAbsolutePath());
		}

		recorder = new MediaRecorder();
		// MediaRecorder needs the audio source set before the output format, and the format before
		// the encoder, so this order must stay.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncodingBitRate(128000);
		recorder.setAudioSamplingRate(44100);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(savePath.getAbsolutePath());

		try {
			recorder.prepare();
		} catch (Exception e1) {
			// On failure the recorder is released here.
			recorder.release();
			recorder = null;
			recording = false;
			return 2;
		}
		try {
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			recording = false;
			return 3;
		}

		recording = true;
		return 4;
	}

	/**
	 * stopRecording 停止音频录制，同时返回这个音频文件的路径
	 */
	public static String stopRecording(Context context) {
		// Returns null when nothing is recording, and an empty string when the output file is
		// missing.
		String path = null;
		if (!recording)
			return null;
		path = "";
		try {
			// The recorder is stopped only when the output file exists; it is always released.
			if (savePath != null && savePath.exists()) {
				path = savePath.getAbsolutePath();
				recorder.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (recorder != null)
			recorder.release();
		recorder = null;
		savePath = null;
		recording = false;

		return path;
	}
}
