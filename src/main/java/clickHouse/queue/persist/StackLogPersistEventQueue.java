/*
 * Binds the EventLocalQueue base to StackLog under the fixed name StackLogPersist; the consumer
 * receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.StackLog;

import java.util.List;
import java.util.function.Function;

/**
 * StackLog 持久化队列，由consumer批量写入ClickHouse
 */
public class StackLogPersistEventQueue extends EventLocalQueue<StackLog> {

    private static final String QUEUE_NAME = "StackLogPersist";

    public StackLogPersistEventQueue(Function<List<StackLog>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
