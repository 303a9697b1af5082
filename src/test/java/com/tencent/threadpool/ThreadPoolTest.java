/*
 * Drives the pool through ThreadPool.INSTANCE and ThreadPool.PROFILE under Robolectric. The tests
 * cover routing, tag serials, delays, cycles, forked executors, removal, shutdown, dumps, task
 * states, listener events and Looper checks. Each test starts a fresh pool with one general
 * thread, so general tasks run strictly one after another. Named tasks record their key into
 * order, and blocking ones hold their thread on the shared gate until the test opens it.
 * Main-thread work runs only when the test idles the main Looper.
 */
package com.tencent.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.tencent.luggage.wxa.gh.ExperienceListener;
import com.tencent.threadpool.factory.ExperienceHolder;
import com.tencent.threadpool.g.LooperMonitor;
import com.tencent.threadpool.runnable.FutureEx;
import com.tencent.threadpool.runnable.IBindFuture;
import com.tencent.threadpool.runnable.IScheduledKey;
import com.tencent.threadpool.runnable.ScheduledTask;
import com.tencent.threadpool.runnable.TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {
    /**
     * Saved once so stop can undo a test's swap of the global monitor.
     */
    private static final LooperMonitor DEFAULT_MONITOR = ThreadPoolConfig.looperMonitor;
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<String> order = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() {
        a config = new a();
        // One general thread makes general tasks queue behind each other, which the order and dump
        // checks count on.
        config.generalPoolSize = 1;
        ThreadPool.initialize(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void stop() {
        // Open the gate before shutting down so a blocked task returns at once instead of waiting
        // to be interrupted.
        gate.countDown();
        ThreadPool.INSTANCE.shutdownNow();
        // Reset the globals so one test's listener or monitor doesn't carry into the next.
        ExperienceHolder.listener = null;
        ThreadPoolConfig.looperMonitor = DEFAULT_MONITOR;
    }

    /** A task named key that records its key and waits for the gate. */
    private Named blocking(String key) {
        return new Named(key, true);
    }

    private Named quick(String key) {
        return new Named(key, false);
    }

    /**
     * Implements IScheduledKey so the pool reports key as the task's name in dumps, counts and
     * events.
     */
    private class Named implements Runnable, IScheduledKey {
        final String key;
        final boolean blocks;

        Named(String key, boolean blocks) {
            this.key = key;
            this.blocks = blocks;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public void run() {
            order.add(key);
            if (blocks) {
                try {
                    // An interrupt from shutdownNow also ends the wait, and the interrupt is
                    // swallowed.
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to five seconds, then fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(5);
        }
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    @Test
    public void startKeepsConfigAndProfile() {
        a config = new a();
        // initialize can run again over a live pool, and the new config replaces the one from
        // start.
        ThreadPool.initialize(RuntimeEnvironment.getApplication(), config);
        assertSame(config, ThreadPool.INSTANCE.getConfig());
        // The API view and the profile view are one object.
        assertSame(ThreadPool.INSTANCE, ThreadPool.PROFILE);
    }

    @Test
    public void executeRunsNowOrAfterDelayAndCancels() throws Exception {
        ThreadPoolApi pool = ThreadPool.INSTANCE;
        // With one general thread, the name seen is general#1.
        assertEquals("general#1", pool.execute(ThreadPoolTest::threadName).get(5, TimeUnit.SECONDS));
        FutureEx<?> plain = pool.execute(quick("plain"));
        // A Runnable's future yields null once it is done.
        assertNull(plain.get(5, TimeUnit.SECONDS));
        assertTrue(plain.isDone());

        long start = System.nanoTime();
        assertEquals(Integer.valueOf(7), pool.executeDelay(() -> 7, 200).get(5, TimeUnit.SECONDS));
        // The delay counts from submission, so at least 200 ms pass before the result arrives.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));

        FutureEx<?> cancelled = pool.executeDelay(quick("never"), 200);
        // Cancelling before the trigger time succeeds, and getNoThrow then gives null instead of
        // throwing.
        assertTrue(cancelled.cancel(false));
        assertNull(cancelled.getNoThrow());
        // Sleeping past the 200 ms trigger shows the cancelled task never ran later.
        Thread.sleep(300);
        assertFalse(order.contains("never"));
    }

    @Test
    public void taggedTasksRunOneAtATimeInOrderWithFrontFirst() throws Exception {
        ThreadPoolApi pool = ThreadPool.INSTANCE;
        // Four tasks of tag t go to three pools. 1 blocks, so the rest wait in the serial, and
        // front jumps ahead of 2 and 3 but not ahead of the running 1.
        pool.io(blocking("1"), "t");
        pool.compute(quick("2"), "t");
        pool.execute(quick("3"), "t");
        pool.executeAtFront(quick("front"), "t");
        waitUntil(() -> !order.isEmpty());
        // The extra wait shows no other task of t starts while 1 still runs.
        Thread.sleep(100);
        assertEquals(Arrays.asList("1"), order);
        gate.countDown();
        // A last task of the same tag ends only after every earlier one, so its get marks the
        // point where order is complete.
        pool.execute(() -> 0, "t").get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("1", "front", "2", "3"), order);
    }

    @Test
    public void computeAndIoRunOnTheirPools() throws Exception {
        ThreadPoolApi pool = ThreadPool.INSTANCE;
        // Thread names show the pool: hot# for compute, and cold# for io and persist, with or
        // without delay and tag.
        assertTrue(pool.compute(ThreadPoolTest::threadName).get(5, TimeUnit.SECONDS).startsWith("hot#"));
        assertTrue(pool.computeDelay(ThreadPoolTest::threadName, 10, "c").get(5, TimeUnit.SECONDS).startsWith("hot#"));
        assertTrue(pool.io(ThreadPoolTest::threadName).get(5, TimeUnit.SECONDS).startsWith("cold#"));
        assertTrue(pool.ioDelay(ThreadPoolTest::threadName, 10, "i").get(5, TimeUnit.SECONDS).startsWith("cold#"));
        assertTrue(pool.persist(ThreadPoolTest::threadName).get(5, TimeUnit.SECONDS).startsWith("cold#"));
        assertTrue(pool.persistDelay(ThreadPoolTest::threadName, 10).get(5, TimeUnit.SECONDS).startsWith("cold#"));
    }

    @Test
    public void uiRunsOnMainThreadAfterDelayOrAtFront() throws Exception {
        ThreadPoolApi pool = ThreadPool.INSTANCE;
        // ui tasks sit on the main Looper until idle runs them.
        FutureEx<Boolean> onMain = pool.ui(() -> Looper.myLooper() == Looper.getMainLooper());
        pool.ui(quick("back"));
        // Posted at the front of the queue, so it runs before back, which was posted earlier.
        pool.uiAtFront(quick("front"));
        // idle runs only messages that are due, so the 1000 ms task stays queued until idleFor
        // moves the clock to it.
        pool.uiDelay(quick("late"), 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A zero timeout is enough because idle has already run the task.
        assertTrue(onMain.get(0, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("front", "back"), order);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("front", "back", "late"), order);
    }

    @Test
    public void cycleRepeatsAtFixedDelayOrRateUntilCancelled() throws Exception {
        List<Long> delayStarts = Collections.synchronizedList(new ArrayList<>());
        List<Long> rateStarts = Collections.synchronizedList(new ArrayList<>());
        // The default config gives four general threads, so the two cycles don't wait for each
        // other.
        ThreadPool.initialize(RuntimeEnvironment.getApplication(), new a());
        // Each run sleeps 60 ms against a 100 ms interval.
        FutureEx<?> delay = ThreadPool.INSTANCE.cycle(() -> sleepRecording(delayStarts), 0, 100);
        FutureEx<?> rate = ThreadPool.INSTANCE.cycleRate(() -> sleepRecording(rateStarts), 0, 100);
        waitUntil(() -> delayStarts.size() >= 4 && rateStarts.size() >= 4);
        assertTrue(delay.cancel(false));
        assertTrue(rate.cancel(false));
        // A fixed delay counts from the end of each 60 ms run, a fixed rate from the first start.
        assertTrue(delayStarts.get(3) - delayStarts.get(0) >= TimeUnit.MILLISECONDS.toNanos(480));
        // Rate: starts come about 100 ms apart, so three gaps total about 300 ms. The delay case
        // above needs 3 × (60 + 100) = 480 ms.
        assertTrue(rateStarts.get(3) - rateStarts.get(0) < TimeUnit.MILLISECONDS.toNanos(480));
        // The first pause lets a run that had already started finish. After it the count must hold
        // still, showing the cancelled cycle is not put back.
        Thread.sleep(50);
        int runs = rateStarts.size();
        Thread.sleep(300);
        assertEquals(runs, rateStarts.size());
        // After cancel, no cycle is left waiting in the general queue.
        assertTrue(ThreadPool.PROFILE.dumpWaitingTask().get("general").isEmpty());
    }

    private static void sleepRecording(List<Long> starts) {
        starts.add(System.nanoTime());
        try {
            Thread.sleep(60);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void forkedExecutorsCarryTheirNameAndOrder() throws Exception {
        b single = ThreadPool.INSTANCE.forkSingleExecutorService("single");
        // One thread runs these in submission order, and 1 holds it until the gate opens.
        single.execute(blocking("1"));
        single.execute(quick("2"));
        single.execute(quick("3"));
        gate.countDown();
        // submit queues behind 1 to 3, so its result shows they all ran, on thread single#1.
        assertEquals("single#1", single.submit(ThreadPoolTest::threadName).get(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("1", "2", "3"), order);
        single.shutdownNow();

        b fork = ThreadPool.INSTANCE.forkExecutorService("fork", 1, 1);
        CountDownLatch held = new CountDownLatch(1);
        // This task takes the only thread while the next two are queued.
        fork.execute(() -> await(held));
        // Due one second from now, so sooner, which is due at once, overtakes it in the DelayQueue
        // though it was added later.
        ScheduledTask<?> later = new ScheduledTask<>(quick("later"), System.nanoTime() + 1_000_000_000L, true);
        fork.execute(later);
        fork.execute(quick("sooner"));
        held.countDown();
        // Five entries: the three from single, plus sooner and later.
        waitUntil(() -> order.size() == 5);
        assertEquals(Arrays.asList("1", "2", "3", "sooner", "later"), order);
        fork.shutdownNow();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void removeByDropsWaitingTasksOfAKnownTag() throws Exception {
        ThreadPool.INSTANCE.execute(blocking("1"), "r");
        // dropped waits in serial r behind the blocking 1.
        ThreadPool.INSTANCE.execute(quick("dropped"), "r");
        assertTrue(ThreadPool.INSTANCE.removeBy("r"));
        // An unused tag has no serial, so nothing is removed and the result is false.
        assertFalse(ThreadPool.INSTANCE.removeBy("unknown"));
        assertTrue(ThreadPool.PROFILE.dumpSerialQueueTask("r").get("r").isEmpty());
        gate.countDown();
        // A new task of r runs after 1 ends, and order shows dropped never ran.
        ThreadPool.INSTANCE.execute(() -> 0, "r").get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("1"), order);
    }

    @Test
    public void shutdownHappensOnceAndDropsQueuedWork() throws Exception {
        // A delayed general task and a main-thread task are both pending at shutdown.
        ThreadPool.INSTANCE.executeDelay(quick("queued"), 100);
        ThreadPool.INSTANCE.ui(quick("ui"));
        assertFalse(ThreadPool.INSTANCE.isShutdown());
        assertTrue(ThreadPool.INSTANCE.shutdownNow());
        assertTrue(ThreadPool.INSTANCE.isShutdown());
        assertFalse(ThreadPool.INSTANCE.shutdownNow());
        // After shutdown, a ui task comes back already cancelled.
        FutureEx<?> afterUi = ThreadPool.INSTANCE.ui(quick("after"));
        // Idling the main Looper and sleeping past the 100 ms delay show that no pending task ran.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertTrue(order.isEmpty());
        assertTrue(afterUi.isCancelled());
    }

    @Test
    public void dumpsListRunningWaitingAndSerialTasks() throws Exception {
        c_2 profile = ThreadPool.PROFILE;
        // run takes the only general thread, so the next general tasks stay queued.
        ThreadPool.INSTANCE.execute(blocking("run"));
        waitUntil(() -> Integer.valueOf(1).equals(profile.dumpRunningTask().get("run")));
        ThreadPool.INSTANCE.execute(quick("once"));
        ThreadPool.INSTANCE.execute(quick("twice"));
        ThreadPool.INSTANCE.execute(quick("twice"));
        ThreadPool.INSTANCE.ioDelay(quick("io"), 10_000);
        List<Pair<String, Integer>> general = profile.dumpWaitingTask().get("general");
        // Waiting tasks are grouped by key with their counts. Here twice, with two entries, is
        // listed before once.
        assertEquals("[(twice -> 2), (once -> 1)]", general.toString());
        // The 10 s delay keeps io waiting in the cold queue.
        assertEquals("[(io -> 1)]", profile.dumpWaitingTask().get("cold").toString());

        ThreadPool.INSTANCE.compute(blocking("s1"), "s");
        // s1 holds a hot thread, so s2 and s3 wait in serial s, while o registers a second serial,
        // other.
        ThreadPool.INSTANCE.compute(quick("s2"), "s");
        ThreadPool.INSTANCE.compute(quick("s3"), "s");
        ThreadPool.INSTANCE.compute(quick("o"), "other");
        // Only queued tasks are listed, not the running s1.
        assertEquals(Arrays.asList("s2", "s3"), profile.dumpSerialQueueTask("s").get("s"));
        // A named tag gives a map holding just that tag.
        assertEquals(1, profile.dumpSerialQueueTask("s").size());
        // A null tag lists every registered serial, including one with nothing queued.
        assertEquals(new HashSet<>(Arrays.asList("s", "other")), profile.dumpSerialQueueTask(null).keySet());
        // A tag with no serial gives an empty map.
        assertTrue(profile.dumpSerialQueueTask("none").isEmpty());

        gate.countDown();
        // When run ends its count reaches zero, and the key leaves the running map.
        waitUntil(() -> !profile.dumpRunningTask().containsKey("run"));
    }


    @Test
    public void taskGoesThroughItsStatesAndFailsItsFuture() throws Exception {
        List<FutureEx<?>> bound = new ArrayList<>();
        // Bound receives its own future before it is attached to any pool.
        class Bound extends Named implements IBindFuture {
            Bound() {
                super("bound", true);
            }

            @Override
            public void onBindFuture(FutureEx<?> future) {
                assertNull(((ScheduledTask<?>) future).getPool());
                bound.add(future);
            }
        }
        ScheduledTask<?> task = (ScheduledTask<?>) ThreadPool.INSTANCE.execute(new Bound());
        // The future handed to onBindFuture is the same object that execute returns.
        assertSame(task, bound.get(0));
        assertEquals("bound", task.getKey());
        // The gate keeps the task RUNNING long enough to be seen.
        waitUntil(() -> task.getState() == TaskState.RUNNING);
        gate.countDown();
        waitUntil(() -> task.getState() == TaskState.COMPLETE);
        assertTrue(task.dump().startsWith("{bound [state=COMPLETE"));

        // A throwing task fails its future. get wraps the cause in ExecutionException, the state
        // turns ERROR and getNoThrow gives null.
        ScheduledTask<?> failing = (ScheduledTask<?>) ThreadPool.INSTANCE.execute(() -> {
            throw new IllegalStateException("boom");
        });
        try {
            failing.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
        assertEquals(TaskState.ERROR, failing.getState());
        assertNull(failing.getNoThrow());

        ScheduledTask<?> waiting = (ScheduledTask<?>) ThreadPool.INSTANCE.executeDelay(quick("waiting"), 10_000);
        // A task still waiting for its trigger time stays CREATED and appears in the waiting dump.
        assertEquals(TaskState.CREATED, waiting.getState());
        assertEquals("[(waiting -> 1)]", ThreadPool.PROFILE.dumpWaitingTask().get("general").toString());
        waiting.cancel(false);
        // Cancel moves it to CANCEL and out of the queue, and get then throws
        // CancellationException.
        assertEquals(TaskState.CANCEL, waiting.getState());
        assertTrue(ThreadPool.PROFILE.dumpWaitingTask().get("general").isEmpty());
        try {
            waiting.get();
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test
    public void waitTimeCountsFromAttachToStart() throws Exception {
        TaskInfo task = (TaskInfo) ThreadPool.INSTANCE.ui(quick("ui"));
        // Advancing the shadow clock before idle puts 500 ms between attach and run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaskState.COMPLETE, task.getState());
        // The wait is reported in milliseconds, 500 here.
        assertEquals(500, task.getWaitTime());
        assertTrue(task.dump().endsWith("waitTimeMs=500]}"));
    }

    @Test
    public void listenerHearsEachTaskEvent() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ExperienceHolder.listener = new ExperienceListener() {
            private void add(ScheduledTask task, String event) {
                // Filtering by key records only the tasks this test sends.
                if (task.getKey().startsWith("heard")) {
                    events.add(task.getKey() + ":" + event);
                }
            }

            @Override
            public void onCreate(ScheduledTask task) {
                add(task, "create");
            }

            @Override
            public void onComplete(ScheduledTask task, long threadTime, long cost) {
                add(task, "complete");
            }

            @Override
            public void onCancel(ScheduledTask task) {
                add(task, "cancel");
            }

            @Override
            public void onRun(ScheduledTask task) {
                add(task, "run");
            }

            @Override
            public void onError(ScheduledTask task) {
                add(task, "error");
            }

            @Override
            public void onThrow(ScheduledTask task) {
                add(task, "throw");
            }

            @Override
            public void onWait(ScheduledTask task) {
                add(task, "wait");
            }
        };
        ThreadPool.INSTANCE.ui(quick("heard"));
        shadowOf(Looper.getMainLooper()).idle();
        // A delayed task cancelled before its 100 ms pass gives create, then cancel, with no run.
        ThreadPool.INSTANCE.uiDelay(quick("heard-cancelled"), 100).cancel(false);
        // The plain task gives create, run and complete with no wait event, followed by the
        // cancelled one's two events.
        assertEquals(Arrays.asList("heard:create", "heard:run", "heard:complete",
                "heard-cancelled:create", "heard-cancelled:cancel"), events);
    }

    @Test
    public void looperPreparedByATaskIsClearedOrFailsIt() throws Exception {
        Runnable prepare = Looper::prepare;
        // The default monitor clears the prepared Looper, so the next task on the single general
        // thread sees none.
        ThreadPool.INSTANCE.execute(prepare).get(5, TimeUnit.SECONDS);
        assertNull(ThreadPool.INSTANCE.execute((Callable<Looper>) Looper::myLooper).get(5, TimeUnit.SECONDS));

        // This monitor does not clear the Looper but throws, so the task that prepares one fails.
        ThreadPoolConfig.looperMonitor = new LooperMonitor(true, false, true);
        ScheduledTask<?> failing = (ScheduledTask<?>) ThreadPool.INSTANCE.execute(prepare);
        // The one general thread runs tasks in order, so this get returns only after the failing
        // task has ended.
        ThreadPool.INSTANCE.execute(() -> 0).get(5, TimeUnit.SECONDS);
        // The failure is kept on the task and read through getThrowable; execute itself does not
        // throw.
        assertTrue(failing.getThrowable().getMessage().startsWith("this task has prepared looper"));
    }
}
