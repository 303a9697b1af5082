/*
 * Routes TaskEntities to the main thread or to one of three worker pools sized from the config.
 * Each worker pool runs over a DelayQueue, so tasks wait there until due. An untagged entity goes
 * straight into its pool. A tagged one is attached to the pool and handed to its tag's Serial,
 * which releases it into that pool only when no other task of the tag runs. The adapter also lists
 * waiting keys per pool and stops the worker pools.
 */
package com.tencent.luggage.wxa.gk;

import com.tencent.luggage.wxa.gg.UiTaskPool;
import com.tencent.threadpool.a;
import com.tencent.threadpool.b;
import com.tencent.threadpool.runnable.FutureEx;
import com.tencent.threadpool.runnable.KeyRunnable;
import com.tencent.threadpool.runnable.TaskEntity;
import com.tencent.threadpool.serial.Serial;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;

/**
 * The pool adapter: the main thread, the cold (IO), hot (CPU) and general worker pools, built
 * from the config.
 */
public class PoolAdapter {
    /**
     * The UI pool is the shared instance, taken rather than built, so shutdownNow here leaves it
     * untouched.
     */
    private final UiTaskPool ui = UiTaskPool.get();
    private final b cold;
    private final b hot;
    private final b general;

    public PoolAdapter(a config) {
        cold = pool("cold", config.coldPoolSize);
        hot = pool("hot", config.hotPoolSize);
        general = pool("general", config.generalPoolSize);
    }

    @SuppressWarnings("unchecked")
    private static b pool(String name, int size) {
        // Core and maximum size are equal, so a pool holds at most size threads. The double cast
        // lets the DelayQueue pass as the queue of Runnables that the constructor takes.
        return new b(name, size, size, (BlockingQueue<Runnable>) (BlockingQueue<?>) new DelayQueue<>(), new b.a());
    }

    public <T> FutureEx<T> toUi(TaskEntity<T> entity, boolean front) {
        ui.post(entity, front);
        return entity;
    }

    public <T> FutureEx<T> toCold(TaskEntity<T> entity, boolean front) {
        return run(cold, entity, front);
    }

    public <T> FutureEx<T> toHot(TaskEntity<T> entity, boolean front) {
        return run(hot, entity, front);
    }

    public <T> FutureEx<T> toGeneral(TaskEntity<T> entity, boolean front) {
        return run(general, entity, front);
    }

    private static <T> FutureEx<T> run(b pool, TaskEntity<T> entity, boolean front) {
        if (entity.getTag() == null) {
            pool.execute(entity);
        } else {
            // Attach first: Serial later runs the task through getPool(), so the pool must be set
            // before add.
            entity.onAttachToPool(pool);
            Serial.obtain(entity.getTag()).add(entity, front);
        }
        return entity;
    }

    /**
     * The keys of the tasks waiting in each worker pool, by pool name.
     */
    public Map<String, List<String>> waitingKeys() {
        Map<String, List<String>> waiting = new HashMap<>();
        for (b pool : new b[]{cold, hot, general}) {
            List<String> keys = new LinkedList<>();
            // Only tasks still in the DelayQueue appear here, not those a thread has already
            // taken.
            for (Runnable task : pool.getQueue()) {
                keys.add(((KeyRunnable) task).getKey());
            }
            waiting.put(pool.getPoolName(), keys);
        }
        return waiting;
    }

    /**
     * Stops every worker pool for good; queued work no longer runs.
     */
    public void shutdownNow() {
        cold.shutdownNow();
        hot.shutdownNow();
        general.shutdownNow();
    }
}
