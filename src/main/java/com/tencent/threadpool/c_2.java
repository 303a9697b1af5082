/*
 * Lists pool state for profiling. It gives running counts by key, waiting tasks per pool as key
 * and count pairs, and the queued tasks of one tag's serial, or of every serial when the tag is
 * null.
 */
package com.tencent.threadpool;

import android.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * The profile view of the pool, reached through ThreadPool.PROFILE.
 */
public interface c_2 {
    Map<String, Integer> dumpRunningTask();

    Map<String, List<Pair<String, Integer>>> dumpWaitingTask();

    Map<String, List<String>> dumpSerialQueueTask(String nullableTag);
}
