/*
 * Gives a schedule policy the current TaskState of the tasks filed under one key.
 */
package com.tencent.luggage.wxa.gi;

import com.tencent.threadpool.TaskState;

/**
 * What a schedule policy knows of one task key.
 */
public interface PolicyInfo {
    TaskState getState();
}
