/*
 * The key names the task in dumps, running counts and listener callbacks.
 */
package com.tencent.threadpool.runnable;

/**
 * Implemented by a caller's task that names itself.
 */
public interface IScheduledKey {
    String getKey();
}
