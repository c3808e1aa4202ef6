/*
 * Downloads a voice clip from a URL to a local .amr file and stores the local path in a
 * caller-supplied map at one fixed position, so a later tap can play it. LoadImage reuses an
 * existing file named from the URL hash. Otherwise it shows a downloading label, fetches the clip
 * on a new thread through loadFileFromUrl and passes the outcome to uiHandler on the main looper.
 * The handler then updates the map and restores the icon.
 */
package com.android.app.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 语音文件加载：下载到 /Government/voice/（已下载的直接使用），
 * 完成后把本地路径放入 audioUrls 中该条消息的位置，供点击播放时读取。
 */
@SuppressLint("HandlerLeak")
public class AudioFileLoader {
	/**
	 * Resolved against the external storage root; getFileCache ignores it when external storage is
	 * not mounted.
	 */
	private static final String SAVE_PATH = "/Government/voice/";
	private Context context;
	private ImageView songIcon;
	private TextView status;
	private Map<Integer, String> audioUrls;
	private int position;

	/**
	 * 主线程处理：obj 为下载成功的本地路径，失败时为 null
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String filepath = (String) msg.obj;
			if (filepath != null) {// 下载成功
				// A null obj means the download failed; the map keeps whatever it held for
				// position, while the views are restored either way.
				audioUrls.put(position, filepath);
			}
			status.setVisibility(View.GONE);
			songIcon.setVisibility(View.VISIBLE);
		}
	};

	public AudioFileLoader(Context context, ImageView songIcon, TextView status, Map<Integer, String> audioUrls,
			int position) {
		this.context = context;
		this.songIcon = songIcon;
		this.status = status;
		this.audioUrls = audioUrls;
		this.position = position;
	}

	public void LoadImage(final String url) {
		// The name depends only on url.hashCode(): a hash of 12345 gives 12345.amr, so one URL
		// always lands on one file and the exists check below works as the cache.
		final File file = new File(getFileCache(context, SAVE_PATH), url.hashCode() + ".amr");
		// 已下载过：直接使用本地文件
		if (file.exists()) {
			audioUrls.put(position, file.getPath());
			status.setVisibility(View.GONE);
			songIcon.setVisibility(View.VISIBLE);
			return;
		}
		status.setVisibility(View.VISIBLE);
		status.setText("下载中");
		songIcon.setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// obtainMessage leaves obj null, which is how uiHandler tells a failed download
				// from a good one.
				Message msg = uiHandler.obtainMessage();
				if (loadFileFromUrl(url, file)) {
					msg.obj = file.getPath();
				}
				uiHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 有SD卡时用外部存储，否则用应用缓存目录；目录不存在时创建
	 */
	private File getFileCache(Context context, String saveUrl) {
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果有SD卡
			cacheDir = new File(Environment.getExternalStorageDirectory(), saveUrl);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * 先写入临时文件，下载完整后再改名，避免半个文件被当作已下载
	 */
	private boolean loadFileFromUrl(String url, File file) {
		File tmpFile = new File(file.getPath() + ".tmp");
		FileOutputStream out = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(url));
			// Any status other than 200 returns before the temporary file is opened.
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			HttpEntity entity = response.getEntity();
			InputStream in = entity.getContent();
			out = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[1024];
			int ch;
			while ((ch = in.read(buffer)) != -1) {
				out.write(buffer, 0, ch);
			}
			out.close();
			// Closed and cleared before the rename so the data is flushed first and the finally
			// block does not close it a second time.
			out = null;
			// If the rename fails, no .amr file exists, so the next LoadImage call downloads
			// again.
			return tmpFile.renameTo(file);
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
