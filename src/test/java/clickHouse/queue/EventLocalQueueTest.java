/*
 * Checks that events sent to an EventLocalQueue reach its consumer in order, in batches no larger
 * than the take limit.
 */
package clickHouse.queue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EventLocalQueueTest {
    @Test
    void sentEventsReachConsumerInBatches() throws Exception {
        List<List<Integer>> batches = new CopyOnWriteArrayList<>();
        CountDownLatch all = new CountDownLatch(5);
        EventLocalQueue<Integer> q = new EventLocalQueue<Integer>("t", list -> {
            batches.add(List.copyOf(list));
            list.forEach(i -> all.countDown());
            return true;
        }) { };
        q.setPerMaxTakeCount(2);
        q.setPerRoundSleepTime(20);
        q.init();
        assertEquals(Integer.class, q.getClassT());
        assertTrue(q.send(IntStream.range(0, 4).boxed().collect(Collectors.toList())));
        assertTrue(q.send(4));
        // A null event is accepted but not delivered: the latch waits for 5 and only 0 to 4
        // arrive.
        assertTrue(q.send((Integer) null));
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertTrue(batches.stream().allMatch(b -> b.size() <= 2));
        assertEquals(List.of(0, 1, 2, 3, 4), batches.stream().flatMap(List::stream).collect(Collectors.toList()));
    }
}
