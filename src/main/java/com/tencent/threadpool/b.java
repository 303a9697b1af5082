/*
 * Every execute wraps a plain Runnable as a ScheduledTask due now and attaches it to this
 * executor. Over a DelayQueue the executor skips its parent's queuing, adds the task itself and
 * starts all core threads, so the queue's delay decides when a thread takes the task. Over any
 * other queue the task takes the normal execute path. Threads are named after the pool with a
 * running count.
 */
package com.tencent.threadpool;

import com.tencent.luggage.wxa.gk.TaskPool;
import com.tencent.threadpool.runnable.ScheduledTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named executor whose every task is a ScheduledTask attached to it. Over a DelayQueue it holds
 * each task until its trigger time, served by its started core threads.
 */
public class b extends ThreadPoolExecutor implements TaskPool {
    private final String name;
    private final AtomicInteger threadCount = new AtomicInteger();

    public b(String name, int coreSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue, e handler) {
        this(name, coreSize, maximumPoolSize, 30L, TimeUnit.SECONDS, workQueue, handler);
    }

    public b(String name, int coreSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
             BlockingQueue<Runnable> workQueue, e handler) {
        super(coreSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        this.name = name;
        // The counter is per executor, so the first thread of the pool named general is general#1.
        setThreadFactory(r -> new Thread(r, name + "#" + threadCount.incrementAndGet()));
    }

    @Override
    public void execute(Runnable command) {
        ScheduledTask<?> task = command instanceof ScheduledTask
                ? (ScheduledTask<?>) command : new ScheduledTask<>(command, System.nanoTime(), true);
        task.onAttachToPool(this);
        if (getQueue() instanceof DelayQueue) {
            requeue(task);
        } else {
            super.execute(task);
        }
    }

    @Override
    public boolean isStopped() {
        return isShutdown();
    }

    @Override
    public void requeue(ScheduledTask<?> task) {
        if (isShutdown()) {
            // Once shut down, the task goes to the rejection handler. The default b.a throws
            // RejectedExecutionException.
            getRejectedExecutionHandler().rejectedExecution(task, this);
        } else {
            getQueue().add(task);
            // Adding to the queue directly bypasses the thread start that execute would do.
            // Without this call, a pool with no started threads would never take the task.
            prestartAllCoreThreads();
        }
    }

    @Override
    public String getPoolName() {
        return name;
    }

    /**
     * The default handler: refuses the task with a RejectedExecutionException.
     */
    public static class a extends ThreadPoolExecutor.AbortPolicy implements e {
    }
}
