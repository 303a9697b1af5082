/*
 * Turns task state reports into running counts. RUNNING adds one for the key, while COMPLETE or a
 * thrown failure takes one away. A key's entry is dropped once its count is back to zero.
 */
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
        PoolSupport.Logger.info(TAG, key + " waits " + delay + "ns in " + poolName + " [" + state + "]");
    }

    public static void report(String key, int hashCode, Throwable throwable) {
        count(key, -1);
        PoolSupport.Logger.info(TAG, key + " failed: " + throwable);
    }

    private static void count(String key, int delta) {
        // merge stores the delta as given on a missing key. On a present key, 1 plus -1 gives 0,
        // and returning null removes the entry, so the map keeps only nonzero counts.
        PoolSupport.RunningTasks.RUNNING.merge(key, delta, (old, add) -> old + add == 0 ? null : old + add);
    }
}
