/*
 * Binds the EventLocalQueue base to InvokeLog under the fixed name InvokeLogPersist; the consumer
 * receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.InvokeLog;

import java.util.List;
import java.util.function.Function;

/**
 * InvokeLog 持久化队列，由consumer批量写入ClickHouse
 */
public class InvokeLogPersistEventQueue extends EventLocalQueue<InvokeLog> {

    private static final String QUEUE_NAME = "InvokeLogPersist";

    public InvokeLogPersistEventQueue(Function<List<InvokeLog>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
