/*
 * Turns a caller's Runnable or Callable into a TaskEntity. The trigger time is now plus the delay,
 * and the period is signed for cycles. One-shot entities get period 0 and may carry a serial tag,
 * while cyclic ones are always built with a null tag.
 */
package com.tencent.luggage.wxa.ge;

import com.tencent.threadpool.runnable.TaskEntity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Builds the entities that ThreadPool queues. Trigger times are in System.nanoTime() units; a
 * cycle's period is positive at fixed rate and negative at fixed delay.
 */
public class EntityFactory {
    public static TaskEntity<?> create(Runnable task, long delayMillis, String tag) {
        return new TaskEntity<>(task, triggerTime(delayMillis), 0, tag);
    }

    public static <T> TaskEntity<T> create(Callable<T> task, long delayMillis, String tag) {
        return new TaskEntity<>(task, triggerTime(delayMillis), 0, tag);
    }

    public static TaskEntity<?> create(Runnable task, long initDelay, long cycleInterval, boolean fixRate) {
        return new TaskEntity<>(task, triggerTime(initDelay), period(cycleInterval, fixRate), null);
    }

    public static <T> TaskEntity<T> create(Callable<T> task, long initDelay, long cycleInterval, boolean fixRate) {
        return new TaskEntity<>(task, triggerTime(initDelay), period(cycleInterval, fixRate), null);
    }

    private static long triggerTime(long delayMillis) {
        // Example: a 200 ms delay gives nanoTime() + 200,000,000. The value is absolute, so it
        // only compares with other nanoTime readings.
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
    }

    private static long period(long cycleInterval, boolean fixRate) {
        long period = TimeUnit.MILLISECONDS.toNanos(cycleInterval);
        // Example: cycleInterval 100 with fixRate false gives -100,000,000, so the sign alone
        // marks fixed delay.
        return fixRate ? period : -period;
    }
}
