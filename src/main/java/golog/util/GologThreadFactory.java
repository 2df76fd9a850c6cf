/*
 * Gives each factory its own number from a static counter and numbers the daemon threads it makes
 * from 1.
 */
package golog.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 创建golog后台线程:守护线程,名称形如golog-1-2
 */
public class GologThreadFactory implements ThreadFactory {

    private static final AtomicInteger FACTORY_SEQ = new AtomicInteger(1);

    private final AtomicInteger threadSeq = new AtomicInteger(1);

    /**
     * Set once per instance, so the second factory made names its threads golog-2-1, golog-2-2 and
     * so on.
     */
    private final String namePrefix = "golog-" + FACTORY_SEQ.getAndIncrement() + "-";

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, namePrefix + threadSeq.getAndIncrement());
        t.setDaemon(true);
        return t;
    }

}
