/*
 * Runs tasks on daemon threads, one per processor, once the signals they wait on are cleared.
 * Submitting a task marks each of its waiting signals in SIGNAL_SET with the submission time. When
 * a task whose notify is that signal finishes, the mark is removed. Workers poll one shared queue
 * and run a task only when none of its signals carries a mark younger than CONFIRMED_TIMEOUT;
 * otherwise they put it back at the tail.
 */
package golog.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按信号依赖关系执行任务的线程执行器
 */
public class DagExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DagExecutor.class);

    /**
     * One hour in milliseconds. A mark older than this no longer blocks its waiters.
     */
    private static final long CONFIRMED_TIMEOUT = 60 * 60 * 1000L;

    private static final Queue<DagRunnable> QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Maps each signal to the time in milliseconds when a waiting task was submitted. A fresh
     * entry means some task is still waiting for that signal to be issued.
     */
    private static final Map<Object, Long> SIGNAL_SET = new ConcurrentHashMap<>(16384);

    static {
        int threads = Runtime.getRuntime().availableProcessors();
        for (int i=0; i<threads; i++) {
            Thread t = new Thread(()->{
                while (true) {
                    try {
                        DagRunnable cr = QUEUE.poll();
                        if (cr != null) {
                            boolean catchSignal = true;
                            if (cr.waitings != null) {
                                // For example, a mark set 59 minutes ago blocks the task, and one
                                // set 61 minutes ago does not.
                                long timestamp = System.currentTimeMillis() - CONFIRMED_TIMEOUT;
                                for (Object signal : cr.waitings) {
                                    Long n = SIGNAL_SET.get(signal);
                                    if (n != null && n >= timestamp) {
                                        catchSignal = false;
                                        break;
                                    }
                                }
                            }
                            if (catchSignal) {
                                try {
                                    cr.task.run();
                                } finally {
                                    // The notify signal is cleared in finally, so waiters are
                                    // released even when the task threw.
                                    if (cr.notify != null) {
                                        SIGNAL_SET.remove(cr.notify);
                                    }
                                    if (cr.waitings != null) {
                                        // 只清除过期的标记, 未过期的是之后提交的任务在等待新的信号
                                        long expired = System.currentTimeMillis() - CONFIRMED_TIMEOUT;
                                        // Returning null from computeIfPresent deletes the entry,
                                        // so only marks past the timeout are removed.
                                        cr.waitings.forEach(signal -> SIGNAL_SET.computeIfPresent(signal, (s, n) -> n < expired ? null : n));
                                    }
                                }
                            } else {
                                // The task is requeued at the tail, so other tasks are polled
                                // before it is checked again.
                                QUEUE.add(cr);
                            }
                        } else {
                            Thread.sleep(1L);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("DagExecutor执行任务时报错", e);
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    public static void execute(Runnable task, Object notify, Object... waitings) {
        // A null or empty varargs list means the task waits on nothing.
        execute(waitings != null && waitings.length > 0 ? Stream.of(waitings).collect(Collectors.toSet()) : null, notify, task);
    }

    public static void execute(Collection<?> waitings, Object notify, Runnable task) {
        Objects.requireNonNull(task);
        DagRunnable cr = new DagRunnable();
        cr.notify = notify;
        cr.task = task;
        if (waitings != null) {
            Set<Object> signals = new HashSet<>(waitings);
            // A task is never made to wait on its own notify signal.
            if (cr.notify != null && signals.contains(cr.notify)) {
                signals.remove(cr.notify);
            }
            if (!signals.isEmpty()) {
                // All signals of one submission share one timestamp. Submitting again on a signal
                // that is already marked refreshes the mark.
                Long timestamp = System.currentTimeMillis();
                cr.waitings = signals;
                Map<Object, Long> signalTimes = signals.stream().collect(Collectors.toMap(o->o, o->timestamp, (a, b)->b));
                SIGNAL_SET.putAll(signalTimes);
            }
        }
        QUEUE.add(cr);
    }

    /**
     * 依赖于多个信号的任务
     */
    static class DagRunnable {
        volatile Set<?> waitings;     // waiting for signals
        volatile Object notify;      // issued signal when execution completed
        volatile Runnable task;      // task to run
    }
}
