/*
 * Downloads one file, whose URL comes in the launching intent, into a folder named after the app
 * under FileUtil.CURRENT_PATH, and shows its progress. initData starts a background thread (run)
 * that reads the file's headers for its length and name, then posts REQUESTDOWN to updateHandler.
 * On the main thread, that message picks an icon and completes localPath, then either shows the
 * finished view for a file that already exists or passes the URL and handler to an
 * UpdatedAysncTask. The handler also takes progress (10), completion (1) and failure (2) messages.
 * Cancelling drops the handler, deletes the file and closes the screen.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.common.http.HttpConnection;
import com.android.common.http.HttpController;
import com.android.common.http.task.UpdatedAysncTask;
import com.android.custom.util.FileUtil;
import com.android.framework.util.IntentUtil;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class FileDownLoadActivity extends MyBaseActivity implements Runnable{
	
	private LinearLayout titleBackLayout;
	private TextView fileDownTitle, txtFileName, fileDownPath, fileDowningPath,
		fileSize;
	private ImageView fileIcon;
	
	private ProgressBar fileDownProgress;
	private Button openFileBtn;

	private RelativeLayout fileIsDowning,fileHasDown;
	
	private Context mContext;
	private String fileUrl, localPath, mFileName;
	/**
	 * Holds -1 until run reads Content-Length. It is the divisor for the percentage and the total
	 * given to the download task.
	 */
	private long fileLength = -1;
	
	/**
	 * Posted by run once mFileName is known. Its value 20 is separate from the codes 10, 1 and 2
	 * that updateHandler also handles.
	 */
	private final int REQUESTDOWN = 20;//请求下载
	private TextView cancelDownload;
	
	@Override
	public int getRootViewId() {
		return R.layout.p_file_download;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = this;
		
		titleBackLayout = (LinearLayout)rootView.findViewById(R.id.back_layout);
		fileDownTitle = (TextView)rootView.findViewById(R.id.file_download_title);
		fileDownProgress = (ProgressBar)rootView.findViewById(R.id.file_down_progress);
		openFileBtn = (Button)rootView.findViewById(R.id.open_file_btn);
		
		fileIsDowning = (RelativeLayout)rootView.findViewById(R.id.file_is_downing);
		txtFileName = (TextView)rootView.findViewById(R.id.file_name);
		fileDownPath = (TextView)rootView.findViewById(R.id.file_down_path);
		fileDowningPath = (TextView)rootView.findViewById(R.id.file_downing_path);
		fileIcon = (ImageView)rootView.findViewById(R.id.file_icon);
		
		fileHasDown = (RelativeLayout)rootView.findViewById(R.id.file_has_down);
		fileSize = (TextView)rootView.findViewById(R.id.file_size);
		
		cancelDownload = (TextView)rootView.findViewById(R.id.cancel_download);
		
		titleBackLayout.setOnClickListener(onClickListener);
		String title = getResources().getString(R.string.file_download);
		fileDownTitle.setText(title);
		openFileBtn.setOnClickListener(onClickListener);
		cancelDownload.setOnClickListener(onClickListener);
		
		RelativeLayout titleLayout = (RelativeLayout) rootView.findViewById(R.id.file_down_title);
		setBackColor(titleLayout);//设置标题背景色
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		fileUrl = (String)IntentUtil.getData(getIntent());
		
		requestFileMsg();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_layout:
				finish();
				break;
			case R.id.open_file_btn:
				//执行打开文件
				File file = new File(localPath);
				FileUtil.openFile(mContext, file);
				break;
			case R.id.cancel_download:
				cancelDownLoad();
				break;
			default:
				break;
			}
		}
	};
	
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String content_length;
			// When msg.obj is a plain String, progress stays 1000 and the string is shown as it
			// is; the ProgressBar caps the value at its maximum.
			long progress = 1000;
			
			switch (msg.what) {
			case 10:// 更新进度条
				if (msg.obj != null) {
					if (msg.obj instanceof Map) {
						// A Map carries the bytes received so far as a decimal string under
						// "progress". For 512000 of 1024000 bytes it shows "500/1000[kb]", and
						// 512000 * 100 / 1024000 = 50 percent, with the multiplication done first
						// in long.
						String stringDownLen = (String) ((Map) msg.obj).get("progress");
						
						long download_length = Long.parseLong(stringDownLen);
						
						content_length = download_length / 1024 +"/" + fileLength / 1024 + "[kb]";
						
						progress = download_length * 100 / fileLength;
					} else {
						content_length = (String) msg.obj;
					}
					
					fileDownProgress.setProgress((int) progress);
					fileSize.setText(content_length);
				}
				break;
			case 1:// 更新完毕
				fileIsDowning.setVisibility(View.GONE);
				fileHasDown.setVisibility(View.VISIBLE);
				
				break;
			case 2:// 下载失败：提示并关闭，不留下不完整的文件
				IoUtil.deleteFile(localPath);
				UIUtils.showToast(mContext, getString(R.string.http_exception));
				finish();
				break;
			case REQUESTDOWN:
				// The type is the text after the last dot, so "report.PDF" gives "PDF". That
				// misses the lowercase matches in showFileIcon and gets ico_file. With no dot,
				// lastIndexOf returns -1 and the whole name is used.
				int index = mFileName.lastIndexOf(".");
				String fileType = mFileName.substring(index + 1);
				
				showFileIcon(fileIcon, fileType);
				
				// Until now localPath held only the folder. From here on it is the full file path,
				// used for the existence check, the download target, opening the file and deleting
				// on cancel.
				localPath += mFileName;
				
				boolean isFileExist = IoUtil.isFileExist(localPath);
				// A file already at that path is treated as downloaded, and no request is made.
				if (isFileExist) {
					fileIsDowning.setVisibility(View.GONE);
					fileHasDown.setVisibility(View.VISIBLE);
					
					txtFileName.setText(mFileName);
				} else {
					txtFileName.setText(mFileName);
					requestDownFile();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 设置本地保存目录并在后台获取文件信息
	 */
	public void requestFileMsg(){
		// Without a URL nothing is set up and no thread starts.
		if(fileUrl == null || "".equals(fileUrl)){
			return;
		}
		
		String file_dir_root = getResources().getString(wd.android.framework.R.string.app_name);
		// The folder is FileUtil.CURRENT_PATH plus the app name and a trailing slash; the file
		// name is appended later when REQUESTDOWN is handled.
		localPath = FileUtil.CURRENT_PATH + "/" + file_dir_root + "/";

		String txtPath = getResources().getString(R.string.file_down_path, localPath);
		fileDownPath.setText(txtPath);
		fileDowningPath.setText(txtPath);
		
		// The header lookup is network I/O, so it runs on a new thread with this activity as its
		// Runnable. Results reach the views only through updateHandler.
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		HttpURLConnection connection = null;
		
		Map<String, String> map = new HashMap<String, String>();
		try {
			map = HttpConnection.getHttpConnection().getFileHeader(connection, fileUrl);
			// fileLength is written here on the background thread and read later by the handler
			// and the download task.
			fileLength = MapUtil.getInt(map, "Content-Length");
			
			String disposition = MapUtil.getString(map, "Content-Disposition");
			if(disposition != null && !"".equals(disposition)){
				// Takes the text after the last "=" without its quotes, then decodes it as UTF-8. For
				// example, "attachment;filename=a%20b.pdf" or "attachment; filename=\"a%20b.pdf\""
				// gives "a b.pdf".
				mFileName = disposition.substring(disposition.lastIndexOf("=") + 1).replace("\"", "");
				mFileName = URLDecoder.decode(mFileName, "utf-8");
				// 只保留文件名，防止路径跳出下载目录
				mFileName = new File(mFileName).getName();
				
				updateHandler.sendEmptyMessage(REQUESTDOWN);
				
				return;
			}
			
			// Without Content-Disposition, the name is the last path segment of the URL. For
			// example, a URL ending in "/files/a.pdf" gives "a.pdf", and a non-empty name posts
			// REQUESTDOWN.
			if(fileUrl != null && !"".equals(fileUrl)){
				String[] urlArray = fileUrl.split("/");
				if(urlArray != null && urlArray.length > 1){
					mFileName = urlArray[urlArray.length - 1];
				}
				
				if(!"".equals(mFileName)){
					updateHandler.sendEmptyMessage(REQUESTDOWN);
					return;
				}
			}
		} catch (Exception e) {
			// 获取文件信息失败时按下载失败处理（取消下载后 updateHandler 为空）
			if (updateHandler != null) {
				updateHandler.sendEmptyMessage(2);
			}
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
	}

	/**
	 * 取消下载
	 */
	public void cancelDownLoad() {
		// Setting updateHandler to null makes the catch block in run skip its failure message
		// after a cancel.
		updateHandler = null;
		
		IoUtil.deleteFile(localPath);
		
		finish();
	}

	private void requestDownFile() {
		// The task is given the full localPath as its target, fileLength as its total and
		// updateHandler for its messages, and HttpController runs it.
		UpdatedAysncTask update_task = new UpdatedAysncTask(fileUrl, localPath);
		update_task.set_uiHandler(updateHandler);
		update_task.setTotalLength(fileLength);
		HttpController.getInstance().executeTask(update_task);
	}
	
	/**
	 * Picks the icon by an exact lowercase extension match. Anything unmatched, including an empty
	 * type, gets ico_file.
	 */
	private void showFileIcon(ImageView fileIcon, String fileType) {
		if("doc".equals(fileType) || "docx".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_doc);
		}else if("xls".equals(fileType) || "xlsx".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_xls);
		}else if("ppt".equals(fileType) || "pptx".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_ppt);
		}else if("ppt".equals(fileType) || "pptx".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_ppt);
		}else if("pdf".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_pdf);
		}else if("zip".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_zip);
		}else if("apk".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_apk);
		}else if("rar".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_rar);
		}else if("3gp".equals(fileType) || "avi".equals(fileType) || "mp4".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_mov);
		}else if("mp3".equals(fileType)){
			fileIcon.setBackgroundResource(R.drawable.ico_mp3);
		}else{
			fileIcon.setBackgroundResource(R.drawable.ico_file);
		}
	}

}
