/*
 * Holds the global LooperMonitor. The default one is enabled, clears a prepared Looper and does
 * not throw.
 */
package com.tencent.threadpool;

import com.tencent.threadpool.g.LooperMonitor;

public class ThreadPoolConfig {
    public static LooperMonitor looperMonitor = new LooperMonitor(true, true, false);
}
