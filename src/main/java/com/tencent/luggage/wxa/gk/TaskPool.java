/*
 * The side of a pool that an attached ScheduledTask sees: it can ask whether the pool stopped,
 * take itself out, put itself back or get the pool's name.
 */
package com.tencent.luggage.wxa.gk;

import com.tencent.threadpool.runnable.ScheduledTask;

/**
 * The pool a task is attached to.
 */
public interface TaskPool {
    boolean isStopped();

    boolean remove(Runnable task);

    /**
     * Puts the task back, to run at its trigger time.
     */
    void requeue(ScheduledTask<?> task);

    String getPoolName();
}
