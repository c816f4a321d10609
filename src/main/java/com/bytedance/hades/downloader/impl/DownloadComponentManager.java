/*
 * Lazily builds one process-wide cached thread pool and returns that same instance on every later
 * call.
 */
package com.bytedance.hades.downloader.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadComponentManager {
    /**
     * Null until the first getIOThreadExecutor call; because the getter is synchronized, only one
     * pool is ever created.
     */
    private static ExecutorService sIOThreadExecutor = null;

    /**
     * Threads for blocking reads, made on demand and dropped after a minute idle.
     */
    public static synchronized ExecutorService getIOThreadExecutor() {
        if (sIOThreadExecutor == null) {
            // Numbers threads Hades-IO-1, Hades-IO-2 and so on over the pool's whole life.
            final AtomicInteger count = new AtomicInteger();
            sIOThreadExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "Hades-IO-" + count.incrementAndGet());
                    // Daemon threads do not keep the JVM alive on their own.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return sIOThreadExecutor;
    }
}
