/*
 * Groups submission by where work runs: execute goes to the general pool, compute to the hot pool,
 * io and persist to the cold pool, and ui to the main thread. The Delay forms wait the given
 * milliseconds first. A tag makes the tasks of that tag run one at a time, in order, even across
 * pools.
 */
package com.tencent.threadpool;

import com.tencent.threadpool.runnable.FutureEx;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * What a caller reaches through ThreadPool.INSTANCE.
 */
public interface ThreadPoolApi {
    FutureEx<?> execute(Runnable runnable);

    FutureEx<?> execute(Runnable runnable, String tag);

    <T> FutureEx<T> execute(Callable<T> callable);

    <T> FutureEx<T> execute(Callable<T> callable, String tag);

    /**
     * Queues the task ahead of the other waiting tasks of its tag, but never ahead of the one
     * already running.
     */
    FutureEx<?> executeAtFront(Runnable runnable, String tag);

    <T> FutureEx<T> executeAtFront(Callable<T> callable, String tag);

    FutureEx<?> executeDelay(Runnable runnable, long delayMillis);

    FutureEx<?> executeDelay(Runnable runnable, long delayMillis, String tag);

    <T> FutureEx<T> executeDelay(Callable<T> callable, long delayMillis);

    <T> FutureEx<T> executeDelay(Callable<T> callable, long delayMillis, String tag);

    FutureEx<?> compute(Runnable runnable);

    FutureEx<?> compute(Runnable runnable, String tag);

    <T> FutureEx<T> compute(Callable<T> callable);

    <T> FutureEx<T> compute(Callable<T> callable, String tag);

    FutureEx<?> computeDelay(Runnable runnable, long delayMillis);

    FutureEx<?> computeDelay(Runnable runnable, long delayMillis, String tag);

    <T> FutureEx<T> computeDelay(Callable<T> callable, long delayMillis);

    <T> FutureEx<T> computeDelay(Callable<T> callable, long delayMillis, String tag);

    FutureEx<?> ui(Runnable runnable);

    <T> FutureEx<T> ui(Callable<T> callable);

    FutureEx<?> uiDelay(Runnable runnable, long delayMillis);

    <T> FutureEx<T> uiDelay(Callable<T> callable, long delayMillis);

    FutureEx<?> uiAtFront(Runnable runnable);

    /**
     * Fixed delay: each run is spaced from the end of the one before. Cancelling the future stops
     * the repeats.
     */
    FutureEx<?> cycle(Runnable runnable, long initDelay, long cycleInterval);

    <T> FutureEx<T> cycle(Callable<T> callable, long initDelay, long cycleInterval);

    /**
     * Fixed rate: runs are spaced from the first start, however long each run takes.
     */
    FutureEx<?> cycleRate(Runnable runnable, long initDelay, long cycleInterval);

    <T> FutureEx<T> cycleRate(Callable<T> callable, long initDelay, long cycleInterval);

    FutureEx<?> io(Runnable runnable);

    FutureEx<?> io(Runnable runnable, String tag);

    <T> FutureEx<T> io(Callable<T> callable);

    <T> FutureEx<T> io(Callable<T> callable, String tag);

    FutureEx<?> ioDelay(Runnable runnable, long delayMillis);

    FutureEx<?> ioDelay(Runnable runnable, long delayMillis, String tag);

    <T> FutureEx<T> ioDelay(Callable<T> callable, long delayMillis);

    <T> FutureEx<T> ioDelay(Callable<T> callable, long delayMillis, String tag);

    /**
     * Makes a separate executor whose threads are named name#1, name#2 and so on.
     */
    b forkExecutorService(String name, int coreSize, int maximumPoolSize);

    b forkExecutorService(String name, int coreSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue);

    b forkExecutorService(String name, int coreSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue, e handler);

    b forkSingleExecutorService(String name);

    /**
     * Drops the waiting tasks of a tag, and returns false when the tag has no serial.
     */
    boolean removeBy(String key);

    boolean isShutdown();

    /**
     * True only on the first call. Afterwards isShutdown stays true and a new ui task comes back
     * already cancelled.
     */
    boolean shutdownNow();

    FutureEx<?> persist(Runnable runnable);

    <T> FutureEx<T> persist(Callable<T> callable);

    FutureEx<?> persistDelay(Runnable runnable, long delayMillis);

    <T> FutureEx<T> persistDelay(Callable<T> callable, long delayMillis);

    a getConfig();
}
