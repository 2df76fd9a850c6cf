/*
 * Binds the EventLocalQueue base to ActionLog under the fixed name ActionLogPersist; the consumer
 * receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.ActionLog;

import java.util.List;
import java.util.function.Function;

/**
 * ActionLog 持久化队列，由consumer批量写入ClickHouse
 */
public class ActionLogPersistEventQueue extends EventLocalQueue<ActionLog> {

    private static final String QUEUE_NAME = "ActionLogPersist";

    public ActionLogPersistEventQueue(Function<List<ActionLog>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
