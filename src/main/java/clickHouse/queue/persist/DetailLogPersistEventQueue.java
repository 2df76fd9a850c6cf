/*
 * Binds the EventLocalQueue base to DetailLog under the fixed name DetailLogPersist; the consumer
 * receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.DetailLog;

import java.util.List;
import java.util.function.Function;

/**
 * DetailLog 持久化队列，由consumer批量写入ClickHouse
 */
public class DetailLogPersistEventQueue extends EventLocalQueue<DetailLog> {

    private static final String QUEUE_NAME = "DetailLogPersist";

    public DetailLogPersistEventQueue(Function<List<DetailLog>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
