/*
 * Binds the EventLocalQueue base to OperationLog under the fixed name OperationLogPersist; the
 * consumer receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.OperationLog;

import java.util.List;
import java.util.function.Function;

/**
 * OperationLog 持久化队列，由consumer批量写入ClickHouse
 */
public class OperationLogPersistEventQueue extends EventLocalQueue<OperationLog> {

    private static final String QUEUE_NAME = "OperationLogPersist";

    public OperationLogPersistEventQueue(Function<List<OperationLog>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
