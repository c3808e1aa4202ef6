/*
 * Checks the server for a newer app version, downloads the APK and starts the system installer,
 * reporting each stage to a Handler supplied by the caller. checkSoftUpadte posts the current
 * version name. updataHandler maps the reply's type to UPDATE_NONEED, UPDATE_FREE or UPDATE_FORCE
 * and stores the download url in apkUrl. The caller then calls updateSoft, which needs apkUrl
 * already set by an optional or mandatory reply; it checks free space and starts a download whose
 * progress, completion and failure arrive on updateHandler. updateHandler turns progress into
 * TYPE_DIALOG_SOFTDOAN messages and failures into TYPE_DIALOG_FAILED, and a finished file leads to
 * an install followed by exiting the app.
 */
package com.android.app.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.android.app.global.UrlData;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.common.http.task.UpdatedAysncTask;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.MyLog;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 软件升级管理类<br>
 * 
 */
public class SoftUpgradeManager {
    
    /**
     * 无需升级
     */
    public final static String UPDATE_NONEED = "0";
    
    /**
     * 自由升级
     */
    public final static String UPDATE_FREE = "1";
    
    /**
     * 强制升级
     */
    public final static String UPDATE_FORCE = "2";

    // 选择升级 弹框
    public static final int TYPE_DIALOG_UPDATE = 0;

    // 软件断点 弹框
    public static final int TYPE_DIALOG_SOFTDOAN = 1;

    // 升级失败弹框
    public static final int TYPE_DIALOG_FAILED = 2;
    
    //升级失败,将更新选择按钮变为标题栏中图标
    public static final int TYPE_UPDATE_FAILED = 3;

    /**
     * HTTP请求成功后的状态码
     */
    private final String HTTP_OK = "0";
    
    /**
     * Reply handler for the version check. Every path sends exactly one TYPE_DIALOG_UPDATE message
     * whose obj is one of the UPDATE_* strings, so the caller always gets an answer.
     */
    public HttpHandler updataHandler = new HttpHandler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            Map<String, Object> upgradeMap = (Map<String, Object>) msg.obj;
            // A missing errcode, or any value other than "0", falls to the final else and is read
            // as no update needed.
            String errCode = MapUtil.getString(upgradeMap, "errcode");
            
