/*
 * Runnable base that records the creating thread's stack trace on construction.
 */
package com.drabevan.app.scheduling;

public abstract class DispatchQueueTask implements Runnable {
    final StackTraceElement[] mStackTrace;

    public DispatchQueueTask() {
        mStackTrace = Thread.currentThread().getStackTrace();
    }
}
