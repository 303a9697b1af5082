package com.tencent.threadpool;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class d {
    /**
     * Holds the count of running tasks by key, released at shutdown.
     */
    public static class a {
        public static final Map<String, Integer> RUNNING = new ConcurrentHashMap<>();

        public static void a() {
            RUNNING.clear();
        }
    }

    public static class c {
        public static void a(String tag, String msg) {
            Log.i(tag, msg);
        }
    }
}
