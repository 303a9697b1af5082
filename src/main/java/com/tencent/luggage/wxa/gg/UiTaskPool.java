/*
 * Posts ScheduledTasks to the main thread through MainHandler, either at the front of the queue or
 * after their delay, and is the pool those tasks are attached to. One instance is built lazily.
 * release marks it stopped and drops it, so the next get builds a new, unstopped instance.
 */
package com.tencent.luggage.wxa.gg;

import com.tencent.luggage.wxa.gk.TaskPool;
import com.tencent.threadpool.runnable.ScheduledTask;

/**
 * The main-thread pool of the UI path, posting to MainHandler; held here and stopped at shutdown.
 */
public class UiTaskPool implements TaskPool {
    private static UiTaskPool instance;
    private volatile boolean stopped;

    public static synchronized UiTaskPool get() {
        if (instance == null) {
            instance = new UiTaskPool();
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.stopped = true;
            instance = null;
        }
    }

    public void post(ScheduledTask<?> task, boolean front) {
        // Attach before posting so the task already has its pool when it runs or is put back.
        task.onAttachToPool(this);
        if (front) {
            MainHandler.get().postAtFrontOfQueue(task);
        } else {
            requeue(task);
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean remove(Runnable task) {
        MainHandler.get().removeCallbacks(task);
        return true;
    }

    @Override
    public void requeue(ScheduledTask<?> task) {
        // postDelayed reads the delay in milliseconds, so getDelayedTime is taken in that unit
        // here.
        MainHandler.get().postDelayed(task, task.getDelayedTime());
    }

    @Override
    public String getPoolName() {
        return "ui";
    }
}
