package com.android.custom.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.util.Locale;

/**
 * 下载文件的位置与打开。
 */
public class FileUtil
{
    /** 存储卡根目录，不以"/"结尾 */
    public static final String CURRENT_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Opens the file in an app that views its type (from the extension); a toast when none can.
     */
    public static void openFile(Context context, File file)
    {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType == null ? "*/*" : mimeType);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            UIUtils.showToast(context, R.string.no_valid_app);
        }
    }
}
