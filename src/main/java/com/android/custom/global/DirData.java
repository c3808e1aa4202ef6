package com.android.custom.global;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 工作目录：存储卡已挂载时为存储卡上以包名命名的目录，否则为应用内部的files目录。
 * 存储卡挂载或移除时由MyServiceManager调用initWorkDir重新选择。
 */
public class DirData
{
    private File workDir;

    public DirData(Context context)
    {
        initWorkDir(context);
    }

    public void initWorkDir(Context context)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            workDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        }
        else
        {
            workDir = context.getFilesDir();
        }
    }

    /**
     * The folder subDir under the work folder, created when missing.
     */
    public File getDir(String subDir)
    {
        File dir = new File(workDir, subDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }
}
