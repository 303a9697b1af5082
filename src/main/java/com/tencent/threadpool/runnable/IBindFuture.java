/*
 * The future arrives before the task is attached to any pool.
 */
package com.tencent.threadpool.runnable;

/**
 * Implemented by a caller's task that wants its own future before it is queued.
 */
public interface IBindFuture {
    void onBindFuture(FutureEx<?> future);
}
