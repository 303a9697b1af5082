/*
 * Wraps a Runnable or Callable in a FutureTask that a TaskPool orders by its nanoTime trigger
 * time, with ties going to the task created first. When the pool calls run, the shared schedule
 * policy is asked whether the task may start. If it may not, the trigger time is pushed back and
 * the task requeued, or the task ends in the THROW state when the policy gives no further delay.
 * Otherwise run stamps wall-clock and thread-clock times, runs the work once or as a periodic
 * reset-run, and reports each state change to the global experience listener and TaskReporter. It
 * then checks whether the task left a Looper on the worker thread. onAttachToPool must be called
 * before run, because run and canRunInCurrentRunState use the pool.
 */
package com.tencent.threadpool.runnable;

import android.os.Looper;
import android.os.SystemClock;

import com.tencent.luggage.wxa.gh.ExperienceListener;
import com.tencent.luggage.wxa.gi.PolicyInfo;
import com.tencent.luggage.wxa.gi.SchedulePolicies;
import com.tencent.luggage.wxa.gj.SchedulePolicy;
import com.tencent.luggage.wxa.gk.TaskPool;
import com.tencent.luggage.wxa.gl.ReflectUtil;
import com.tencent.threadpool.TaskReporter;
import com.tencent.threadpool.TaskState;
import com.tencent.threadpool.ThreadPoolConfig;
import com.tencent.threadpool.factory.ExperienceHolder;
import com.tencent.threadpool.g.LooperMonitor;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ScheduledTask<V> extends FutureTask<V>
        implements FutureEx<V>, KeyRunnable, TaskInfo, Delayed, RunnableScheduledFuture<V> {

    private final static ExperienceListener experience;
    private final static AtomicLong sequencer;
    private final static SchedulePolicy scheduledPolicy;
    private final static long UiThreadId;

    static {
        // Forwards every event to the currently installed global listener, if any
        experience = new ExperienceListener() {

            @Override
            public void onCreate(ScheduledTask task) {
                // The holder field is read once into a local, so the null check and the call use
                // the same listener even if the holder is swapped concurrently.
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onCreate(task);
                }
            }

            @Override
            public void onComplete(ScheduledTask task, long threadTime, long cost) {
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onComplete(task, threadTime, cost);
                }
            }

            @Override
            public void onCancel(ScheduledTask task) {
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onCancel(task);
                }
            }

            @Override
            public void onRun(ScheduledTask task) {
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onRun(task);
                }
            }

            @Override
            public void onError(ScheduledTask task) {
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onError(task);
                }
            }

            @Override
            public void onThrow(ScheduledTask task) {
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onThrow(task);
                }
            }

            @Override
            public void onWait(ScheduledTask task) {
                ExperienceListener experience = ExperienceHolder.listener;

                if (experience != null) {
                    experience.onWait(task);
                }
            }
        };
        // Gives every task a creation order, which compareTo uses to break ties between equal
        // trigger times.
        sequencer = new AtomicLong();
        scheduledPolicy = SchedulePolicies.DEFAULT_POLICY;
        // Captured once at class load; checkLooper skips this thread because the main thread
        // always has a Looper.
        UiThreadId = Looper.getMainLooper().getThread().getId();
    }

    /**
     * Cleared in done() so a finished task stops referencing the wrapped work; getKey then relies
     * on the cached actualTaskName.
     */
    private Object actualTask;
    private String actualTaskName;
    /**
     * Captured at construction so reports can still identify the task after actualTask is cleared.
     */
    private final int actualTaskHashCode;
    private final long sequenceNumber;
    /**
     * Set by onAttachToPool; run dereferences it for requeue and pool names, so a task run without
     * being attached fails.
     */
    private TaskPool pool;
    /**
     * The time the task is enabled to execute in nanoTime units
     */
    private volatile long triggerTime;
    /**
     * Period in nanoseconds for repeating tasks. A positive
     * value indicates fixed-rate execution. A negative value
     * indicates fixed-delay execution. A value of 0 indicates a
     * non-repeating task.
     */
    private final long period;

    private boolean isLogging = true;

    /**
     * Holds the start uptime while running and the run duration in ms afterwards.
     */
    protected long time = 0L;
    /**
     * Holds the uptime at attach until run replaces it with the elapsed queue time in ms.
     */
    protected long waitTime = 0L;
    /**
     * Holds the thread-clock start while running and the thread CPU duration in ms afterwards.
     */
    protected long threadTime = 0L;
    protected Thread thread;

    private TaskState state = TaskState.CREATED;

    private byte _hellAccFlag_;
    /**
     * Filled by setException or checkLooper and rethrown by checkThrow at the end of run.
     */
    private Throwable throwable;

    private PolicyInfo policyInfo;

    public ScheduledTask(Runnable r, long triggerTime, long period, boolean isLogging) {
        // A Runnable is wrapped with a null result, so get returns null on success.
        super(r, null);
        sequenceNumber = sequencer.getAndIncrement();
        actualTask = r;
        this.triggerTime = triggerTime;
        this.period = period;
        // actualTaskName is still null here, so getKey derives the name from the wrapped task and
        // that name is cached.
        actualTaskName = getKey();
        actualTaskHashCode = r.hashCode();
        this.isLogging = isLogging;
        if (isLogging && experience != null) {
            experience.onCreate(this);
        }
        // The reported delay is trigger minus now; a trigger of now plus 5e9 reports about 5e9 ns.
        TaskReporter.report(getKey(), actualTaskHashCode, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    public ScheduledTask(Runnable r, long triggerTime, boolean isLogging) {
        super(r, null);
        sequenceNumber = sequencer.getAndIncrement();
        actualTask = r;
        this.triggerTime = triggerTime;
        // A period of 0 makes the task one-shot, see isPeriodic.
        this.period = 0;
        actualTaskName = getKey();
        actualTaskHashCode = r.hashCode();
        this.isLogging = isLogging;
        if (isLogging && experience != null) {
            experience.onCreate(this);
        }
        TaskReporter.report(getKey(), actualTaskHashCode, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    public ScheduledTask(Callable<V> r, long triggerTime, long period, boolean isLogging) {
        super(r);
        sequenceNumber = sequencer.getAndIncrement();
        actualTask = r;
        this.triggerTime = triggerTime;
        this.period = period;
        actualTaskName = getKey();
        actualTaskHashCode = r.hashCode();
        this.isLogging = isLogging;
        if (isLogging && experience != null) {
            experience.onCreate(this);
        }
        TaskReporter.report(getKey(), actualTaskHashCode, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    public ScheduledTask(Callable<V> r, long triggerTime, boolean isLogging) {
        super(r);
        sequenceNumber = sequencer.getAndIncrement();
        actualTask = r;
        this.triggerTime = triggerTime;
        this.period = 0;
        actualTaskName = getKey();
        actualTaskHashCode = r.hashCode();
        this.isLogging = isLogging;
        if (isLogging && experience != null) {
            experience.onCreate(this);
        }
        TaskReporter.report(getKey(), actualTaskHashCode, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    /**
     * Detects a worker thread left with a prepared looper by the task and
     * either clears it or records an error, depending on the monitor.
     */
    private void checkLooper(Looper looper) {
        LooperMonitor monitor = ThreadPoolConfig.looperMonitor;

        // The looper argument was captured before the task ran, so this only flags a Looper that
        // the task itself prepared on a pooled, non-main thread.
        if (monitor.isEnabled() && UiThreadId != Thread.currentThread().getId() && Looper.myLooper() != null && looper == null) {
            monitor.report(Thread.currentThread(), getKey());

            try {
                if (monitor.shouldClearLooper()) {
                    ((ThreadLocal) ReflectUtil.getStaticField(
                            Looper.class, "sThreadLocal")).set(null);
                } else if (monitor.shouldThrow()) {
                    // Thrown inside the try on purpose: the catch stores it so checkThrow raises
                    // it after reporting is done.
                    throw new RuntimeException("this task has prepared looper, is not " + getKey());
                }
            } catch (Exception e) {
                // This also catches failures of the reflective field access itself.
                throwable = e;
            }
        }
    }

    /**
     * Checked throwables are wrapped in Error so they can leave run, whose signature declares
     * none.
     */
    private void checkThrow() {
        if (throwable == null) {
            return;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else if (throwable instanceof Error) {
            throw (Error) throwable;
        } else {
            throw new Error(throwable);
        }
    }

    /**
     * Returns true only when a periodic run finished without throwing or being cancelled; the next
     * trigger time is then set and the caller requeues the task. One-shot runs and cancellations
     * return false.
     */
    private boolean doRun() {
        boolean periodic = isPeriodic();

        if (!canRunInCurrentRunState(periodic)) {
            cancel(false);
        } else if (!periodic) {
            super.run();
        } else if (super.runAndReset()) {
            setNextRunTime();
            return true;
        }
        return false;
    }

    private long triggerTime(long delay) {
        // The delay is clamped to Long.MAX_VALUE >> 1 so the sum with nanoTime cannot overflow and
        // trigger differences in compareTo stay in range.
        return System.nanoTime() +
                ((delay < Long.MAX_VALUE >> 1) ? delay : Long.MAX_VALUE >> 1);
    }

    /**
     * Returns true if can run a task given current run state
     *
     * @param periodic true if the task is periodic, false if one-shot
     */
    boolean canRunInCurrentRunState(boolean periodic) {
        // The periodic flag is ignored; only the pool's stopped state matters, and pool must be
        // non-null.
        return !pool.isStopped();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // super.cancel returns false once the future has completed or was already cancelled, so
        // the listener, report and removal happen at most once.
        boolean result = super.cancel(mayInterruptIfRunning);

        if (result) {
            state = TaskState.CANCEL;

            if (isLogging && experience != null) {
                experience.onCancel(this);
            }
            TaskReporter.report(getKey(), actualTaskHashCode, getState(), 0, 0, "", isLogging);
            if (pool != null) {
                // Removes a queued task so the pool does not keep or later dispatch it.
                pool.remove(this);
            }
        }
        return result;
    }

    @Override
    public int compareTo(Delayed other) {
        if (other == this) // compare zero if same object
        {
            return 0;
        }
        if (other instanceof ScheduledTask) {
            ScheduledTask x = (ScheduledTask) other;
            // An earlier trigger sorts first; on equal triggers the lower sequence number wins,
            // e.g. sequence numbers 3 versus 7 give -1. Two distinct ScheduledTasks never compare
            // as 0.
            long diff = triggerTime - x.triggerTime;

            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else if (sequenceNumber < x.sequenceNumber) {
                return -1;
            } else {
                return 1;
            }
        }
        // For other Delayed types only the remaining delays are compared, and equal delays give 0.
        long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);

        return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
    }

    @Override
    protected void done() {
        super.done();
        // Runs after any completion, including cancellation, releasing the wrapped task.
        actualTask = null;
    }

    @Override
    public String dump() {
        return String.format("{%s [state=%s, costThreadTimeMs=%s, durationMs=%s, delayedTimeMs=%s, waitTimeMs=%s]}"
                , getKey(), getState(), getCostThreadTime(), getCostUpdateTime(), getDelayedTime(), getWaitTime());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A task collected before it ever ran is cancelled, so listeners and the reporter still
        // see it end.
        if (state == TaskState.CREATED || state == TaskState.WAITING) {
            cancel(false);
        }
    }

    public Object getActualTask() {
        return actualTask;
    }

    public int getActualTaskHashCode() {
        return actualTaskHashCode;
    }

    @Override
    public long getCostThreadTime() {
        // Before COMPLETE or ERROR the field still holds a start stamp or 0, so 0 is returned
        // instead.
        if (getState() == TaskState.COMPLETE || getState() == TaskState.ERROR) {
            return threadTime;
        }
        return 0;
    }

    @Override
    public long getCostUpdateTime() {
        if (getState() == TaskState.COMPLETE || getState() == TaskState.ERROR) {
            return time;
        }
        return 0;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Negative once the trigger time has passed.
        return unit.convert(triggerTime - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public long getDelayedTime() {
        return Math.max(0, getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public String getKey() {
        // The cached name wins; the wrapped task is consulted only when no name was cached.
        String key = actualTaskName;

        if (key == null) {
            if (actualTask instanceof IScheduledKey) {
                key = ((IScheduledKey) actualTask).getKey();
            } else {
                key = actualTask.getClass().getName();
            }
        }
        return key;
    }

    @Override
    public V getNoThrow() {
        try {
            // Cancellation, interruption and task failure all yield null, which cannot be told
            // apart from a null result.
            return get();
        } catch (Exception e) {
            return null;
        }
    }

    public PolicyInfo getPolicyInfo() {
        if (policyInfo == null) {
            // Looked up lazily by name on the first call and cached for the task's lifetime.
            policyInfo = scheduledPolicy.getPolicyInfo(actualTaskName);
        }
        return policyInfo;
    }

    public TaskPool getPool() {
        return pool;
    }

    public SchedulePolicy getScheduledPolicy() {
        return scheduledPolicy;
    }

    public long[] getScheduledTime() {
        // Unlike getCostThreadTime, only COMPLETE yields values; any other state yields {0, 0}.
        if (state == TaskState.COMPLETE) {
            return new long[]{threadTime, time};
        }
        return new long[2];
    }

    @Override
    public TaskState getState() {
        return state;
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public long getWaitTime() {
        // Queue time minus any remaining delay, so a scheduled delay is not counted as waiting.
        // Attached at uptime 1000 and run at 1300 with the trigger passed: 300 - 0 = 300.
        return getState().priority > TaskState.CREATED.priority ? Math.max(0, waitTime - getDelayedTime()) : 0;
    }

    public boolean increaseDelay() {
        // A negative delay from the policy means no more retries; run then marks the task THROW.
        long value = scheduledPolicy.nextDelay(getPolicyInfo(), TimeUnit.NANOSECONDS);

        if (value >= 0) {
            triggerTime = System.nanoTime() + value;
            return true;
        }
        return false;
    }

    public boolean isAvailable() {
        return scheduledPolicy.checkAvailable(getPolicyInfo());
    }

    @Override
    public boolean isPeriodic() {
        return period != 0;
    }

    public void onAttachToPool(TaskPool pool) {
        this.pool = pool;
        // The attach stamp that run later turns into elapsed queue time.
        waitTime = SystemClock.uptimeMillis();
    }

    @Override
    public void run() {
        if (isCancelled()) {
            return;
        }
        // When the policy refuses, the task is delayed and requeued with its new trigger time, or
        // ends as THROW; in both cases the work does not run on this call.
        if (!isAvailable()) {
            if (increaseDelay()) {
                setState(TaskState.WAITING);
                pool.requeue(this);

                if (isLogging && experience != null) {
                    experience.onWait(this);
                }
                // Reports the policy's state, not the task's state, for this deferral.
                TaskReporter.report(getKey(), actualTaskHashCode, getPolicyInfo().getState(),
                        triggerTime - System.nanoTime(), getPool().getPoolName());
            } else {
                state = TaskState.THROW;

                if (isLogging && experience != null) {
                    experience.onThrow(this);
                }
                TaskReporter.report(getKey(), actualTaskHashCode, getState(), 0, 0, getPool().getPoolName(), isLogging);
            }
            return;
        }
        time = SystemClock.uptimeMillis();
        waitTime = time - waitTime;
        // Thread-clock time counts only this thread's CPU time, so the difference excludes time
        // spent blocked or descheduled.
        threadTime = SystemClock.currentThreadTimeMillis();
        state = TaskState.RUNNING;
        TaskReporter.report(getKey(), actualTaskHashCode, getState(), time, threadTime, getPool().getPoolName(), isLogging);

        if (isLogging && experience != null) {
            experience.onRun(this);
        }

        boolean isNeedReQueue;
        // Captured before the task runs so checkLooper can tell a Looper the task prepared from
        // one the thread already had.
        Looper looper = Looper.myLooper();

        thread = Thread.currentThread();
        try {
            // Exceptions from the wrapped task itself are caught by FutureTask and go through
            // setException; this catch covers throws outside that, finishing timing and reports
            // before rethrowing.
            isNeedReQueue = doRun();
        } catch (Throwable e) {
            time = SystemClock.uptimeMillis() - time;
            threadTime = SystemClock.currentThreadTimeMillis() - threadTime;

            // ERROR can only come from setException during the task; otherwise the run is recorded
            // as COMPLETE.
            if (state != TaskState.ERROR) {
                state = TaskState.COMPLETE;
            }
            if (experience != null) {
                switch (state) {
                    case ERROR:
                        if (isLogging) {
                            experience.onError(this);
                        }
                        TaskReporter.report(getKey(), actualTaskHashCode, getThrowable());
                        break;
                    case COMPLETE:
                        if (isLogging) {
                            experience.onComplete(this, threadTime, time);
                        }
                        TaskReporter.report(getKey(), actualTaskHashCode, getState(), time, threadTime, getPool().getPoolName(), isLogging);
                        break;
                }
            }
            checkLooper(looper);
            // A stored throwable, if any, is thrown here in preference to e.
            checkThrow();
            throw e;
        }
        time = SystemClock.uptimeMillis() - time;
        threadTime = SystemClock.currentThreadTimeMillis() - threadTime;

        // Same completion bookkeeping as the exceptional path, for the normal return.
        if (state != TaskState.ERROR) {
            state = TaskState.COMPLETE;
        }
        if (experience != null) {
            switch (state) {
                case ERROR:
                    if (isLogging) {
                        experience.onError(this);
                    }
                    TaskReporter.report(getKey(), actualTaskHashCode, getThrowable());
                    break;
                case COMPLETE:
                    if (isLogging) {
                        experience.onComplete(this, threadTime, time);
                    }
                    TaskReporter.report(getKey(), actualTaskHashCode, getState(), time, threadTime, getPool().getPoolName(), isLogging);
                    break;
            }
        }
        // doRun has already moved triggerTime forward; onCreate is fired again so listeners see
        // each repetition as a new task.
        if (isNeedReQueue) {
            if (isLogging && experience != null) {
                experience.onCreate(this);
            }
            pool.requeue(this);
        }
        checkLooper(looper);
        // Rethrows a task failure or looper error on the worker thread after all reporting, in
        // addition to the exception stored in the future.
        checkThrow();
    }

    @Override
    protected void setException(Throwable throwable) {
        // FutureTask calls this when the wrapped work throws, so the ERROR state and throwable are
        // set before run's bookkeeping reads them.
        super.setException(throwable);
        state = TaskState.ERROR;
        this.throwable = throwable;
    }

    protected void setNextRunTime() {
        long p = period;

        // Fixed rate steps from the previous trigger regardless of run length, e.g. a trigger of
        // 1000 with period 500 gives 1500. Fixed delay (period -500) gives now + 500.
        if (p > 0) {
            triggerTime += p;
        } else {
            triggerTime = triggerTime(-p);
        }
    }

    public void setState(TaskState state) {
        this.state = state;
    }
}
