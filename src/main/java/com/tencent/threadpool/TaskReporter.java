package com.tencent.threadpool;

/**
 * Keeps the count of running tasks by key and logs failures and waits.
 */
public class TaskReporter {
    private static final String TAG = "ThreadPool.TaskReporter";

    public static void report(String key, int hashCode, TaskState state, long time, long threadTime, String poolName, boolean isLogging) {
        if (state == TaskState.RUNNING) {
            count(key, 1);
        } else if (state == TaskState.COMPLETE) {
            count(key, -1);
        }
    }

    public static void report(String key, int hashCode, TaskState state, long delay, String poolName) {
        d.c.a(TAG, key + " waits " + delay + "ns in " + poolName + " [" + state + "]");
    }

    public static void report(String key, int hashCode, Throwable throwable) {
        count(key, -1);
        d.c.a(TAG, key + " failed: " + throwable);
    }

    private static void count(String key, int delta) {
        d.a.RUNNING.merge(key, delta, (old, add) -> old + add == 0 ? null : old + add);
    }
}
