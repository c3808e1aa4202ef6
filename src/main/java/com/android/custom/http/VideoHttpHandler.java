/*
 * Handler whose instances each take the next number from a shared counter and publish the newest
 * one in nextSequenceId; successful responses are ignored.
 */
package com.android.custom.http;

import android.os.Message;

import java.util.concurrent.atomic.AtomicLong;

public class VideoHttpHandler extends BaseHttpHandler {
	public static AtomicLong uniqueId = new AtomicLong(0);

	private static synchronized long nextId() {
		return uniqueId.incrementAndGet();
	}

	public static Long nextSequenceId = null;
	/**
	 * incrementAndGet starts from 0, so the first instance gets 1 and the second gets 2.
	 */
	public Long sequenceId = VideoHttpHandler.nextId();

	public VideoHttpHandler() {
		nextSequenceId = sequenceId;
	}

	@Override
	protected void onMessageHandle(Message msg) {
	}

}
