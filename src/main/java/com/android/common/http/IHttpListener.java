package com.android.common.http;

/**
 * Told when a task starts its request and each time it posts a result.
 */
public interface IHttpListener
{
    void onHttpRequest();

    void onHttpResponse(BaseUserTask task);
}
