/*
 * Serves as the base for producer/consumer event queues: it holds the queue's name, type, consumer
 * function and tuning values, and fixes the start-up order in init. Subclasses supply sending,
 * draining into a batch, the consumer loop, and the hooks run after a successful or failed batch.
 * E is the type of the records argument passed to processConsumer and acceptTakeList. init also
 * records the class given as the concrete subclass's first generic argument, exposed through
 * getClassT.
 */
package clickHouse.queue;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

/**
 * 事件队列,负责生产与消费
 *
 */
public abstract class EventQueue<T,E> {
    private static final Logger log = LoggerFactory.getLogger(EventQueue.class);

    protected String queueType; //队列类型

    //消息队列名称
    protected String queueName;
    //消费者并发个数
    protected int concurrentCount = 1;

    //消费者单次最大处理条数
    protected int perMaxTakeCount = 1000;

    //消费者每轮线程暂停周期(毫秒)
    protected int perRoundSleepTime = 2000;

    //消费处理函数
    protected Function<List<T>, Boolean> consumer;

    /**
     * Remains null before init, and afterwards too when the type argument is still the unresolved
     * variable T.
     */
    private Class<?> classT;

    public EventQueue(String queueType, String queueName, Function<List<T>, Boolean> consumer) {
        this.queueType = queueType;
        this.queueName = queueName;
        this.consumer = consumer;

    }


    /**
     * The producer is initialised before the consumers, so for a local queue the queue exists
     * before any consumer thread reads it. Any exception is logged and rethrown, and a producer
     * failure stops init before consumers start.
     */
    public void init(){
        try {
            log.info("initProducer ,queueName:{} ",getQueueName());
            initProducer();
            log.info("initProducer success!");

        } catch (Exception e) {
            log.error("initProducer error,please check kafka config,ex:{}",e);
            throw e;
        }

        try {
            log.info("initConsumer ,queueName:{} ",getQueueName());
            initClassT();

            initConsumer();
            log.info("initConsumer success!");
        } catch (Exception e) {
            log.error("initConsumer error,please check config,ex:{}",e);
            throw e;
        }

    }

    /**
     * 发送给下游消费
     */
    public abstract boolean send(List<T> events);

    public abstract boolean send(T event);

    abstract protected void initConsumer();

    abstract protected void initProducer();

    public abstract boolean processConsumer(E records);

    public abstract int acceptTakeList(List<T> takeList,E records);

    public abstract void afterConsumerLoop(List<T> takeList) throws InterruptedException;

    public abstract void handFail(List<T> takeList);


    private  void initClassT() {
        // Uses the target class behind any Spring AOP proxy. Its direct superclass must be
        // parameterized, or this cast throws; e.g. for class X extends EventLocalQueue<Foo>, the
        // argument found is Foo.
        ParameterizedType p = (ParameterizedType) AopUtils.getTargetClass(this).getGenericSuperclass();
        Type eventType = p.getActualTypeArguments()[0];
        Class<?> clazz=null;
        if(eventType.getTypeName().equals("T")){
            //泛型未具体化时不设置classT
        }else {
            // A parameterized argument such as List<Foo> is reduced to its raw class, List.
            if(eventType instanceof ParameterizedTypeImpl){
                clazz=((ParameterizedTypeImpl) eventType).getRawType();

            }else {
                clazz=(Class<?>)eventType;

            }

            classT=clazz;
        }

    }

    public Class<?> getClassT() {
        return classT;
    }

    public int getConcurrentCount() {
        return concurrentCount;
    }

    public void setConcurrentCount(int concurrentCount) {
        this.concurrentCount = concurrentCount;
    }

    public int getPerMaxTakeCount() {
        return perMaxTakeCount;
    }

    public void setPerMaxTakeCount(int perMaxTakeCount) {
        this.perMaxTakeCount = perMaxTakeCount;
    }

    public int getPerRoundSleepTime() {
        return perRoundSleepTime;
    }

    public void setPerRoundSleepTime(int perRoundSleepTime) {
        this.perRoundSleepTime = perRoundSleepTime;
    }

    public String getQueueType() {
        return queueType;
    }

    public String getQueueName() {
        return queueName;
    }
}
