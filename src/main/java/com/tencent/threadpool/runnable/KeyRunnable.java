/*
 * A Runnable with a key; PoolAdapter reads its queued tasks as these to list their keys.
 */
package com.tencent.threadpool.runnable;

public interface KeyRunnable extends Runnable {
    String getKey();
}
