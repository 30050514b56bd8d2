/*
 * Stand-in for ThreadUtil of the outside common library com.felink.sdk.common, which no registry
 * serves: written from the SDK's calls, with only the member it uses.
 */
package com.felink.sdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

	/** One worker for the process, so tasks run one at a time in the order they were submitted. */
	private static final ExecutorService SINGLE_THREAD_POOL = Executors.newSingleThreadExecutor();

	public static void executeOnSingleThreadPool(Runnable task) {
		SINGLE_THREAD_POOL.execute(task);
	}
}
