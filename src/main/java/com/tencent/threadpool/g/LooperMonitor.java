/*
 * Carries three flags for a task that leaves a Looper prepared on a pool thread: whether to watch
 * at all, whether to clear the Looper and whether to fail the task. report logs the task key and
 * the thread name.
 */
package com.tencent.threadpool.g;

import com.tencent.threadpool.PoolSupport;

/**
 * Says what to do with a task that leaves a prepared Looper on a worker thread.
 */
public class LooperMonitor {
    private final boolean enabled;
    private final boolean clearLooper;
    private final boolean throwing;

    public LooperMonitor(boolean enabled, boolean clearLooper, boolean throwing) {
        this.enabled = enabled;
        this.clearLooper = clearLooper;
        this.throwing = throwing;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void report(Thread thread, String key) {
        PoolSupport.Logger.info("ThreadPool.LooperMonitor", key + " prepared a looper on " + thread.getName());
    }

    public boolean shouldClearLooper() {
        return clearLooper;
    }

    public boolean shouldThrow() {
        return throwing;
    }
}
