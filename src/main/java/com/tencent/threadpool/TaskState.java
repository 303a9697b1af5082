/*
 * The states a task passes through. priority repeats the declaration order, 0 to 6.
 */
package com.tencent.threadpool;

public enum TaskState {
    CREATED(0), WAITING(1), RUNNING(2), COMPLETE(3), ERROR(4), CANCEL(5), THROW(6);

    public final int priority;

    TaskState(int priority) {
        this.priority = priority;
    }
}
