package com.android.app.manager.crash;

import com.android.util.MyLog;

/**
 * 异常处理默认实现类.
 */
public class DefaultCrashProcess implements CrashProcess {

	/**
	 * Prints the crash text to standard output and logs it through MyLog with an "Exception="
	 * prefix.
	 */
	@Override
	public void process(String exceptionInfo) {
		System.out.println(exceptionInfo);
		MyLog.e("Exception=" + exceptionInfo);
		
	}

}
