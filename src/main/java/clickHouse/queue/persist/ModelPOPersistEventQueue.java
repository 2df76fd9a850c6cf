/*
 * Binds the EventLocalQueue base to ModelPO under the fixed name ModelPOPersist; the consumer
 * receives batches as lists and returns a Boolean, which the base class interprets.
 */
package clickHouse.queue.persist;

import clickHouse.queue.EventLocalQueue;

import golog.model.ModelPO;

import java.util.List;
import java.util.function.Function;

/**
 * ModelPO 持久化队列，由consumer批量写入ClickHouse
 */
public class ModelPOPersistEventQueue extends EventLocalQueue<ModelPO> {

    private static final String QUEUE_NAME = "ModelPOPersist";

    public ModelPOPersistEventQueue(Function<List<ModelPO>, Boolean> consumer) {
        super(QUEUE_NAME, consumer);
    }

}
