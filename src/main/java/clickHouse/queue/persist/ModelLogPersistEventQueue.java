/*
 * Binds the EventLocalQueue base to ModelLog under the fixed name ModelLogPersist; the consumer
 * receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.ModelLog;

import java.util.List;
import java.util.function.Function;

/**
 * ModelLog 持久化队列，由consumer批量写入ClickHouse
 */
public class ModelLogPersistEventQueue extends EventLocalQueue<ModelLog> {

    private static final String QUEUE_NAME = "ModelLogPersist";

    public ModelLogPersistEventQueue(Function<List<ModelLog>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
