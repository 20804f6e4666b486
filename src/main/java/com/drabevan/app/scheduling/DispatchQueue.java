/*
 * Runs actions one at a time under a fair lock, fed by two single-thread executors: a regular
 * queue and a priority queue. An animator action posts the animator to the main thread and blocks
 * its worker on a semaphore until the animator reports its end. Because of this wait, the next
 * action starts only after the animation has finished. close() interrupts both workers.
 */
package com.drabevan.app.scheduling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.drabevan.app.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

public class DispatchQueue {
    /**
     * Fair, so callers blocked here get the lock in arrival order. Both executors and direct
     * runAction calls pass through it, so no two actions ever overlap.
     */
    protected final ReentrantLock mEnterLock = new ReentrantLock(true);
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts with zero permits. Each permit comes from one animation end and is taken by the
     * worker waiting for it.
     */
    protected final Semaphore mAnimationSemaphore = new Semaphore(0);

    protected final ExecutorService mExecutor;
    protected final ExecutorService mPriorityExecutor;

    /**
     * Names threads after threadName and adds "-priority" for the priority worker, e.g. "game"
     * gives "game" and "game-priority".
     */
    public DispatchQueue(final String threadName) {
        ThreadFactory normalThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, threadName);
            }
        };

        ThreadFactory priorityThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, threadName + "-priority");
            }
        };

        mExecutor = Executors.newSingleThreadExecutor(normalThreadFactory);
        mPriorityExecutor = Executors.newSingleThreadExecutor(priorityThreadFactory);
    }

    public void runAction(final Animator animator) {
        runAction(animator, true);
    }

    /**
     * When isAnimated is false or Utils.ANIMATION_OFF is set, the animator is ended at once
     * instead of played, so the action still completes. This runs on the calling thread and
     * returns only after the animation ends.
     */
    public void runAction(final Animator animator, final boolean isAnimated) {
        DispatchQueueTask runnable = new DispatchQueueTask() {
            @Override
            public void run() {
                try {
                    animator.addListener(new AnimatorListenerAdapter() {
                        // The listener stays on the animator, so it releases only for the run
                        // it was added for, not again when the same animator is run once more.
                        boolean mReleased = false;

                        @Override
                        public void onAnimationEnd(Animator anim) {
                            if (!mReleased) {
                                mReleased = true;
                                mAnimationSemaphore.release();
                            }
                        }
                    });

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAnimated && !Utils.ANIMATION_OFF) {
                                animator.start();
                            }
                            else {
                                // end() sets the final values and calls onAnimationEnd on the
                                // listeners, which releases the semaphore just as a finished
                                // start() would.
                                animator.end();
                            }
                        }
                    });

                    try {
                        // The worker holds mEnterLock while waiting here, so queued actions wait
                        // for the animation too. An interrupt from close() ends the wait early.
                        mAnimationSemaphore.acquire();
                    }
                    catch (InterruptedException e) {
                        Utils.logException("waiting on animation semaphore interrupted:", e);
                    }
                }
                catch (Exception e) {
                    Utils.logException("running animation exception:", e);
                }
            }
        };

        runAction(runnable);
    }

    /**
     * Exceptions are logged here rather than being held unseen in the Future that submit()
     * returns. The finally block releases the lock in every case.
     */
    private void runAction(DispatchQueueTask runnable) {
        mEnterLock.lock();
        try {
            runnable.run();
        }
        catch (Exception e) {
            Utils.logException("running action exception:", e);
        }
        finally {
            mEnterLock.unlock();
        }
    }

    /*
     * Posts an action on the separate priority executor, so it does not wait behind the regular queue's backlog.
     */
    public void postActionWithPriority(final DispatchQueueTask runnable) {
        // The priority worker is a separate thread but still takes mEnterLock, so its action waits
        // for the one running now, though not for the regular queue's pending ones.
        mPriorityExecutor.submit(new DispatchQueueTask() {
            @Override
            public void run() {
                runAction(runnable);
            }
        });
    }

    public void postAction(final Animator animator) {
        postAction(animator, true);
    }

    public void postAction(final Animator animator, final boolean isAnimated) {
        mExecutor.submit(new DispatchQueueTask() {
            @Override
            public void run() {
                runAction(animator, isAnimated);
            }
        });
    }

    public void postAction(final DispatchQueueTask runnable) {
        mExecutor.submit(new DispatchQueueTask() {
            @Override
            public void run() {
                runAction(runnable);
            }
        });
    }

    /**
     * shutdownNow drops tasks not yet started and interrupts running ones, including a worker
     * blocked on the animation semaphore.
     */
    public void close() {
        mExecutor.shutdownNow();
        mPriorityExecutor.shutdownNow();
    }
}
