/*
 * Static file helpers built on java.io.File. Most of them return a boolean or an empty default
 * instead of throwing, and log IOExceptions through MyLog. writeFile and getFileSizes pass
 * exceptions to the caller. copyFile closes both streams in finally through the null-tolerant
 * close, even when opening the second stream fails.
 */
package com.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作。
 */
public class IoUtil
{
    public static boolean isFileExist(String path)
    {
        return new File(path).exists();
    }

    /**
     * Creates the parent folders and an empty file; true when the file exists afterwards.
     */
    public static boolean createFile(String path)
    {
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; the final exists check decides the outcome.
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
        try
        {
            // createNewFile returns false for a file that already exists, which still counts as
            // success through the exists check.
            file.createNewFile();
        }
        catch (IOException e)
        {
            MyLog.e(e);
        }
        return file.exists();
    }

    /**
     * Deletes a file only; a folder is left alone.
     */
    public static boolean deleteFile(String path)
    {
        File file = new File(path);
        // isFile is checked first, so a folder or a missing path gives false without trying to
        // delete.
        return file.isFile() && file.delete();
    }

    /**
     * Renames from to to, replacing an existing to.
     */
    public static boolean renameFile(String from, String to)
    {
        return new File(from).renameTo(new File(to));
    }

    public static boolean copyFile(String src, String dst)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            // If dst cannot be opened, in is already open and is closed by finally.
            out = new FileOutputStream(dst);
            // Copies in 8 KB chunks; len limits the last, partial chunk, and read returns -1 at
            // the end.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            // finally closes the streams after this return; a failed close is only logged and the
            // result stays true.
            return true;
        }
        catch (IOException e)
        {
            MyLog.e(e);
            return false;
        }
        finally
        {
            close(in);
            close(out);
        }
    }

    /**
     * Names of the entries in dir; an empty array when dir does not exist.
     */
    public static String[] getAllFiles(String dir)
    {
        String[] names = new File(dir).list();
        // File.list gives null for a missing path or a path that is not a folder.
        return names == null ? new String[0] : names;
    }

    /**
     * Size in bytes, 0 for a missing or empty file.
     */
    public static long getFileSizes(File file) throws Exception
    {
        // File.length gives 0 for a file that does not exist.
        return file.length();
    }

    /**
     * Writes data to file, creating its parent folders.
     */
    public static void writeFile(byte[] data, File file) throws IOException
    {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
        // Any existing content of the file is overwritten.
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Tolerates null, for streams that were never opened.
     */
    private static void close(java.io.Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                MyLog.e(e);
            }
        }
    }
}
