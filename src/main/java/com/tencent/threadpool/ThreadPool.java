/*
 * Routes Runnable and Callable tasks into the pools held by a PoolAdapter. Each public submit
 * method checks its task for null and picks a make* helper by kind: general, hot, cold, UI or
 * cycle. That helper runs a two-step Pipeline: the first step wraps the task in a TaskEntity via
 * EntityFactory and tells IBindFuture tasks their entity, and the second hands the entity to the
 * matching poolAdapter method and returns its FutureEx. The single instance is created by
 * initialize and published through the static INSTANCE and PROFILE fields, so initialize must run
 * before those are read. shutdownNow releases shared resources once, and the dump methods report
 * running, waiting and serial-queue tasks by key.
 */
package com.tencent.threadpool;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import com.tencent.luggage.wxa.ge.EntityFactory;
import com.tencent.luggage.wxa.gg.MainHandler;
import com.tencent.luggage.wxa.gg.Pipeline;
import com.tencent.luggage.wxa.gg.PipelineStep;
import com.tencent.luggage.wxa.gg.UiTaskPool;
import com.tencent.luggage.wxa.gi.TaskDump;
import com.tencent.luggage.wxa.gk.PoolAdapter;
import com.tencent.threadpool.runnable.FutureEx;
import com.tencent.threadpool.runnable.IBindFuture;
import com.tencent.threadpool.runnable.TaskEntity;
import com.tencent.threadpool.serial.Serial;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both ThreadPoolApi and c_2, so one object can be published as INSTANCE and as
 * PROFILE.
 */
public class ThreadPool implements ThreadPoolApi, c_2 {
    private static final String TAG = "ThreadPool";
    /**
     * Stays null until initialize runs; calling initialize again replaces it with a new ThreadPool
     * and does not touch the earlier one.
     */
    public static ThreadPoolApi INSTANCE;
    public static c_2 PROFILE;
    /**
     * Flipped from false to true only by shutdownNow, and nothing in this class sets it back, so
     * once shut down an instance reports shut down for good.
     */
    private AtomicBoolean isShutdown = new AtomicBoolean(false);
    private a configuration;
    /**
     * Built from the same config object as the configuration field; every make* helper ends in one
     * of its to* methods.
     */
    private final PoolAdapter poolAdapter;

    private ThreadPool(a config) {
        this.configuration = config;
        this.poolAdapter = new PoolAdapter(config);
    }

    /**
     * The lock is on the class, so two concurrent calls cannot interleave the two assignments and
     * leave INSTANCE and PROFILE pointing at different objects.
     */
    public synchronized static void initialize(Context context, a config) {
        INSTANCE = new ThreadPool(config);
        // The cast always succeeds because ThreadPool implements c_2, so PROFILE is the same
        // object as INSTANCE viewed through that interface.
        PROFILE = (c_2) INSTANCE;
    }

