package com.android.common.http;

/**
 * <B>description : 异步任务基类</B>
 * <li>The steps every http task implements: the cache check before it is submitted, the three
 * ways its data ends (returned, cached and returned, cache updated), error handling and the
 * messages it posts to its handler.</li>
 */
public abstract class BaseUserTask
{
    /** Posts what/obj to the task's handler. */
    public abstract void notifyUIObject(int what, Object obj);

    /** As notifyUIObject, after a short delay. */
    public abstract void notifyUIObjectDelay(int what, Object obj);

    protected abstract void onReturnData(Object returnData);

    protected abstract void onSaveCacheAndReturnData(Object returnData);

    protected abstract void onUpdateCache(Object returnData);

    /** @return true when cached data was delivered, so no request is needed */
    protected abstract boolean onPreExecuteCheckCache();

    protected abstract void exceptionHandle(String what, Exception e);

    public abstract void execute();
}
