/*
 * Caches corporation info, a JSON object kept in the app-private file corp.txt, behind a lazily
 * created singleton. The constructor parses the file. resetCorpInfo overwrites the file and
 * empties the cache, so the next read parses it again. A missing or unparsable file yields an
 * empty map.
 */
package com.android.app.manager;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.custom.MainApp;
import com.android.util.IoUtil;
import com.android.util.ObjectFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class CorpManager {
    private static CorpManager instance = null;

    private Map<String, Object> corpData = ObjectFactory.newHashMap();

    private CorpManager() {
        corpData = initCorpInfo();
    }

    public static CorpManager getInstance() {
        // The instance is created on first use, and again after resetCorpInfo clears it.
        if (instance == null) {
            instance = new CorpManager();
        }
        return instance;
    }

    //重新设置企业信息
    public boolean resetCorpInfo(Context activity, String content) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the whole file, so content must be the complete JSON object.
            fos = activity.openFileOutput("corp.txt", Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            // Dropping the instance and clearing the old map means both a new getInstance call and
            // a caller still holding the old instance reload from the new file, the latter through
            // the empty check in getCorpInfo.
            instance = null;
            corpData.clear();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @SuppressLint("SdCardPath")
    private Map<String, Object> initCorpInfo() {
        FileInputStream inStream = null;

        try {
            String path = MainApp.getApp().getFileStreamPath("corp.txt").getPath();
            if (!IoUtil.isFileExist(path)) {
                return ObjectFactory.newHashMap();
            }
            inStream = new FileInputStream(path);

            // The number of available bytes serves as the file length, and a single read fills the
            // buffer before fastjson parses it.
            int length = inStream.available();
            byte[] buffer = new byte[length];
            inStream.read(buffer);
            inStream.close();
            return JSON.parseObject(buffer, Map.class);

        } catch (Exception e) {
            return ObjectFactory.newHashMap();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Map<String, Object> getCorpInfo() {
        // An empty map triggers a reload, so with a missing or empty file the disk is checked
        // again on every call.
        if (corpData.isEmpty()) {
            corpData = initCorpInfo();
        }
        return corpData;
    }
}
