package com.zf.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory {
	/**
	 * A pool of up to threads threads that takes tasks in order and lets idle threads end after
	 * keepAliveSeconds.
	 */
	public static ThreadPoolExecutor createExecutor(int threads, int keepAliveSeconds) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
}
