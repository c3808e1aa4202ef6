/*
 * Downloads an AMR audio file from a URL into a cache directory and switches a TextView and an
 * ImageView between a "downloading" state and a "ready" state. LoadImage shows the target path,
 * then on a worker thread either reuses an existing file or calls loadImageFromUrl.
 * loadImageFromUrl streams the HTTP body to disk and posts rising percentages to percentHandler.
 * UIHandler receives the final path, or null on failure. Both handlers are built during
 * construction, so they run on the looper of the thread that creates the FileLoader.
 */
package com.android.app.manager.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("HandlerLeak") public class FileLoader {
	/**
	 * Relative folder that is resolved under the external storage root when mounted; otherwise
	 * getFileCache ignores it and uses the app cache directory.
	 */
	String SAVE_PATH="/Government/voice/";
	public Context context;
	public TextView tv,tv_url;
	public ImageView imageview;
	/**
	 * The handler posts the outcome, where a non-null obj is the saved path and a null obj means
	 * the download did not produce a file.
	 */
	Handler UIHandler = new Handler(){
		@SuppressLint("HandlerLeak") public void handleMessage(Message msg){
			String filepath=(String)msg.obj;
			if(filepath!=null){//下载成功
				tv.setVisibility(View.GONE);
				imageview.setVisibility(View.VISIBLE);
			}else{
				tv.setVisibility(View.VISIBLE);
				tv.setText("下载中");
				imageview.setVisibility(View.GONE);
			}
		}
	};
	Handler percentHandler = new Handler(){
		@SuppressLint("HandlerLeak") public void handleMessage(Message msg){
			if(msg.what==-1){//下载结束
				tv.setVisibility(View.VISIBLE);
				imageview.setVisibility(View.GONE);
			}else{
				tv.setVisibility(View.VISIBLE);
				tv.setText("下载中...");
				imageview.setVisibility(View.GONE);
			}
		}
	};
	public FileLoader(Context context, ImageView imageview, TextView tv, TextView tv_url){
		this.context = context;
		this.tv = tv;
		this.tv_url = tv_url;
		this.imageview = imageview;
	}
	public void LoadImage(final String url){
		// 在界面线程显示文件路径
		tv_url.setText(getFileCache(context,SAVE_PATH)+"/" + url.hashCode() + ".amr");
		new Thread(){
			public void run(){
				Message msg=UIHandler.obtainMessage();
				String filepath=null;
				File cacheFile = new File(getFileCache(context,SAVE_PATH)+"/" + url.hashCode() + ".amr");
				// A file that already exists is treated as complete, so no network request is
				// made.
				if(cacheFile.exists()){
					msg.obj = getFileCache(context,SAVE_PATH)+ "/" + url.hashCode() + ".amr";
					UIHandler.sendMessage(msg);
				}else{
					boolean isLoad= loadImageFromUrl(context,url,SAVE_PATH); 
					// This is sent before the UIHandler message on the same looper, so it is
					// handled first and the UIHandler message sets the final visibility.
					percentHandler.sendEmptyMessage(-1);
					if(isLoad) 
						filepath=getFileCache(context,SAVE_PATH)+ "/" + url.hashCode() + ".amr";
					msg.obj=filepath;
					UIHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Creates the chosen directory if needed, so every caller gets a directory that exists before
	 * writing into it.
	 */
	public File getFileCache(Context context, String saveUrl) {
        File cacheDir=null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//如果有SD卡
            cacheDir = new File(Environment.getExternalStorageDirectory(), saveUrl);
        }else{
            cacheDir=context.getCacheDir();
        }
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        } 
        return cacheDir;
    }
	
	/**
	 * Returns true only after a 200 response body has been fully written to cacheDir/<url
	 * hash>.amr.
	 */
	public boolean loadImageFromUrl(Context context,String url, String saveUrl) {
       boolean result = false;
       File cacheDir = getFileCache(context,saveUrl);
       HttpClient client = new DefaultHttpClient();
       HttpGet get = new HttpGet(url);
       FileOutputStream out = null;
       try {
           HttpResponse response = client.execute(get);
           // 错误状态（如404、500）的内容不是语音文件
           if (response.getStatusLine().getStatusCode() != 200) {
               return false;
           }
           HttpEntity entity = response.getEntity();
           // getContentLength gives -1 when the size is unknown. Then newPercent is negative and
           // never exceeds oldPercent 0, so no progress message is sent.
           float length = entity.getContentLength();
           InputStream in = entity.getContent();
           if (in != null) {
        	    out = new FileOutputStream(cacheDir + "/" + url.hashCode() + ".amr");
               byte[] buffer = new byte[1024];
               int ch;
               float count = 0;
               int oldPercent = 0;
               while ((ch = in.read(buffer)) != -1) {
                   out.write(buffer, 0, ch);
                   count += ch;
                   // Worked example: with length 2048, the first 1024-byte chunk gives
                   // 100*1024/2048 = 50, so message 50 is posted.
                   int newPercent = (int) (100 * count / length);
                   // Only a rise in percent is posted, which avoids sending one message per buffer
                   // when several buffers round to the same value.
                   if(newPercent>oldPercent){
	                   oldPercent = newPercent;
	                   percentHandler.sendEmptyMessage(newPercent);
                   }else{
                	   oldPercent = newPercent;
                   }
               }
           }
           out.flush();
           if(out!=null) out.close();
           result = true;
       } catch (Exception e) {
           // 写入中断：删除不完整的文件，下次重新下载
           if (out != null) new File(cacheDir + "/" + url.hashCode() + ".amr").delete();
       } 
       return result;
   }
}
