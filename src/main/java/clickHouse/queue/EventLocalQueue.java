/*
 * Queues events in memory: send adds them to a LinkedBlockingQueue created without a capacity, and
 * a fixed pool of concurrentCount threads drains it in batches of at most perMaxTakeCount, passing
 * each batch to the consumer function. init must run first, because initProducer creates the queue
 * that send and the consumer threads share. A batch the consumer rejects, or throws on, is dropped
 * rather than retried.
 */
package clickHouse.queue;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 单机队列,非分布式  基于LinkedBlockingQueue,进程退出后队列中的数据将会丢失
 *
 */
public abstract class EventLocalQueue<T>  extends EventQueue<T, Object> {
    private static final Logger log = LoggerFactory.getLogger(EventLocalQueue.class);


    private static final String QUEUE_TYPE="EventLocalQueue";
    private LinkedBlockingQueue<T> queue;
    private boolean isConsumer = true;   //设置是否消费消息


    /**
     * A type tag and a random UUID are appended, so two instances built with the same name still
     * get distinct queue names.
     */
    public EventLocalQueue(String queueName, Function<List<T>, Boolean> consumer) {
        super(QUEUE_TYPE,queueName+"-"+QUEUE_TYPE+"-"+ UUID.randomUUID(), consumer);

    }


    @Override
    public boolean send(List<T> events) {
        // A null or empty list is reported as success with nothing queued.
        if (!CollectionUtils.isEmpty(events)) {
            return queue.addAll(events);
        }
        return true;
    }

    @Override
    public boolean send(T event) {
        if (event != null) {
            return queue.add(event);

        }
        return true;
    }


    @Override
    public void initProducer() {
        queue = new LinkedBlockingQueue<>();
    }

    @Override
    public void initConsumer() {
        createConsumerThread(this.consumer);
    }


    @Override
    public int acceptTakeList(List<T> takeList,Object records) {
        // drainTo moves up to perMaxTakeCount events and returns how many it moved; records is
        // ignored. Concurrent drains never hand the same event to two threads.
        return queue.drainTo(takeList, perMaxTakeCount);
    }

    @Override
    public void afterConsumerLoop(List<T> takeList) {
        log.info("queue:{},本次处理event size:{}",getQueueName(),takeList!=null?takeList.size():0);
        // Clearing lets the same list be reused by the next drain in this round; without it,
        // consumed events would be passed to the consumer again.
        takeList.clear();
    }


    @Override
    public void handFail(List<T> takeList) {
        takeList.clear();
    }

    /**
     * Passes null records, which acceptTakeList here ignores.
     */
    public boolean processConsumer() {
        return processConsumer(null);
    }


    /**
     * 队列任务执行
     */
    @Override
    public boolean processConsumer(Object records) {
        // The loop never returns. Each round sleeps first, then skips if consumption is switched
        // off or the queue is empty; an interrupt during the sleep is only logged.
        while (true) {
            try {
                try {
                    Thread.sleep(perRoundSleepTime);
                } catch (InterruptedException e1) {
                    log.error(e1.getMessage());
                }
                if (!isConsumer) {
                    continue;
                }
                if (queue.isEmpty()) {
                    continue;
                }
                List<T> takeList = Lists.newArrayList();
                int count = 0;
                do {

                    count = acceptTakeList(takeList,records);
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("queue:%s take list size:%d", queueName, count));
                    }

                    // Stays false when the consumer throws, including when it returns null and
                    // unboxing fails, so all of these are handled like a false result.
                    boolean success = false;
                    try {
                        success = this.consumer.apply(takeList);

                    } catch (Exception ex) {
                        log.error("consumer apply ex:" + ex.getMessage(), ex);
                    }
                    if (!success) {
                        log.warn("queue consumer handle fail!!!,take list is " + takeList.toString());
                        handFail(takeList);
                        break;
                    }
                    afterConsumerLoop(takeList);

                } while (count == perMaxTakeCount);

            } catch (Exception ex) {
                log.error("event handle loop ex(will ignore):" + ex.getMessage(), ex);
            }
        }
    }

    /**
     * 根据配置并发数创建消费者线程
     *
     * @param consumer 消费者处理程序
     */
    private void createConsumerThread(Function<List<T>, Boolean> consumer) {
        // concurrentCount is read here, so it must be set before init. Each thread runs
        // processConsumer forever.
        Executor executor = Executors.newFixedThreadPool(concurrentCount);
        for (int i = 0; i < concurrentCount; i++)
            executor.execute(() -> processConsumer() );
    }


}
