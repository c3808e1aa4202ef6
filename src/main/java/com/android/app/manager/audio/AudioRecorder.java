/*
 * Records microphone audio as AMR narrowband to a path fixed at construction; for example, name
 * "abc" gives abc.amr in the voice folder. Calls go start, then stop, while getAmplitude may be
 * polled from another thread. For that reason the recorder field is volatile and is set to null on
 * stop.
 */
package com.android.app.manager.audio;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 录音：AMR 格式，保存到 <外部存储>/Government/voice/<name>.amr（与聊天界面算出的 voicePath 一致）
 */
public class AudioRecorder {
	private volatile MediaRecorder recorder;
	private final String path;

	public AudioRecorder(String name) {
		this.path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Government/voice/" + name
				+ ".amr";
	}

	/**
	 * 开始录音
	 */
	public void start() throws IOException {
		File directory = new File(path).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}
		// The setters run in the order MediaRecorder requires: source, output format, encoder and
		// file, then prepare and start.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
	}

	/**
	 * 停止录音并释放
	 */
	public void stop() throws IOException {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就停止（没有录到数据）时 stop 会抛出异常，录音文件为空
		} finally {
			// Released and nulled even when stop throws, so a repeated stop returns at once and
			// getAmplitude reports 0.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 当前音量（0..32767），未录音时为 0
	 */
	public double getAmplitude() {
		// 在录音线程里读取，可能正好在主线程 stop 之后
		MediaRecorder current = recorder;
		if (current == null) {
			return 0;
		}
		try {
			return current.getMaxAmplitude();
		} catch (IllegalStateException e) {
			return 0;
		}
	}
}
