package com.tencent.luggage.wxa.gg;

import com.tencent.luggage.wxa.gk.TaskPool;
import com.tencent.threadpool.runnable.ScheduledTask;

/**
 * The main-thread pool of the UI path, posting to g's Handler; held here and stopped at shutdown.
 */
public class d implements TaskPool {
    private static d instance;
    private volatile boolean stopped;

    public static synchronized d b() {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    public static synchronized void a() {
        if (instance != null) {
            instance.stopped = true;
            instance = null;
        }
    }

    public void post(ScheduledTask<?> task, boolean front) {
        task.onAttachToPool(this);
        if (front) {
            g.b().postAtFrontOfQueue(task);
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
        g.b().removeCallbacks(task);
        return true;
    }

    @Override
    public void requeue(ScheduledTask<?> task) {
        g.b().postDelayed(task, task.getDelayedTime());
    }

    @Override
    public String getPoolName() {
        return "ui";
    }
}
