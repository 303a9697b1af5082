/*
 * Holds the running-count map shared by TaskReporter and TaskDump, and a logger that writes at
 * info level through android.util.Log.
 */
package com.tencent.threadpool;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PoolSupport {
    /**
     * Holds the count of running tasks by key, released at shutdown.
     */
    public static class RunningTasks {
        public static final Map<String, Integer> RUNNING = new ConcurrentHashMap<>();

        public static void release() {
            RUNNING.clear();
        }
    }

    public static class Logger {
        public static void info(String tag, String msg) {
            Log.i(tag, msg);
        }
    }
}
