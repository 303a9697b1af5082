/*
 * A Future with getNoThrow, which gives null in place of the exceptions that get would throw.
 */
package com.tencent.threadpool.runnable;

import java.util.concurrent.Future;

public interface FutureEx<V> extends Future<V> {
    /**
     * The result, or null when the task failed, was cancelled or the wait was interrupted.
     */
    V getNoThrow();
}
