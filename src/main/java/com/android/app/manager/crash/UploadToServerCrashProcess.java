/*
 * Keeps crash reports as timestamped entries appended to a per-user text log under
 * FileUtil.CURRENT_PATH/Government/, and rebuilds a zip of that log after each entry.
 * uploadlogfile sends the zip through the UploadUtil singleton, and mHandler deletes both files
 * once the server's JSON reply has errcode "200". The file name is fixed in the constructor from
 * Protocol.appId and the current memberId. process must have produced the zip before uploadlogfile
 * has anything to send.
 */
package com.android.app.manager.crash;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.app.global.Protocol;
import com.android.app.global.UrlData;
import com.android.app.manager.UserInfoManager;
import com.android.custom.MainApp;
import com.android.custom.util.FileUtil;
import com.android.custom.util.UploadUtil;
import com.android.util.MapUtil;
import com.android.util.net.NetworkUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 上传服务器日志.
 */
@SuppressLint("SdCardPath") 
public class UploadToServerCrashProcess implements CrashProcess {
	private final String saveLogPath=FileUtil.CURRENT_PATH+"/Government/";
	private final String logName="_Log.txt";
	private final String logZip="_Log.zip";
	/**
	 * Becomes "Crash_<appId>_<memberId>", and the suffixes logName and logZip are added to it.
	 */
	private String logFileName="";
	private SimpleDateFormat logDataFormat =null;
	
	private String logAbsoultPath="";
	/**
	 * These are message codes from UploadUtil; only UPLOAD_FILE_DONE leads to any action in
	 * mHandler.
	 */
	private static final int UPLOAD_FILE_DONE =  2;                  //上传文件响应  
	private static final int UPLOAD_IN_PROCESS = 5; 
	private static final int UPLOAD_INIT_PROCESS = 4;
	/**
	 * This is compared with the errcode field of the reply body, not with the HTTP status line.
	 */
	private final String HTTP_OK="200";
	@SuppressLint("SimpleDateFormat") public UploadToServerCrashProcess(){
		String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		logFileName="Crash_"+Protocol.appId+"_"+memberId;
		logDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	@Override
	public void process(String exceptionInfo) {
		writeLogToFile("e", exceptionInfo);
		zipfile();
	}
	/**
	 * Returns quietly when offline or when no zip exists. The handler is set on the shared
	 * UploadUtil before uploadFile so that the reply reaches mHandler.
	 */
	public void uploadlogfile(){
		boolean isNetworkConnected = NetworkUtil.isConnected(MainApp.getApp());
		if (!isNetworkConnected) {
			return;
		}
		File file = new File(saveLogPath, logFileName + logZip);
		if (file.exists()) {
			logAbsoultPath = file.getAbsolutePath();
			String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(),"memberId");
			UploadUtil uploadUtil = UploadUtil.getInstance();
			uploadUtil.setHandler(mHandler);
			
			Map<String, String> params=new HashMap<String, String>();
			params.put("file ",logAbsoultPath);
			params.put("mdn",memberId);
			params.put("mType", "android"); //客户端类型
			params.put("appid", Protocol.appId);
			
			// The upload endpoint is looked up from UrlData under the key "api_0035".
			uploadUtil.uploadFile(logAbsoultPath,(String)UrlData.getUrlData().get("api_0035"),params);
		}
	}
	@SuppressLint("HandlerLeak")
	private  android.os.Handler mHandler = new android.os.Handler(){
		 public void handleMessage(android.os.Message msg) {
             switch (msg.what) {
             case UPLOAD_FILE_DONE: {
            	 // For a missing file or a server error, the method returns before parsing obj,
            	 // and the super call is skipped.
            	 if(msg.arg1==UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE||msg.arg1==UploadUtil.UPLOAD_SERVER_ERROR_CODE){
            		 return;
            	 }
	        	
            	 String resString=msg.obj.toString();
            	 Map obj = JSON.parseObject(resString, Map.class);
            	 String resultCode=MapUtil.getString(obj, "errcode");
            	 // Any other errcode keeps both files, so the next upload sends the accumulated
            	 // log again.
            	 if(HTTP_OK.equals(resultCode)){
            		 delLogFile();
            	 }
	             break;
             }
             case UPLOAD_INIT_PROCESS: {   
                 break;
             }
             case UPLOAD_IN_PROCESS: {   
                 break;
             }
             default:
                 break;
             }
             super.handleMessage(msg);
         }
	};
	private void writeLogToFile(String logType,String exceptionInfo){
		Date nowtime=new Date();
		// Each entry is "yyyy-MM-dd HH:mm:ss    e", then a newline, then the exception text.
		String needWriteMessage=logDataFormat.format(nowtime)+"    "+logType+"\n"+exceptionInfo;
		try {
			File file = new File(saveLogPath, logFileName + logName);
			// Append mode lets entries from successive crashes build up in one file until
			// delLogFile runs.
			FileWriter filerWriter = new FileWriter(file, true);
			BufferedWriter bufWriter = new BufferedWriter(filerWriter);
			bufWriter.write(needWriteMessage);
			bufWriter.newLine();
			bufWriter.close();
			filerWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void delLogFile(){
		File file = new File(saveLogPath, logFileName + logName);
		if (file.exists()) {
			file.delete();
		}
		
		File zipFile = new File(saveLogPath, logFileName + logZip);
		if (zipFile.exists()) {
			zipFile.delete();
		}
	}
	private void zipfile(){
		 File file = new File(saveLogPath, logFileName + logName);
		 // The zip stream is opened without append, so each call replaces the zip with a copy of
		 // the whole current text log.
		 if(file.exists()){
			 try {
				 ZipFolder(saveLogPath+logFileName + logName, saveLogPath +logFileName + logZip);
			 } catch (Exception e) {
				e.printStackTrace();
			 }
		 }
	}
	private void ZipFolder(String srcFileString, String zipFileString) throws Exception {
	    ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
	    File file = new File(srcFileString);
	    // Splitting into parent folder and name makes the zip entry just the file name, with no
	    // directory path.
	    ZipFiles(file.getParent() + File.separator, file.getName(), outZip);
	    outZip.finish();
	    outZip.close();
	}
	/**
	 * Works recursively: a file becomes one entry named by its path relative to folderString, and
	 * a directory recurses with the child name added. An empty directory is stored as a single
	 * entry ending in the separator.
	 */
	private  void ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputSteam) throws Exception{
	    Log.v("XZip", "ZipFiles(String, String, ZipOutputStream)");
	    if(zipOutputSteam == null)
	        return;
	    File file = new File(folderString + fileString);
	    if (file.isFile()) {
	        ZipEntry zipEntry = new ZipEntry(fileString);
	        FileInputStream inputStream = new FileInputStream(file);
	        zipOutputSteam.putNextEntry(zipEntry);
	        int len;
	        byte[] buffer = new byte[4096];
	        while((len=inputStream.read(buffer)) != -1) {
	            zipOutputSteam.write(buffer, 0, len);
	        }
	        zipOutputSteam.closeEntry();
	    }
	    else {
	        String fileList[] = file.list();
	        if (fileList.length <= 0) {
	            ZipEntry zipEntry = new ZipEntry(fileString+File.separator);
	            zipOutputSteam.putNextEntry(zipEntry);
	            zipOutputSteam.closeEntry();
	        }
	        for (int i = 0; i < fileList.length; i++) {
	            ZipFiles(folderString, fileString+File.separator+fileList[i], zipOutputSteam);
	        }
	    }
	}
}
