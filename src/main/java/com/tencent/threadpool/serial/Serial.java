/*
 * Keeps one FIFO per tag in a static registry and lets at most one task of that tag run. add
 * queues a task and starts it when none is running. When a task ends, its done hook calls onDone,
 * which starts the next. Each task runs on the pool it was attached to before it was added.
 * release empties every queue and the registry, so tasks that finish later find no serial.
 */
package com.tencent.threadpool.serial;

import com.tencent.threadpool.runnable.TaskEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The tasks of one tag: they run one at a time, in order, each on the pool it was attached to.
 */
public class Serial {
    /**
     * LinkedHashMap keeps tags in first-use order, and every access goes through a method
     * synchronized on the class.
     */
    private static final Map<String, Serial> SERIALS = new LinkedHashMap<>();

    private final String tag;
    private final Queue queue = new Queue();
    private TaskEntity<?> running;

    private Serial(String tag) {
        this.tag = tag;
    }

    public static synchronized Serial findByTag(String tag) {
        return SERIALS.get(tag);
    }

    public static synchronized List<Serial> findAll() {
        return new ArrayList<>(SERIALS.values());
    }

    /**
     * The serial of a tag, registered on first use.
     */
    public static synchronized Serial obtain(String tag) {
        return SERIALS.computeIfAbsent(tag, Serial::new);
    }

    /**
     * Drops every serial and its waiting tasks.
     */
    public static synchronized void release() {
        for (Serial serial : SERIALS.values()) {
            serial.queue.clear();
        }
        SERIALS.clear();
    }

    public String getTag() {
        return tag;
    }

    public Queue getQueue() {
        return queue;
    }

    /**
     * Queues a task already attached to its pool; it starts at once when none of this tag runs.
     */
    public synchronized void add(TaskEntity<?> task, boolean front) {
        queue.add(task, front);
        if (running == null) {
            next();
        }
    }

    public synchronized void onDone(TaskEntity<?> task) {
        // Only the running task frees the slot. A task that ends while still queued, as on cancel,
        // is only taken out so that it is not started later.
        if (task == running) {
            running = null;
            next();
        } else {
            queue.remove(task);
        }
    }

    private void next() {
        // Example: when task 1 ends with the queue holding [front, 2, 3], running becomes front.
        // An empty queue leaves running null, so the next add starts its task at once.
        running = queue.poll();
        if (running != null) {
            ((Executor) running.getPool()).execute(running);
        }
    }

    public static class Queue {
        private final LinkedList<TaskEntity<?>> tasks = new LinkedList<>();

        synchronized void add(TaskEntity<?> task, boolean front) {
            if (front) {
                tasks.addFirst(task);
            } else {
                tasks.addLast(task);
            }
        }

        synchronized TaskEntity<?> poll() {
            return tasks.poll();
        }

        synchronized void remove(TaskEntity<?> task) {
            tasks.remove(task);
        }

        public synchronized void clear() {
            tasks.clear();
        }

        public synchronized int size() {
            return tasks.size();
        }

        public synchronized List<TaskEntity<?>> cloneQueue() {
            return new ArrayList<>(tasks);
        }
    }
}
