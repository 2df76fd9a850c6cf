package valrara;

import java.util.Collection;
import java.util.List;

import valrara.exception.NoUniqueKeyException;

import org.bson.Document;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;

/**
 * Data access for one entity type Persist, filtered by a query object of type Query. The overloads
 * taking only entities or lists locate rows by their unique-key fields and throw
 * NoUniqueKeyException.
 */
public interface Database<Persist, Query> {

    /**
     * Entity class that this instance reads and writes.
     */
    public Class<Persist> getPersistClass();

    /** insert one */
    public void insert(Persist persist);

    /** insert multi */
    public void insert(List<Persist> persists);

    /** upsert one */
    public void upsert(Persist persist) throws NoUniqueKeyException;

    /** upsert multi */
    public void upsert(List<Persist> persists) throws NoUniqueKeyException;
    
    /** update by DB ID, with modifier */
    public void update(String id, Update update);

    /** update by DB ID */
    public void update(String id, Persist persist, String... updateFields);

    /** update, with modifier */
    public void update(Query query, Update update);

    /** update */
    public void update(Query query, Persist persist, String... updateFields);

    /** update by key fields */
    public void update(Persist persist, String... updateFields) throws NoUniqueKeyException;

    /** update by key fields (multi) */
    public void update(List<Persist> persists, String... updateFields) throws NoUniqueKeyException;

    /** delete by DB ID */
    public void delete(String id);

    /** delete */
    public void delete(Query query);

    /** query by DB ID */
    public List<Persist> queryByIds(Collection<String> ids);

    /** query */
    public List<Persist> query(Criteria criteria, String... fields);

    /** query count */
    public long queryCount(Criteria criteria);

    /** query page */
    public List<Persist> queryPage(Criteria criteria, int page, int size, String... fields);

    /** query */
    public List<Persist> query(Query query, String... fields);

    /** query count */
    public long queryCount(Query query);

    /** query page */
    public List<Persist> queryPage(Query query, int page, int size, String... fields);

    /** executes an aggregation operation */
    public List<Persist> aggregation(Query query, String persistField, AggregationOperation... operations);

    /** executes an aggregation operation */
    public List<Document> aggregation(Query query, AggregationOperation... operations);

    /** check databases to join */
    public void joinChecks(Database<?, ?>... joinDatabases);

    /** join data */
    public <P, Q> List<Pair<Persist, P>> join(Query query, Database<P, Q> pDatabase, Q pQuery);

    /** join data count */
    public <Q> long joinCount(Query query, Database<?, Q> pDatabase, Q pQuery);

    /** join data page */
    public <P, Q> List<Pair<Persist, P>> joinPage(Query query, Database<P, Q> pDatabase, Q pQuery, int page, int size);

    /**
     * Turns a query object into Mongo criteria; this is the form taken by the Criteria-based query
     * methods.
     */
    public Criteria buildCriteria(Query query);
}
