/*
 * Logs under one tag. Each call checks its level against one global minimum held in MyLogManager
 * and drops messages below it.
 */
package com.android.util;

import android.util.Log;

/**
 * 日志输出。级别由MyLogManager控制（AppConfig.initLogLevel的返回值），低于该级别的日志不输出。
 */
public class MyLog
{
    private static final String TAG = "MyLog";

    public static void d(String msg)
    {
        if (MyLogManager.isLoggable(MyLogManager.Level.DEBUG))
        {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg)
    {
        if (MyLogManager.isLoggable(MyLogManager.Level.INFO))
        {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg)
    {
        if (MyLogManager.isLoggable(MyLogManager.Level.ERROR))
        {
            Log.e(TAG, msg);
        }
    }

    public static void e(Throwable e)
    {
        if (MyLogManager.isLoggable(MyLogManager.Level.ERROR))
        {
            // The message is the throwable's text, and the stack trace is attached.
            Log.e(TAG, String.valueOf(e), e);
        }
    }

    /**
     * True when debug output is on.
     */
    public static boolean isDebug()
    {
        return MyLogManager.isLoggable(MyLogManager.Level.DEBUG);
    }

    public static class MyLogManager
    {
        public enum Level
        {
            VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
        }

        /**
         * With the default DEBUG, only VERBOSE output is dropped.
         */
        private static Level level = Level.DEBUG;

        public static void setLevel(Level newLevel)
        {
            level = newLevel;
        }

        public static Level getLevel()
        {
            return level;
        }

        static boolean isLoggable(Level msgLevel)
        {
            // Compares declaration order. With WARN, INFO (2) is dropped and ERROR (4) is printed.
            // NONE silences everything because no message level comes after it.
            return msgLevel.ordinal() >= level.ordinal();
        }
    }
}
