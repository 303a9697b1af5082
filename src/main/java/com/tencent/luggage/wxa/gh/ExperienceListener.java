/*
 * Receives a callback at each step of a task's life, from creation through waiting and running to
 * completion, cancellation, error or throw. onComplete also receives the thread time and cost.
 */
package com.tencent.luggage.wxa.gh;

import com.tencent.threadpool.runnable.ScheduledTask;

/**
 * Hears each event of a task's life.
 */
public interface ExperienceListener {
    void onCreate(ScheduledTask task);

    void onComplete(ScheduledTask task, long threadTime, long cost);

    void onCancel(ScheduledTask task);

    void onRun(ScheduledTask task);

    void onError(ScheduledTask task);

    void onThrow(ScheduledTask task);

    void onWait(ScheduledTask task);
}
