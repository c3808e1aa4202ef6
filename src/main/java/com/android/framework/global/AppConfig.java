package com.android.framework.global;

import com.android.app.manager.crash.CrashProcess;
import com.android.app.manager.crash.DefaultCrashProcess;
import com.android.util.MyLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <B>description : 应用配置基类</B>
 * <li>init() runs the four hooks in this order: log level, crash flag, tables, http headers.</li>
 * <li>The tables are registered before any DAO opens the database; the headers are built last
 * because they read the preference service and Protocol, which need MainApp.getApp().</li>
 */
public abstract class AppConfig
{
    public void init()
    {
        MyLog.MyLogManager.setLevel(initLogLevel());
        if (initCrashReportFlag())
        {
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable ex)
                {
                    // The trace text goes to the crash process, then the platform handler ends the process.
                    StringWriter trace = new StringWriter();
                    ex.printStackTrace(new PrintWriter(trace));
                    CrashProcess crashProcess = new DefaultCrashProcess();
                    crashProcess.process(trace.toString());
                    if (defaultHandler != null)
                    {
                        defaultHandler.uncaughtException(thread, ex);
                    }
                }
            });
        }
        initTables();
        initHttpConfig();
    }

    /** 注册数据库表（DatabaseConfig.initTable） */
    protected abstract void initTables();

    /** true installs the handler that reports uncaught exceptions */
    protected abstract boolean initCrashReportFlag();

    /** 设置Http公共请求头（HttpConfig.resetHeaderMap） */
    protected abstract void initHttpConfig();

    protected abstract MyLog.MyLogManager.Level initLogLevel();
}
