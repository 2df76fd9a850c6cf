/*
 * Carries a StackTraceSession trace from a submitting thread into work that runs on another
 * thread. acquire captures a Siren on the caller. exploit installs it on the worker, and release
 * ends it there. exploitThenRelease does both around one task. asyncInvoke captures on the caller
 * and runs the task on a shared fixed pool sized to the processor count.
 */
package golog.util;

import golog.core.Siren;
import golog.core.StackTraceSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <h2>异步流程操作记录</h2>
 * <pre>
 *  <code>
 *      Siren siren =
 *          AsyncTracing.acquire();
 *      fxThreadPool.submit(() -> {
 *          AsyncTracing.exploit(siren);
 *      });
 *  </code>
 * </pre>
 */
public class AsyncTracing {
    public static Siren acquire() {
        return StackTraceSession.acquireAsyncObj();
    }

    public static void exploit(Siren siren) {
        StackTraceSession.exploitAsyncObj(siren);
    }

    public static void release(Siren siren) {
        StackTraceSession.releaseAsyncObj(siren);
    }

    /**
     * The release runs in finally, so the Siren is released even when the task throws. Checked
     * exceptions are wrapped in RuntimeException, and runtime ones pass through unchanged.
     */
    public static void exploitThenRelease(Siren siren, SafeRunnable runnable) {
        StackTraceSession.exploitAsyncObj(siren);
        try {
            runnable.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            StackTraceSession.releaseAsyncObj(siren);
        }
    }

    @FunctionalInterface
    public interface SafeRunnable {
        void run() throws Exception;
    }

    private static final ExecutorService TP = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static void asyncInvoke(SafeRunnable runnable) {
        // The Siren is acquired before submission, so it belongs to the calling thread and not to
        // a pool thread.
        Siren s = StackTraceSession.acquireAsyncObj();
        TP.execute(()->{
            exploitThenRelease(s, runnable);
        });
    }
}
