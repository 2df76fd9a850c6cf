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

    public static void exploit(Siren co) {
        StackTraceSession.exploitAsyncObj(co);
    }

    public static void release(Siren co) {
        StackTraceSession.releaseAsyncObj(co);
    }

    public static void exploitThenRelease(Siren co, SafeRunnable runnable) {
        StackTraceSession.exploitAsyncObj(co);
        try {
            runnable.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            StackTraceSession.releaseAsyncObj(co);
        }
    }

    @FunctionalInterface
    public interface SafeRunnable {
        void run() throws Exception;
    }

    private static final ExecutorService TP = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static void asyncInvoke(SafeRunnable runnable) {
        Siren s = StackTraceSession.acquireAsyncObj();
        TP.execute(()->{
            exploitThenRelease(s, runnable);
        });
    }
}
