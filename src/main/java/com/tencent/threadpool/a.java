/*
 * Defaults: four general threads, four cold threads, and one hot thread per processor but never
 * fewer than two.
 */
package com.tencent.threadpool;

/**
 * The config the pool is started with: the thread count of each worker pool.
 */
public class a {
    public int generalPoolSize = 4;
    public int hotPoolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
    public int coldPoolSize = 4;
}