            if (HTTP_OK.equals(errCode)) {
                String type = MapUtil.getString(upgradeMap, "type");
                
                if ("none".equals(type)) {
                    softUpdateHandler.sendMessage(softUpdateHandler.obtainMessage(TYPE_DIALOG_UPDATE, UPDATE_NONEED));
                }
                else if ("optional".equals(type)) {
                    // apkUrl is set only for optional and mandatory replies, and updateSoft later
                    // relies on it.
                    apkUrl = MapUtil.getString(upgradeMap, "url");
                    softUpdateHandler.sendMessage(softUpdateHandler.obtainMessage(TYPE_DIALOG_UPDATE, UPDATE_FREE));
                }
                else if ("mandatory".equals(type)) {
                    apkUrl = MapUtil.getString(upgradeMap, "url");
                    softUpdateHandler.sendMessage(softUpdateHandler.obtainMessage(TYPE_DIALOG_UPDATE, UPDATE_FORCE));
                }
                else {
                    // A type string that is not none, optional or mandatory is treated like none.
                    softUpdateHandler.sendMessage(softUpdateHandler.obtainMessage(TYPE_DIALOG_UPDATE, UPDATE_NONEED));
                }
            }
            else {
                softUpdateHandler.sendMessage(softUpdateHandler.obtainMessage(TYPE_DIALOG_UPDATE, UPDATE_NONEED));
            }
        }
    };
    
    /**
     * Receives messages from the download task. What 100 exits the app, 1 carries the finished
     * File, 10 carries progress, and any other what value counts as a failed download.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                // 退出程序
                MainApp.getApp().exitApp();
                break;
            // 升级
            case 1:
                if (msg.obj != null) {
                    File apkFile = (File) msg.obj;
                    // A file of 10 bytes or less is not installed, so an empty or cut-off download
                    // does not open the installer; nothing is sent to softUpdateHandler in that
                    // case.
                    if (apkFile != null && apkFile.exists() && apkFile.length() > 10) {
                        try {
                            installAPK(apkFile.getAbsolutePath(), context);
                        } catch (Exception e) {
                            MyLog.e(e);
                        }
                    }
                }
                break;
            case 10: // 进度
                if (msg.obj != null) {
                    String process = "";
                    long dldlength = 0;
                    long totalLength = 0;
                    // The default of 1000 is kept when progress arrives as a preformatted String
                    // rather than as a Map.
                    long percent = 1000;
                    if (msg.obj instanceof Map)//新下载库
                    {
                        Map<String,String> maps=(Map<String,String>)msg.obj;
                        // The Map form carries byte counts as strings. For example, progress
                        // "524288" of totalLength "2097152" gives process "512/2048[kb]" and
                        // percent 524288*100/2097152 = 25.
                        dldlength = Long.parseLong(maps.get("progress"));
                        totalLength = Long.parseLong(maps.get("totalLength"));
                        process = (dldlength/1024)+"/"+(totalLength/1024)+"[kb]";
                        percent = dldlength*100/totalLength;
                    }
                    else{
                        process = (String) msg.obj;
                    }              
                    // Both message forms are normalised into one Map so the caller always reads
                    // the same keys. percent is sent as a String, while the two lengths stay
                    // longs.
                    Map<String,Object> percentMap = new HashMap<String,Object>();
                    percentMap.put("process",process);
                    percentMap.put("dldlength",dldlength);
                    percentMap.put("totalLength",totalLength);
                    percentMap.put("percent",percent+"");
                    softUpdateHandler.sendMessage(softUpdateHandler.obtainMessage(TYPE_DIALOG_SOFTDOAN, percentMap));
                }
                break;
            default:
                // 下载失败
                softUpdateHandler.sendEmptyMessage(TYPE_DIALOG_FAILED);
                break;
            }
        }
    };
    
    /**
     * Used both to read the version name and to start the installer activity.
     */
    private Context context;
    
    /**
     * The caller's handler, which receives every TYPE_* message this class produces.
     */
    private Handler softUpdateHandler = null;
    
    /**
     * Download url from the last optional or mandatory check reply; null until such a reply
     * arrives.
     */
    private String apkUrl;
    
    /**
     * 构造器<br>
     *
     * @param context
     * @param softUpdateHandler
     */
    public SoftUpgradeManager(Context context,Handler softUpdateHandler) {
        super();
        this.context=context;
        this.softUpdateHandler = softUpdateHandler;
    }
    
    /**
     * 检查软件是否需要更新
     * 
     */
    public void checkSoftUpadte(){
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("version", Utils.getVersionName(context));
		// The endpoint is looked up under key api_0034, and the reply is delivered to
		// updataHandler.
		String updateUrl = (String) UrlData.getUrlData().get("api_0034");
		HttpAsyncTask upgrade = TaskFactory.createTask(updataHandler, updateUrl, paramsMap);
		HttpController.getInstance().execute(upgrade);
    }
    
    /**
     * 获取apk的下载地址
     *
     * @return
     */
    public String getApkUrl() {
        return apkUrl;
    }
    
    /**
     * Starts the APK download into the update_apk directory. When free space is 5 MB or less, it
     * shows a toast and sends TYPE_UPDATE_FAILED instead.
     */
    public void updateSoft() {
        if (!hasEnoughSpace()) {
            UIUtils.showToast(context, R.string.has_no_space_tips);
            softUpdateHandler.sendEmptyMessage(TYPE_UPDATE_FAILED);
        }
        else {
            
            // The local file name is the last path segment of apkUrl; for example, a url ending in
            // /app-2.apk gives app-2.apk.
            String apkPath = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
            apkPath = MyManager.getDirData().getDir("update_apk/").getAbsolutePath() + File.separator + apkPath;
            // Any earlier file with the same name is deleted first, so the download starts with no
            // file at that path.
            if (IoUtil.isFileExist(apkPath)) {
                IoUtil.deleteFile(apkPath);
            }

            UpdatedAysncTask update_task = new UpdatedAysncTask(apkUrl, apkPath);
            // Progress, completion and failure from the task are all posted to updateHandler.
            update_task.set_uiHandler(updateHandler);
            HttpController.getInstance().executeTask(update_task);
        }
    }
    
    /**
     * Opens the file with ACTION_VIEW and then exits the app. The package-archive MIME type and
     * data are set only when the path ends in .apk; otherwise the intent carries no data.
     */
    private void installAPK(String path, Context context) {
        if (path != null) {
            File apkFile = new File(path);
            if (apkFile != null) {
                Intent apkintent = new Intent(Intent.ACTION_VIEW);
                if (path.endsWith(".apk")) {
                    apkintent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                context.startActivity(apkintent);
                // 退出程序
                MainApp.getApp().exitApp();
            }
        }
    }
    
    /**
     * 计算存储空间大小
     * 
     * 如果可用空间大于5M，返回true，否则false
     * 
     * @return
     */
    private boolean hasEnoughSpace() {
        boolean hasEnoughSpaceFlag = false;
        
        File pathFile = MyManager.getDirData().getDir("update_apk/");
        try {
            long availableSpare = this.checkLastSpacePrivate(pathFile);
            // The threshold is 5 * 1024 * 1024 = 5242880 bytes. Exactly that amount still returns
            // false, and any exception from the space check also gives false.
            if (availableSpare > 5 * 1024 * 1024) {
                hasEnoughSpaceFlag = true;
            }
        } catch (Exception e) {
            MyLog.e(e);
        }
        return hasEnoughSpaceFlag;
    }
    
    /**
     * 获取文件夹所对应的目录的剩余空间[单位为byte]
     * 
     * @param path
     *            文件夹路径
     * @return 剩余空间值[返回的单位为byte]
     * @throws Exception
     *             路径不是文件夹路径
     */
    private long checkLastSpacePrivate(File path) throws Exception {
        // Free space is the available blocks minus four, times the block size; for example, 1000
        // blocks of 4096 bytes give 996 * 4096 = 4079616 bytes.
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBloCks = stat.getAvailableBlocks() - 4;
        return availableBloCks * blockSize;
    }
}
