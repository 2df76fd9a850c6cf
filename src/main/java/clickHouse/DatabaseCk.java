/*
 * Contract for a store of Persist entities: single and batch insert and upsert, counting and paged
 * reads driven by MongoDB Criteria, by a Query object or by raw SQL, plus the event queue that
 * feeds it.
 */
package clickHouse;

import clickHouse.queue.EventQueue;

import java.util.List;

import valrara.exception.NoUniqueKeyException;

import org.springframework.data.mongodb.core.query.Criteria;

public interface DatabaseCk<Persist, Query> {
    public Class<Persist> getPersistClass();

    void insert(Persist entity);

    void insert(List<Persist> entityList);

    void upsert(Persist entity) throws NoUniqueKeyException;

    void upsert(List<Persist> entityList) throws NoUniqueKeyException;

    long queryCount(Criteria criteria);

    List<Persist> queryPage(Criteria criteria, int pageNo, int pageSize, String... fields);

    long queryCount(Query query);

    List<Persist> queryPage(Query query, int pageNo, int pageSize, String... fields);

    List<Persist> queryPage(String sql, int pageNo, int pageSize);

    EventQueue<Persist, ?> getEventQueue();
}
