/*
 * Adds a serial tag to ScheduledTask and hooks the task's end so its serial can start the next
 * one.
 */
package com.tencent.threadpool.runnable;

import com.tencent.threadpool.serial.Serial;

import java.util.concurrent.Callable;

/**
 * The entity that ThreadPool builds: a task with its tag, null when untagged. A tagged one moves
 * its serial on when it ends.
 */
public class TaskEntity<V> extends ScheduledTask<V> {
    private final String tag;

    public TaskEntity(Runnable r, long triggerTime, long period, String tag) {
        super(r, triggerTime, period, true);
        this.tag = tag;
    }

    public TaskEntity(Callable<V> r, long triggerTime, long period, String tag) {
        super(r, triggerTime, period, true);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    protected void done() {
        super.done();
        // The serial is looked up each time rather than held, so after Serial.release a finished
        // task finds none and does nothing.
        Serial serial = tag == null ? null : Serial.findByTag(tag);
        if (serial != null) {
            // onDone starts the next task if this one was running, or only takes this one out of
            // the queue if it ended while still waiting.
            serial.onDone(this);
        }
    }
}
