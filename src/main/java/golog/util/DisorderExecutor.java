/*
 * An Executor that runs commands from one priority queue on 1 to 64 worker threads, ordered by a
 * computed number and not strictly by arrival. Each submitting thread maps, by the low 8 bits of
 * its id, to one of 256 SubmiterThread slots. Workers hold that slot's lock while running a
 * command, so commands from one slot do not run at the same time. Submissions made while their
 * slot is running get a growing offset added to their order, which pushes them behind other work.
 */
package golog.util;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DisorderExecutor implements Executor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisorderExecutor.class);

    final PriorityBlockingQueue<DisorderRunnable> queue = new PriorityBlockingQueue<>();

    final SubmiterThread[] submitters = Stream.generate(SubmiterThread::new).limit(256).toArray(SubmiterThread[]::new);

    final AtomicLong order = new AtomicLong(0L);

    final int nThreads;

    public DisorderExecutor(int nThreads) {
        // The thread count is clamped to the range 1 to 64; for example, 0 gives 1 and 100 gives
        // 64.
        this.nThreads = Math.max(1, Math.min(nThreads, 64));
        GologThreadFactory tf = new GologThreadFactory();
        Stream.generate(()->tf.newThread(()->{
            while (true) {
                DisorderRunnable dr = queue.poll();
                if (dr != null) {
                    // Thread ids that differ only above the low 8 bits share a slot and therefore
                    // share its lock.
                    SubmiterThread submitter = submitters[(int) (dr.submitThreadId & 0xFF)];
                    synchronized (submitter.lock) {
                        submitter.running = true;
                        try {
                            dr.command.run();
                        } catch (Exception e) {
                            LOGGER.warn("caught exception while executing", e);
                        } finally {
                            submitter.running = false;
                        }
                    }
                }
                try {
                    // The worker sleeps 1 ms only when the queue was empty. An interrupt sets the
                    // flag again, and the loop keeps running.
                    Thread.sleep(dr != null ? 0L : 1L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        })).limit(this.nThreads).forEach(Thread::start);
    }

    @Override
    public void execute(Runnable command) {
        if (command == null) return;
        long submitterId = Thread.currentThread().getId();
        SubmiterThread submitter = submitters[(int) (submitterId & 0xFF)];
        long order;
        // For example, with nThreads 4 a busy slot's offset grows from 0 to 4, so this command's
        // order is the global counter plus 4. The offset is kept and grows by 4 more on each
        // submission made while the slot is busy.
        if (submitter.running) {
            order = this.order.getAndIncrement() + submitter.orderIncrease.addAndGet(nThreads);
        } else {
            order = this.order.getAndIncrement() + submitter.orderIncrease.get();
        }
        queue.offer(new DisorderRunnable(order, submitterId, command));
    }

    static class SubmiterThread {
        volatile boolean running = false;

        /**
         * A worker holds this lock while it runs a command from this slot.
         */
        final Object lock = new Object();   // 保证顺序

        final AtomicLong orderIncrease = new AtomicLong(0L);

    }

    static class DisorderRunnable implements Comparable<DisorderRunnable> {
        final long order;
        final long submitThreadId;
        final Runnable command;

        DisorderRunnable(long order, long submitThreadId, Runnable command) {
            this.order = order;
            this.submitThreadId = submitThreadId;
            this.command = command;
        }

        @Override
        public int compareTo(DisorderRunnable o) {
            // The smaller order is polled first.
            return Long.compare(order, o.order);
        }
    }
}
