package com.drabevan.app.scheduling;

import android.support.annotation.NonNull;

import com.drabevan.app.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a client's packet callbacks one at a time, in the order they were submitted, on one named
 * thread. Nothing shuts it down, so the thread ends after a second without work and a new one is
 * made for the next callback.
 */
public class ProcessPacketExecutor {
    protected final java.util.concurrent.ThreadPoolExecutor mExecutor;

    public ProcessPacketExecutor() {
        // One thread and an unbounded queue: callbacks are never rejected and keep their order.
        mExecutor = new java.util.concurrent.ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "process-packet-executor");
            }
        });
        // Without this, the one-second keep-alive would not apply to the one core thread.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * An exception is logged and the next callback still runs, as in DispatchQueue; an Error (a
     * failed Assert) is not caught.
     */
    public void submit(final Runnable runnable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                }
                catch (Exception e) {
                    Utils.logException("processing packet exception:", e);
                }
            }
        });
    }
}
