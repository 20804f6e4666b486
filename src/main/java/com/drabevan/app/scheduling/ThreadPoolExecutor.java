/*
 * Holds one process-wide cached pool, created when the class loads. It reuses idle threads and
 * starts new ones as needed, and every thread is named general-thread-pool-executor.
 */
package com.drabevan.app.scheduling;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPoolExecutor {
    public static ExecutorService instance;

    static {
        instance = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "general-thread-pool-executor");
            }
        });
    }
}
