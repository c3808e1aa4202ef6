/*
 * Single-method callback; implementers decide what to do with the passed text.
 */
package com.android.app.manager.crash;

/**
 * 异常处理接口: receives the text of an uncaught exception.
 */
public interface CrashProcess {

	void process(String exceptionInfo);
}
