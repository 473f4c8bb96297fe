/*
 * Runs tasks on one shared cached thread pool, which starts new threads as needed and reuses idle
 * ones.
 */
package cn.allezo.camera.youku.player.up;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for the upload screen's background work.
 */
public class ThreadPool {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
