package com.brivovia.gamecenter.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background thread pool. Some tasks run for a long time (download workers, network
 * retries), so the pool grows as needed instead of queueing tasks behind them; idle threads end
 * after a minute.
 */
public class TaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void executeTask(Runnable task) {
        EXECUTOR.execute(task);
    }
}
