/*
 * Holds one process-wide executor, created when the class loads. It runs submitted tasks one at a
 * time, in submission order, on a single thread named general-single-thread-executor.
 */
package com.drabevan.app.scheduling;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SingleThreadExecutor {
    public static ExecutorService instance;

    static {
        instance = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "general-single-thread-executor");
            }
        });
    }
}