    /**
     * Untagged plain execution: the entity carries a null tag and is handed to poolAdapter.toGeneral
     * without front placement.
     */
    private FutureEx<?> make(final Runnable runnable, final long delayMillis) {
        // The step types chain the work: the first step turns the Runnable into a TaskEntity, and
        // the second turns that entity into the FutureEx that get() returns from this method.
        return Pipeline.of(runnable)
                .then(new PipelineStep<Runnable, TaskEntity<?>>() {
                    @Override
                    public TaskEntity<?> input(final Runnable runnable) {
                        TaskEntity<?> entity = EntityFactory.create(runnable, delayMillis, null);
                        // The callback runs before the entity is handed to the adapter, so a task
                        // that implements IBindFuture already knows its entity by the time it can
                        // be scheduled.
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<?>, FutureEx<?>>() {
                    @Override
                    public FutureEx<?> input(TaskEntity<?> runnable) {
                        return poolAdapter.toGeneral(runnable, false);
                    }
                })
                .get();
    }

    /**
     * Callable twin of make with the same two steps; the entity is typed TaskEntity<T>, so the
     * returned FutureEx<T> carries the callable's result type.
     */
    private <T> FutureEx<T> make(final Callable<T> callable, final long delayMillis) {
        return Pipeline.of(callable)
                .then(new PipelineStep<Callable<T>, TaskEntity<T>>() {
                    @Override
                    public TaskEntity<T> input(final Callable<T> runnable) {
                        TaskEntity<T> entity = EntityFactory.create(runnable, delayMillis, null);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<T>, FutureEx<T>>() {
                    @Override
                    public FutureEx<T> input(TaskEntity<T> runnable) {
                        return poolAdapter.toGeneral(runnable, false);
                    }
                })
                .get();
    }

    // Serial (or plain) execution; the task may be queued at the front of its serial queue.
    private FutureEx<?> makeSerial(final Runnable runnable, final long delayMillis, final String tag, final boolean pasteAtFront) {
        return Pipeline.of(runnable)
                .then(new PipelineStep<Runnable, TaskEntity<?>>() {
                    @Override
                    public TaskEntity<?> input(final Runnable runnable) {
                        // None of the callers checks the tag for null, so a null tag here makes
                        // the same EntityFactory.create call that make uses.
                        TaskEntity<?> entity = EntityFactory.create(runnable, delayMillis, tag);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<?>, FutureEx<?>>() {
                    @Override
                    public FutureEx<?> input(TaskEntity<?> runnable) {
                        // pasteAtFront is true only when reached from executeAtFront; the
                        // executeDelay overloads pass false.
                        return poolAdapter.toGeneral(runnable, pasteAtFront);
                    }
                })
                .get();
    }

    /**
     * Callable form of makeSerial, reached from the tagged execute and executeDelay overloads and
     * from the Callable executeAtFront.
     */
    private <T> FutureEx<T> makeSerial(final Callable<T> callable, final long delayMillis, final String tag, final boolean pasteAtFront) {
        return Pipeline.of(callable)
                .then(new PipelineStep<Callable<T>, TaskEntity<T>>() {
                    @Override
                    public TaskEntity<T> input(final Callable<T> runnable) {
                        TaskEntity<T> entity = EntityFactory.create(runnable, delayMillis, tag);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<T>, FutureEx<T>>() {
                    @Override
                    public FutureEx<T> input(TaskEntity<T> runnable) {
                        return poolAdapter.toGeneral(runnable, pasteAtFront);
                    }
                })
                .get();
    }

    // Compute-bound tasks go to the "hot" pool.
    private FutureEx<?> makeHot(final Runnable runnable, final long delayMillis, final String tag) {
        // The tag is null when reached from the untagged compute and computeDelay overloads and
        // set when a tag is given; the front flag passed to toHot is always false.
        return Pipeline.of(runnable)
                .then(new PipelineStep<Runnable, TaskEntity<?>>() {
                    @Override
                    public TaskEntity<?> input(final Runnable runnable) {
                        TaskEntity<?> entity = EntityFactory.create(runnable, delayMillis, tag);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<?>, FutureEx<?>>() {
                    @Override
                    public FutureEx<?> input(TaskEntity<?> runnable) {
                        return poolAdapter.toHot(runnable, false);
                    }
                })
                .get();
    }

    /**
     * Callable form of makeHot; for example compute(callable, "k") goes through
     * computeDelay(callable, 0, "k") to this method and then to toHot(entity, false).
     */
    private <T> FutureEx<T> makeHot(final Callable<T> callable, final long delayMillis, final String tag) {
        return Pipeline.of(callable)
                .then(new PipelineStep<Callable<T>, TaskEntity<T>>() {
                    @Override
                    public TaskEntity<T> input(final Callable<T> runnable) {
                        TaskEntity<T> entity = EntityFactory.create(runnable, delayMillis, tag);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<T>, FutureEx<T>>() {
                    @Override
                    public FutureEx<T> input(TaskEntity<T> runnable) {
                        return poolAdapter.toHot(runnable, false);
                    }
                })
                .get();
    }

    /**
     * Periodic tasks use the four-argument EntityFactory.create, which takes an initial delay, an
     * interval and a rate flag but no tag, and they are routed to toGeneral like plain execute.
     */
    private FutureEx<?> makeCycle(final Runnable runnable, final long initDelay, final long cycleInterval, final boolean isCycleAtFixRate) {
        return Pipeline.of(runnable)
                .then(new PipelineStep<Runnable, TaskEntity<?>>() {
                    @Override
                    public TaskEntity<?> input(final Runnable runnable) {
                        // For example cycle(task, 100, 1000) reaches here with initDelay 100,
                        // cycleInterval 1000 and isCycleAtFixRate false; cycleRate with the same
                        // numbers differs only in passing true.
                        TaskEntity<?> entity = EntityFactory.create(runnable, initDelay, cycleInterval, isCycleAtFixRate);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<?>, FutureEx<?>>() {
                    @Override
                    public FutureEx<?> input(TaskEntity<?> runnable) {
                        return poolAdapter.toGeneral(runnable, false);
                    }
                })
                .get();
    }

    /**
     * Callable form of makeCycle; neither initDelay nor cycleInterval is range-checked in this
     * class before reaching EntityFactory.
     */
    private <T> FutureEx<T> makeCycle(final Callable<T> callable, final long initDelay, final long cycleInterval, final boolean isCycleAtFixRate) {
        return Pipeline.of(callable)
                .then(new PipelineStep<Callable<T>, TaskEntity<T>>() {
                    @Override
                    public TaskEntity<T> input(final Callable<T> runnable) {
                        TaskEntity<T> entity = EntityFactory.create(runnable, initDelay, cycleInterval, isCycleAtFixRate);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<T>, FutureEx<T>>() {
                    @Override
                    public FutureEx<T> input(TaskEntity<T> runnable) {
                        return poolAdapter.toGeneral(runnable, false);
                    }
                })
                .get();
    }

    // IO-bound tasks go to the "cold" pool.
    private FutureEx<?> makeCold(final Runnable runnable, final long delayMillis, final String tag) {
        // Same shape as makeHot, but the entity goes to toCold; the tag is null from the untagged
        // io and ioDelay overloads.
        return Pipeline.of(runnable)
                .then(new PipelineStep<Runnable, TaskEntity<?>>() {
                    @Override
                    public TaskEntity<?> input(final Runnable runnable) {
                        TaskEntity<?> entity = EntityFactory.create(runnable, delayMillis, tag);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<?>, FutureEx<?>>() {
                    @Override
                    public FutureEx<?> input(TaskEntity<?> runnable) {
                        return poolAdapter.toCold(runnable, false);
                    }
                })
                .get();
    }

    /**
     * Callable form of makeCold, reached from io, ioDelay and, through them, persist and
     * persistDelay.
     */
    private <T> FutureEx<T> makeCold(final Callable<T> callable, final long delayMillis, final String tag) {
        return Pipeline.of(callable)
                .then(new PipelineStep<Callable<T>, TaskEntity<T>>() {
                    @Override
                    public TaskEntity<T> input(final Callable<T> runnable) {
                        TaskEntity<T> entity = EntityFactory.create(runnable, delayMillis, tag);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<T>, FutureEx<T>>() {
                    @Override
                    public FutureEx<T> input(TaskEntity<T> runnable) {
                        return poolAdapter.toCold(runnable, false);
                    }
                })
                .get();
    }

    /**
     * The UI path never takes a tag. Only the front flag reaches poolAdapter.toUi.
     */
    private FutureEx<?> makeUI(final Runnable runnable, final long delayMillis, final boolean pasteAtFront) {
        return Pipeline.of(runnable)
                .then(new PipelineStep<Runnable, TaskEntity<?>>() {
                    @Override
                    public TaskEntity<?> input(final Runnable runnable) {
                        TaskEntity<?> entity = EntityFactory.create(runnable, delayMillis, null);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<?>, FutureEx<?>>() {
                    @Override
                    public FutureEx<?> input(TaskEntity<?> runnable) {
                        // pasteAtFront is true only when called from uiAtFront; ui and uiDelay
                        // both pass false.
                        return poolAdapter.toUi(runnable, pasteAtFront);
                    }
                })
                .get();
    }

    /**
     * Callable form of makeUI, reached from ui and uiDelay, both of which pass false for the front
     * flag.
     */
    private <T> FutureEx<T> makeUI(final Callable<T> callable, final long delayMillis, final boolean pasteAtFront) {
        return Pipeline.of(callable)
                .then(new PipelineStep<Callable<T>, TaskEntity<T>>() {
                    @Override
                    public TaskEntity<T> input(final Callable<T> runnable) {
                        TaskEntity<T> entity = EntityFactory.create(runnable, delayMillis, null);
                        if (runnable instanceof IBindFuture) {
                            ((IBindFuture) runnable).onBindFuture(entity);
                        }
                        return entity;
                    }
                })
                .then(new PipelineStep<TaskEntity<T>, FutureEx<T>>() {
                    @Override
                    public FutureEx<T> input(TaskEntity<T> runnable) {
                        return poolAdapter.toUi(runnable, pasteAtFront);
                    }
                })
                .get();
    }

    @Override
    public FutureEx<?> execute(Runnable runnable) {
        // Each public entry point checks its task first, so a null task fails with
        // NullPointerException before any entity is built or any pool is touched.
        Objects.requireNonNull(runnable);
        // A zero delay with no tag sends the task through make rather than makeSerial.
        return executeDelay(runnable, 0);
    }

    @Override
    public FutureEx<?> execute(Runnable runnable, String tag) {
        Objects.requireNonNull(runnable);
        // With a tag and zero delay this ends in makeSerial with pasteAtFront false.
        return executeDelay(runnable, 0, tag);
    }

    @Override
    public <T> FutureEx<T> execute(Callable<T> callable) {
        Objects.requireNonNull(callable);
        return executeDelay(callable, 0);
    }

    @Override
    public <T> FutureEx<T> execute(Callable<T> callable, String tag) {
        Objects.requireNonNull(callable);
        return executeDelay(callable, 0, tag);
    }

    @Override
    public FutureEx<?> executeAtFront(Runnable runnable, String tag) {
        Objects.requireNonNull(runnable);
        // Calls makeSerial directly instead of going through executeDelay, because only this path
        // passes pasteAtFront true; the delay is fixed at zero.
        return makeSerial(runnable, 0, tag, true);
    }

    @Override
    public <T> FutureEx<T> executeAtFront(Callable<T> callable, String tag) {
        Objects.requireNonNull(callable);
        return makeSerial(callable, 0, tag, true);
    }

    @Override
    public FutureEx<?> executeDelay(Runnable runnable, long delayMillis) {
        Objects.requireNonNull(runnable);
        // Without a tag the task goes through make, not makeSerial. Both end in poolAdapter.toGeneral,
        // differing only in the tag passed on.
        return make(runnable, delayMillis);
    }

    @Override
    public FutureEx<?> executeDelay(Runnable runnable, long delayMillis, String tag) {
        Objects.requireNonNull(runnable);
        // With a tag, the tag is attached to the entity and passed to poolAdapter.toGeneral without front
        // placement.
        return makeSerial(runnable, delayMillis, tag, false);
    }

    @Override
    public <T> FutureEx<T> executeDelay(Callable<T> callable, long delayMillis) {
        Objects.requireNonNull(callable);
        // Untagged Callable path; like the Runnable overload, it ends in poolAdapter.toGeneral
        // without front placement.
        return make(callable, delayMillis);
    }

    @Override
    public <T> FutureEx<T> executeDelay(Callable<T> callable, long delayMillis, String tag) {
        Objects.requireNonNull(callable);
        // Tagged Callable path; the tag reaches EntityFactory unchecked and the front flag stays
        // false.
        return makeSerial(callable, delayMillis, tag, false);
    }

    @Override
    public FutureEx<?> compute(Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Chains compute(runnable) to computeDelay(runnable, 0) and then to makeHot(runnable, 0,
        // null).
        return computeDelay(runnable, 0);
    }

    @Override
    public FutureEx<?> compute(Runnable runnable, String tag) {
        Objects.requireNonNull(runnable);
        // Chains compute(runnable, tag) to computeDelay(runnable, 0, tag) and then to
        // makeHot(runnable, 0, tag).
        return computeDelay(runnable, 0, tag);
    }

    @Override
    public <T> FutureEx<T> compute(Callable<T> callable) {
        Objects.requireNonNull(callable);
        return computeDelay(callable, 0);
    }

    @Override
    public <T> FutureEx<T> compute(Callable<T> callable, String tag) {
        Objects.requireNonNull(callable);
        return computeDelay(callable, 0, tag);
    }

    @Override
    public FutureEx<?> computeDelay(Runnable runnable, long delayMillis) {
        Objects.requireNonNull(runnable);
        // The untagged hot path passes null explicitly, so the entity carries no tag.
        return makeHot(runnable, delayMillis, null);
    }

    @Override
    public FutureEx<?> computeDelay(Runnable runnable, long delayMillis, String tag) {
        Objects.requireNonNull(runnable);
        // The tag is passed through as given; unlike removeBy, no null check is made on it.
        return makeHot(runnable, delayMillis, tag);
    }

    @Override
    public <T> FutureEx<T> computeDelay(Callable<T> callable, long delayMillis) {
        Objects.requireNonNull(callable);
        return makeHot(callable, delayMillis, null);
    }

    @Override
    public <T> FutureEx<T> computeDelay(Callable<T> callable, long delayMillis, String tag) {
        Objects.requireNonNull(callable);
        return makeHot(callable, delayMillis, tag);
    }

    @Override
    public FutureEx<?> ui(Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Zero delay and no front placement; uiAtFront is the only UI entry that sets the front
        // flag.
        return makeUI(runnable, 0, false);
    }

    @Override
    public <T> FutureEx<T> ui(Callable<T> callable) {
        Objects.requireNonNull(callable);
        return makeUI(callable, 0, false);
    }

    @Override
    public FutureEx<?> uiDelay(Runnable runnable, long delayMillis) {
        Objects.requireNonNull(runnable);
        // The delay is forwarded to makeUI unchanged; no negative-delay check is made in this
        // class.
        return makeUI(runnable, delayMillis, false);
    }

    @Override
    public <T> FutureEx<T> uiDelay(Callable<T> callable, long delayMillis) {
        Objects.requireNonNull(callable);
        return makeUI(callable, delayMillis, false);
    }

    @Override
    public FutureEx<?> uiAtFront(Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Front placement on the UI path with zero delay; there is no delayed variant of this call
        // here.
        return makeUI(runnable, 0, true);
    }

    @Override
    public FutureEx<?> cycle(Runnable runnable, long initDelay, long cycleInterval) {
        Objects.requireNonNull(runnable);
        // false selects the cycle mode that is not fixed-rate; cycleRate below passes true for the
        // same arguments.
        return makeCycle(runnable, initDelay, cycleInterval, false);
    }

    @Override
    public <T> FutureEx<T> cycle(Callable<T> callable, long initDelay, long cycleInterval) {
        Objects.requireNonNull(callable);
        return makeCycle(callable, initDelay, cycleInterval, false);
    }

    @Override
    public FutureEx<?> cycleRate(Runnable runnable, long initDelay, long cycleInterval) {
        Objects.requireNonNull(runnable);
        // true selects fixed-rate cycling, and the rest of the entity is built exactly as in
        // cycle.
        return makeCycle(runnable, initDelay, cycleInterval, true);
    }

    @Override
    public <T> FutureEx<T> cycleRate(Callable<T> callable, long initDelay, long cycleInterval) {
        Objects.requireNonNull(callable);
        return makeCycle(callable, initDelay, cycleInterval, true);
    }

    @Override
    public FutureEx<?> io(Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Chains io(runnable) to ioDelay(runnable, 0) and then to makeCold(runnable, 0, null).
        return ioDelay(runnable, 0);
    }

    @Override
    public FutureEx<?> io(Runnable runnable, String tag) {
        Objects.requireNonNull(runnable);
        return ioDelay(runnable, 0, tag);
    }

    @Override
    public <T> FutureEx<T> io(Callable<T> callable) {
        Objects.requireNonNull(callable);
        return ioDelay(callable, 0);
    }

    @Override
    public <T> FutureEx<T> io(Callable<T> callable, String tag) {
        Objects.requireNonNull(callable);
        return ioDelay(callable, 0, tag);
    }

    @Override
    public FutureEx<?> ioDelay(Runnable runnable, long delayMillis) {
        Objects.requireNonNull(runnable);
        // The untagged IO path passes null explicitly, mirroring computeDelay on the hot side.
        return makeCold(runnable, delayMillis, null);
    }

    @Override
    public FutureEx<?> ioDelay(Runnable runnable, long delayMillis, String tag) {
        Objects.requireNonNull(runnable);
        // The tag is passed on to makeCold unchecked.
        return makeCold(runnable, delayMillis, tag);
    }

    @Override
    public <T> FutureEx<T> ioDelay(Callable<T> callable, long delayMillis) {
        Objects.requireNonNull(callable);
        return makeCold(callable, delayMillis, null);
    }

    @Override
    public <T> FutureEx<T> ioDelay(Callable<T> callable, long delayMillis, String tag) {
        Objects.requireNonNull(callable);
        return makeCold(callable, delayMillis, tag);
    }

    @Override
    public b forkExecutorService(String name, int coreSize, int maximumPoolSize) {
        // Each call builds a new b and does not store it in this ThreadPool. A
        // PriorityBlockingQueue without a comparator orders by natural ordering, so anything
        // queued in it must be Comparable.
        return new b(name, coreSize, maximumPoolSize, new PriorityBlockingQueue<Runnable>(),
                new b.a());
    }

    @Override
    public b forkExecutorService(String name, int coreSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue) {
        // The caller's queue is used as given, with a fresh b.a as the handler.
        return new b(name, coreSize, maximumPoolSize, workQueue, new b.a());
    }

    @Override
    public b forkExecutorService(String name, int coreSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue, e handler) {
        // This overload takes the caller's handler and passes 0L with TimeUnit.MILLISECONDS to the
        // seven-argument constructor of b.
        return new b(name, coreSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, workQueue, handler);
    }

    @Override
    public b forkSingleExecutorService(String name) {
        // Core and maximum sizes are both 1, and the no-argument LinkedBlockingQueue is bounded
        // only by Integer.MAX_VALUE, so submissions queue up rather than being refused for lack of
        // room.
        return new b(name, 1, 1, new LinkedBlockingQueue(), new b.a());
    }

    @Override
    public boolean removeBy(String key) {
        // A null key fails at once, before any Serial lookup.
        Objects.requireNonNull(key);
        // Only the queue of the Serial registered under this tag is cleared. The method returns
        // true whenever such a Serial exists, even if its queue was already empty, and false when
        // no Serial has the tag.
        Serial serial = Serial.findByTag(key);
        if (serial != null) {
            serial.getQueue().clear();
            return true;
        }
        return false;
    }

    @Override
    public boolean isShutdown() {
        return isShutdown.get();
    }

    @Override
    public synchronized boolean shutdownNow() {
        // The compareAndSet lets only the first caller run the release sequence and return true;
        // any later call returns false and releases nothing again.
        if (isShutdown.compareAndSet(false, true)) {
            // Serial queues, the pool adapter, MainHandler, UiTaskPool and the running-task
            // registry are released in this fixed order within the single successful call.
            Serial.release();
            poolAdapter.shutdownNow();
            MainHandler.release();
            UiTaskPool.release();
            PoolSupport.RunningTasks.release();
            return true;
        }
        return false;
    }

    @Override
    public FutureEx<?> persist(Runnable runnable) {
        // persist adds nothing of its own: it sends the task to the cold pool untagged through io,
        // which also performs the null check.
        return io(runnable);
    }

    @Override
    public <T> FutureEx<T> persist(Callable<T> callable) {
        return io(callable);
    }

    @Override
    public FutureEx<?> persistDelay(Runnable runnable, long delayMillis) {
        // The delayed persist maps to the untagged ioDelay, so the delay reaches makeCold with a
        // null tag.
        return ioDelay(runnable, delayMillis);
    }

    @Override
    public <T> FutureEx<T> persistDelay(Callable<T> callable, long delayMillis) {
        return ioDelay(callable, delayMillis);
    }

    @Override
    public a getConfig() {
        return configuration;
    }

    public Map<String, Integer> dumpRunningTask() {
        // Returns whatever TaskDump.Running.counts() produces, without copying or sorting it.
        return TaskDump.Running.counts();
    }

    // Counts waiting tasks by key per pool, sorted by count descending.
    public Map<String, List<Pair<String, Integer>>> dumpWaitingTask() {
        // uptimeMillis is a monotonic clock that does not jump when the wall clock is changed, so
        // the logged cost stays meaningful.
        long tick = SystemClock.uptimeMillis();
        // Each outer key is counted separately; a key that appears several times in its list is
        // what the loop below tallies into one count.
        Map<String, List<String>> waitingMap = poolAdapter.waitingKeys();
        Map<String, List<Pair<String, Integer>>> countMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : waitingMap.entrySet()) {
            Map<String, Pair<String, Integer>> srcMap = new HashMap<>();
            for (String key : entry.getValue()) {
                Pair<String, Integer> pair = srcMap.get(key);
                // For the list ["a", "b", "a"] the counts go a:1, b:1, then a:2; a new Pair
                // replaces the old one each time because Pair's fields are final.
                int count = pair != null ? pair.second + 1 : 1;
                // The anonymous subclass only overrides toString, so a logged list reads like "(a
                // -> 2)" instead of Pair's default text.
                srcMap.put(key, new Pair<String, Integer>(key, count) {
                    @Override
                    public String toString() {
                        return "(" + this.first + " -> " + this.second + ")";
                    }
                });
            }
            // values() is a Collection view, not a List, so it is copied into a LinkedList that
            // Collections.sort can reorder.
            List<Pair<String, Integer>> valueList = new LinkedList<>(srcMap.values());
            Collections.sort(valueList, new Comparator<Pair<String, Integer>>() {
                @Override
                public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
                    // Comparing o2 with o1 sorts by count in descending order, and Integer.compare
                    // avoids the overflow that subtracting counts could give. Collections.sort is
                    // stable, so equal counts keep the HashMap's iteration order; for example a:2,
                    // b:1 sorts to [(a -> 2), (b -> 1)].
                    return Integer.compare(o2.second, o1.second);
                }
            });
            countMap.put(entry.getKey(), valueList);
        }
        // The cost covers fetching the waiting keys as well as counting and sorting, and it is
        // only logged, not returned.
        long costMs = SystemClock.uptimeMillis() - tick;
        PoolSupport.Logger.info(TAG, "[dumpWaitingTask] cost=" + costMs + "ms");
        return countMap;
    }

    public Map<String, List<String>> dumpSerialQueueTask(String nullableTag) {
        List<Serial> serialList = new LinkedList<>();
        // A null tag dumps every Serial; a tag with no matching Serial yields an empty map rather
        // than an error.
        if (nullableTag == null) {
            serialList.addAll(Serial.findAll());
        } else {
            Serial found = Serial.findByTag(nullableTag);
            if (found != null) {
                serialList.add(found);
            }
        }
        Map<String, List<String>> hashMap = new HashMap<>();
        for (Serial serial : serialList) {
            List<String> list = new LinkedList<>();
            // The size check skips cloneQueue for empty queues, but such a Serial still gets an
            // entry in the result, mapped to an empty list.
            if (serial.getQueue().size() > 0) {
                for (TaskEntity<?> r : serial.getQueue().cloneQueue()) {
                    // Only each entity's key is recorded, in the order cloneQueue returns them.
                    list.add(r.getKey());
                }
            }
            // The result is keyed by the Serial's own tag, so with a non-null nullableTag the map
            // has at most one entry.
            hashMap.put(serial.getTag(), list);
        }
        return hashMap;
    }
}
