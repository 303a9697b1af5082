/*
 * The read side of a task for dumps and tests. The test shows getWaitTime in milliseconds, from
 * attach to start.
 */
package com.tencent.threadpool.runnable;

import com.tencent.threadpool.TaskState;

public interface TaskInfo {
    String dump();

    long getCostThreadTime();

    long getCostUpdateTime();

    long getDelayedTime();

    long getWaitTime();

    TaskState getState();

    Thread getThread();
}
