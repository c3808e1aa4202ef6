/*
 * Loads images by URL with a disk cache on external storage, keyed by the MD5 of the URL plus
 * ".png" under CorpUMSApp/image. The two load methods first read the cached file synchronously. On
 * a miss they return null, download on a new thread, write the result to the cache when storage is
 * mounted, and post the drawable through a Handler to the caller's callback. The static helpers
 * open connections, decode streams, save and read cache files, and pick bundled menu icons as
 * fallbacks. The context is a static field set by the constructor, so getDefaultDrawable needs an
 * instance built first.
 */
package com.android.app.manager.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.android.util.Md5Util;
import com.android.util.MyLog;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImageLoaderUpload {

    /**
     * Shared by every instance and read by the static getDefaultDrawable; each construction
     * overwrites it, so the context passed most recently wins.
     */
    private static Context context;

    public AsyncImageLoaderUpload(Context context) {
        this.context = context;
    }

    // 加载回调方法.
    public interface ILoadImageCallback {
        /**
         * Receives the downloaded drawable, or null when the download yields no image; it is not
         * called when loadDrawable serves the image from the cache.
         */
        public void onObtainDrawable(Drawable d);
    }

    // 加载回调方法.
    public interface ILoadLayoutCallback {
        /**
         * Same as ILoadImageCallback but also hands back the layout given to loadLayoutDrawable,
         * so one callback can serve several layouts.
         */
        public void onObtainDrawable(Drawable d, LinearLayout layout);
    }

    // 判断SDCARD是否存在.
    public static boolean hasSdcard() {
        // Only the fully mounted state counts; read-only media and every other state return false,
        // which skips the cache read.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the cached drawable at once on a hit, and then no callback fires. On a miss it
     * returns null and delivers the downloaded drawable to iLoadImageCallback later on the main
     * thread. For example, the first call for a URL returns null and fires the callback; a later
     * call finds the saved PNG and returns it directly.
     */
    public Drawable loadDrawable(final String imageUrl,
            final ILoadImageCallback iLoadImageCallback) {

        Md5Util md5 = new Md5Util();
        final String localURL = md5.md5CodeCommon(imageUrl);
        Drawable bitmap = null;

        if (hasSdcard()) {
            String dir = Environment.getExternalStorageDirectory()
                    + "/CorpUMSApp/image/";
            String name = localURL + ".png";
            bitmap = loadBitmap(dir, name);
        }

        // Bound to the application's main looper, so the callback runs on the UI thread whatever
        // thread calls loadDrawable.
        final Handler handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                iLoadImageCallback.onObtainDrawable((Drawable) message.obj);
            }
        };

        if (bitmap == null) {
            new Thread() {

                @Override
                public void run() {
                    try {
                        // Yields null on a failed connection; the null still goes through
                        // saveBitmap, which then returns 0, and is sent on to the callback.
                        Drawable drawable = GetDrawableByUrl(imageUrl);

                        if (isSdPresent()) {

                            Md5Util md5 = new Md5Util();
                            String localURL = md5.md5CodeCommon(imageUrl);

                            String dir = Environment
                                    .getExternalStorageDirectory()
                                    + "/CorpUMSApp/image/";
                            String name = localURL + ".png";
                            // Writes to the same path the cache check above reads, so the next
                            // call for this URL is a hit.
                            saveBitmap(drawable, dir, name);
                        }

                        // The what value 0 is ignored by handleMessage; the drawable travels in
                        // obj.
                        Message message = handler.obtainMessage(0, drawable);
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Works as loadDrawable but passes the caller's layout to the callback along with the
     * drawable.
     */
    public Drawable loadLayoutDrawable(final String imageUrl,
            final LinearLayout layout,
            final ILoadLayoutCallback iLoadLayoutCallback) {

        Md5Util md5 = new Md5Util();
        final String localURL = md5.md5CodeCommon(imageUrl);
        Drawable bitmap = null;

        if (hasSdcard()) {
            String dir = Environment.getExternalStorageDirectory()
                    + "/CorpUMSApp/image/";
            String name = localURL + ".png";
            bitmap = loadBitmap(dir, name);
        }

        // Created without a looper, so it binds to the looper of the thread calling
        // loadLayoutDrawable; that thread must have a looper, and the callback runs on it.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                iLoadLayoutCallback.onObtainDrawable((Drawable) message.obj,
                        layout);
            }
        };

        if (bitmap == null) {
            new Thread() {

                @Override
                public void run() {
                    try {
                        Drawable drawable = GetDrawableByUrl(imageUrl);

                        if (isSdPresent()) {

                            Md5Util md5 = new Md5Util();
                            String localURL = md5.md5CodeCommon(imageUrl);

                            String dir = Environment
                                    .getExternalStorageDirectory()
                                    + "/CorpUMSApp/image/";
                            String name = localURL + ".png";
                            saveBitmap(drawable, dir, name);
                        }

                        Message message = handler.obtainMessage(0, drawable);
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Decodes straight from the network stream without touching the cache; a malformed URL or an
     * IO error prints the trace and returns null.
     */
    public static Bitmap GetBitmapByUrl(String uri) {
        InputStream is = null;
        try {
            is = GetImageByUrl(uri);
            Bitmap d = BitmapFactory.decodeStream(is);

            // 连接失败时流为null，直接返回null
            if (is != null) {
                is.close();
            }
            return d;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stream is closed only on the success path; an IO error while reading or closing returns
     * null.
     */
    public static Drawable GetDrawableByUrl(String uri) {
        InputStream is = null;

        try {
            is = GetImageByUrl(uri);
            Drawable d = Drawable.createFromStream(is, "src");
            // 连接失败时流为null，返回null（回调仍会收到）
            if (is != null) {
                is.close();
            }
            return d;

        } catch (MalformedURLException e) {
            MyLog.d("WWW==加载图片失败111");
            e.printStackTrace();
        } catch (IOException e) {
            MyLog.d("WWW==加载图片失败222");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the one-argument form, a failed connection yields the bundled icon for menuName and
     * iconState instead of null; only a malformed URL or an IO error while reading or closing
     * gives null.
     */
    public static Drawable GetDrawableByUrl(String uri, String menuName,
            String iconState) {

        InputStream is = null;
        try {
            is = GetImageByUrl(uri);
            Drawable d = null;
            if (is != null) {
                d = Drawable.createFromStream(is, "src");
                is.close();
            } else {
                d = getDefaultDrawable(menuName, iconState);
            }

            return d;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 取得默认的图标
     * 
     * @param menuName
     *            菜单名称
     * @param iconState
     *            状态值
     * @return 图标
     */
    public static Drawable getDefaultDrawable(String menuName, String iconState) {
        // Matches five menu names against two states, ten pairs in all; any other pair, including
        // nulls, falls through to the same icon as btnMe active. It relies on the static context
        // having been set by the constructor.
        if ("btnMessage".equals(menuName) && "iconNormal".equals(iconState)) {
            return context.getResources().getDrawable(
                    R.drawable.menu_chat_unsel);
        } else if ("btnMessage".equals(menuName)
                && "iconActive".equals(iconState)) {
            return context.getResources().getDrawable(R.drawable.menu_chat_sel);
        } else if ("btnAlert".equals(menuName) && "iconNormal".equals(iconState)) {
            return context.getResources().getDrawable(R.drawable.tab_ico_remind);
        } else if ("btnAlert".equals(menuName) && "iconActive".equals(iconState)) {
            return context.getResources().getDrawable(
                    R.drawable.tab_ico_remind_select);
        } else if ("btnWorkbench".equals(menuName)
                && "iconNormal".equals(iconState)) {
            return context.getResources().getDrawable(
                    R.drawable.menu_workbench_unsel);
        } else if ("btnWorkbench".equals(menuName)
                && "iconActive".equals(iconState)) {
            return context.getResources().getDrawable(
                    R.drawable.menu_workbench_sel);
        } else if ("btnContact".equals(menuName)
                && "iconNormal".equals(iconState)) {
            return context.getResources().getDrawable(
                    R.drawable.menu_contact_unsel);
        } else if ("btnContact".equals(menuName)
                && "iconActive".equals(iconState)) {
            return context.getResources().getDrawable(
                    R.drawable.menu_contact_sel);
        } else if ("btnMe".equals(menuName) && "iconNormal".equals(iconState)) {
            return context.getResources().getDrawable(R.drawable.menu_my_unsel);
        } else if ("btnMe".equals(menuName) && "iconActive".equals(iconState)) {
            return context.getResources().getDrawable(R.drawable.menu_my_sel);
        } else {
            return context.getResources().getDrawable(R.drawable.menu_my_sel);
        }
    }

    /**
     * Throws only for a malformed URL; an IOException while connecting or opening the stream is
     * printed and null is returned, which callers check for.
     */
    public static InputStream GetImageByUrl(String uri)
            throws MalformedURLException {

        InputStream inputStream = null;
        URLConnection conn = null;

        // Built outside the try so that MalformedURLException reaches the caller instead of being
        // caught here.
        URL url = new URL(uri);

        try {

            conn = url.openConnection();
            conn.connect();

            inputStream = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Returns 1 once the PNG write to dir + name has run and 0 on failure, such as a null drawable
     * or one that is not a BitmapDrawable, where the cast or getBitmap throws and the outer catch
     * handles it.
     */
    public static int saveBitmap(Drawable d, String dir, String name) {

        try {
            BitmapDrawable bd = (BitmapDrawable) d;
            Bitmap bm = bd.getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.toByteArray();

            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                try {
                    // Creates any missing parent folders; a failure here is not reported, and
                    // shows up when the output stream is opened, which then returns 0.
                    dirFile.mkdirs();
                } catch (Exception e) {
                }
            }
            File file = new File(dir + name);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                FileOutputStream out = new FileOutputStream(dir + name);
                // PNG is lossless, so the quality value 100 does not change the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null when the file is absent, cannot be decoded or reading it throws.
     */
    public static Drawable loadBitmap(String dir, String name) {
        Drawable d = null;
        Bitmap bm = null;

        try {
            // The path is plain concatenation, so dir must end with a separator; the callers here
            // pass a dir ending in '/'.
            File file = new File(dir + name);
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                bm = BitmapFactory.decodeStream(in);
                BitmapDrawable bd = new BitmapDrawable(bm);
                // 解码失败（如文件未写完）不算命中，重新下载
                if (bm != null) {
                    d = bd;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * 判断sd卡是否存在
     * 
     * @return
     */
    public static boolean isSdPresent() {
        // Same test as hasSdcard; the download threads use this one, while the cache reads use
        // hasSdcard.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

}
