package valrara;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import valrara.exception.DuplicatedJoinFieldException;
import valrara.exception.FieldMissMatchException;
import valrara.exception.MeanlessJoinException;
import valrara.exception.MissleadingIdFieldException;
import valrara.exception.NoIndexException;
import valrara.exception.NoJoinFieldException;
import valrara.exception.NoUniqueKeyException;
import valrara.exception.NoneConstructableException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.BulkOperations.BulkMode;
import org.springframework.data.mongodb.core.CollectionOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.WriteResultChecking;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperationContext;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexField;
import org.springframework.data.mongodb.core.index.IndexInfo;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.limit;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.lookup;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.skip;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.sort;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.unwind;
import static org.springframework.data.mongodb.core.query.Criteria.where;

public class DatabaseImpl<Persist, Query> implements Database<Persist, Query> {
    private static Logger LOGGER = LoggerFactory.getLogger(DatabaseImpl.class);
    private static final Executor ENSURE_INDEX_POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    final List<Pair<String, RuleType.FieldAccesser>> fields = new ArrayList<>();
    final Map<Class<?>, Pair<String, String>> joins = new HashMap<>();
    final Set<String> allFields = new LinkedHashSet<>();
    final Set<String> indexFields = new LinkedHashSet<>();
    final Set<String> uniqueFields = new LinkedHashSet<>();
    final Map<String, Boolean> updateFields = new LinkedHashMap<>();
    final List<Pair<String, Integer>> sortFields = new ArrayList<>();

    final MongoTemplate mongo;
    final String collectionName;
    final Class<Persist> persistClass;
    final Class<Query> queryClass;

    /**
     * 当外部没有指定集合名称时，使用@EntityDesc中的集合名称，或默认的集合名称【PersistClass_QueryClass】
     */
    public DatabaseImpl(MongoTemplate mongo, Class<Persist> persistClass, Class<Query> queryClass) {
        this(mongo, persistClass, queryClass, null);
    }

    public DatabaseImpl(MongoTemplate mongo, Class<Persist> persistClass, Class<Query> queryClass, Long cappedSize) {
        this(mongo, null, persistClass, queryClass, cappedSize);
    }

    public DatabaseImpl(MongoTemplate mongo, String collectionName, Class<Persist> persistClass, Class<Query> queryClass, Long cappedSize) {
        Objects.requireNonNull(mongo, "MongoTemplate can not be null.");
        Objects.requireNonNull(persistClass, "Class<Persist> can not be null.");
        Objects.requireNonNull(queryClass, "Class<Query> can not be null.");

        // 自省class的限制：
        // 1、class有个可访问的无参构造函数
        try {
            // A public no-argument constructor is required; the converter uses it to build
            // instances when reading documents.
            persistClass.getConstructor();
        } catch (Exception e) {
            throw new NoneConstructableException(String.format("Persist类型：%s 不具有公开且无参数的构造方法。", persistClass.getName()), e);
        }

        // 2、不是MongoId对象时，有个字段名称为id的成员，该成员上带@Id或@Transient
        if (!MongoId.class.isAssignableFrom(persistClass)) {
            try {
                Field idField = persistClass.getDeclaredField("id");
                if (idField.getAnnotation(Transient.class) == null && idField.getAnnotation(Id.class) == null) {
                    throw new MissleadingIdFieldException(String.format("Persist类型 %s 的id字段未使用@Transient注解掩盖或者使用@Id标记为_id", persistClass.getName()));
                } else if (idField.getAnnotation(Id.class) != null && !String.class.equals(idField.getType())) {
                    throw new MissleadingIdFieldException(String.format("Persist类型 %s 的id字段根据@Id注解必需为String类型", persistClass.getName()));
                }
            } catch (NoSuchFieldException e) {
                //没有名称为id的成员，这种写法不去做检查即可，不影响正确性
            }
        }

        // "_class" is always in allFields, so the type hint is kept on upsert and the document can
        // be read back polymorphically.
        allFields.add("_class"); //随时能够多态
        List<Field> pFields = recurFieldsOf(persistClass);
        //查找所有Rule，循环校验，缓存
        for (Field field : pFields) {
            allFields.add(field.getName());
            //找到自己的rule的Query位置，留存成员变量
            Rule[] rules = field.getAnnotationsByType(Rule.class);
            if (rules.length > 0) {
                // A field may carry several @Rule annotations; each one adds its own entry to
                // fields. The query field name defaults to the persist field's name.
                for (Rule rule : rules) {
                    String queryFieldName = StringUtils.isNotBlank(rule.field()) ? rule.field() : field.getName();
                    Field queryField = null;
                    try {
                        queryField = recurGetField(queryClass, queryFieldName);
                    } catch (NoSuchFieldException e) {
                        throw new FieldMissMatchException(rule, String.format("字段'%s'上注解字段'%s'不存在于Query类型'%s'中。", field.toString(), queryFieldName, queryClass.getName()), e);
                    }

                    rule.type().typeValidator.validate(field, queryField);

                    fields.add(Pair.of(field.getName(), new RuleType.FieldAccesser(queryField, rule)));
                }
            }

            Join join = field.getAnnotation(Join.class);
            if (join != null) {
                // Both "id" and "mongoId" map to _id, as does an empty fieldName on the foreign
                // side. Joining _id to _id is rejected below.
                String localField = ("id".equals(field.getName()) || "mongoId".equals(field.getName())) ? "_id" : field.getName();
                String foreignField = ("id".equals(join.fieldName()) || "mongoId".equals(join.fieldName()) || join.fieldName().isEmpty()) ? "_id" : join.fieldName();
                if ("_id".equals(localField) && "_id".equals(foreignField)) {
                    throw new MeanlessJoinException(String.format("字段'%s'上@Join注解，不能从id指向id。", field.toString()));
                }

                Field joinToField = null;
                // Only a non-_id target is checked for an index, since MongoDB always indexes _id.
                if (!"_id".equals(foreignField)) {
                    try {
                        joinToField = recurGetField(join.value(), join.fieldName());
                        if (!FieldDesc.Index.isIndexed(joinToField)) {
                            throw new NoIndexException(String.format("字段'%s'上注解字段'%s'无索引，请使用@FieldDesc注解。", field.toString(), foreignField));
                        }
                    } catch (NoSuchFieldException e) {
                        throw new FieldMissMatchException(join, String.format("字段'%s'上注解字段'%s'不存在于Join的Persist类型'%s'中。", field.toString(), foreignField, join.value().getName()), e);
                    }
                }

                RuleType.JOIN_TV.validate(field, localField, joinToField, foreignField);

                // Joins are keyed by target class, so at most one @Join per foreign persist type
                // is allowed.
                if (joins.containsKey(join.value())) {
                    throw new DuplicatedJoinFieldException(String.format("指向 %s 类型的Join，除了 (%s, %s)以外，已经存在：%s", join.value().getName(), localField, foreignField, joins.get(join.value()).toString()));
                }
                joins.put(join.value(), Pair.of(localField, foreignField));
            }

            FieldDesc fieldDesc = field.getAnnotation(FieldDesc.class);
            if (fieldDesc != null) {
                if (FieldDesc.Index.UNIQUE.equals(fieldDesc.index())) {
                    uniqueFields.add(field.getName());
                }
                if (FieldDesc.When.ALWAYS.equals(fieldDesc.update())) {
                    updateFields.put(field.getName(), true);
                } else if (FieldDesc.When.NOT_NULL.equals(fieldDesc.update())) {
                    updateFields.put(field.getName(), false);
                }

                if (fieldDesc.sort() != 0) {
                    sortFields.add(Pair.of(field.getName(), fieldDesc.sort()));
                }
            } else { //默认非空更新
                updateFields.put(field.getName(), false);
            }

            if (FieldDesc.Index.isIndexed(field)) {
                indexFields.add(field.getName());
            }
        }

        // Orders sort keys by the absolute value of sort(); the sign only picks the direction. For
        // example, a=-2 and b=1 sort by b ascending, then a descending.
        Collections.sort(sortFields, (a, b) -> {
            return Integer.compare(Math.abs(a.getSecond()), Math.abs(b.getSecond()));
        });

        // At least one @Rule is required; buildCriteria has nothing else to build queries from.
        if (fields.isEmpty()) {
            throw new IllegalStateException(String.format("Persist类型%s中至少需要1个合法的@Rule注解", persistClass.getName()));
        }

        this.mongo = mongo;
        this.persistClass = persistClass;
        this.queryClass = queryClass;

        EntityDesc entityDesc = persistClass.getAnnotation(EntityDesc.class);

        // This changes the MongoTemplate instance that was passed in. Every other user of that
        // template also gets acknowledged writes, with failures raised as exceptions.
        if (entityDesc == null || entityDesc.safty()) {
            //不管提供的MongoTemplate是否设定，强制安全：将safty设置为true
            this.mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);
            this.mongo.setWriteResultChecking(WriteResultChecking.EXCEPTION);
        }

        // Name precedence: the explicit argument, then @EntityDesc.collection(), then
        // "PersistSimpleName_QuerySimpleName". The first two are trimmed.
        if (StringUtils.isNotBlank(collectionName)) {
            this.collectionName = collectionName.trim();
        } else if (entityDesc != null && StringUtils.isNotBlank(entityDesc.collection())) {
            this.collectionName = entityDesc.collection().trim();
        } else {
            this.collectionName = String.format("%s_%s", persistClass.getSimpleName(), queryClass.getSimpleName());
        }

        if (!mongo.collectionExists(this.collectionName)) {
            // cappedSize only applies when this constructor creates the collection. An existing
            // collection is left as it is.
            if (cappedSize != null) {
                mongo.createCollection(this.collectionName, CollectionOptions.empty().size(cappedSize).capped());
            } else {
                mongo.createCollection(this.collectionName);
            }
        }

        //检查索引，为了不过多增加响应时长，创建索引的动作，通过线程池异步执行。
        Set<String> indexFields = new LinkedHashSet<>(this.indexFields);
        IndexOperations idxOps = mongo.indexOps(this.collectionName);
        // An existing index counts as covering a field when that field is its first key. A
        // compound index led by the field therefore suppresses creating a single-field one.
        for (IndexInfo idxInfo : idxOps.getIndexInfo()) {
            List<IndexField> idxFields = idxInfo.getIndexFields();
            if (idxFields != null && !idxFields.isEmpty()) {
                indexFields.remove(idxFields.get(0).getKey());
            }
        }
        // Missing indexes are built on the shared single daemon thread, so the constructor returns
        // before they exist. Daemon status means queued builds do not keep the JVM alive.
        for (String field : indexFields) {
            ENSURE_INDEX_POOL.execute(() -> idxOps.ensureIndex(new Index(field, Sort.Direction.ASC)));
        }
    }

    @Override
    public String toString() {
        // Example output: "orders(#rule=3)", where 3 is the number of rule entries.
        return String.format("%s(#rule=%d)", collectionName, fields.size());
    }

    @Override
    public Class<Persist> getPersistClass() {
        return persistClass;
    }

    @Override
    public void insert(Persist po) {
        Objects.requireNonNull(po);
        mongo.insert(po, collectionName);
    }

    @Override
    public void insert(List<Persist> poList) {
        if (poList == null || poList.isEmpty()) {
            return;
        }
        mongo.insert(poList, collectionName);
    }

    @Override
    public void upsert(Persist po) throws NoUniqueKeyException {
        Objects.requireNonNull(po);
        List<Persist> list = new ArrayList<>(1);
        list.add(po);
        upsert(list);
    }

    @Override
    public void upsert(List<Persist> poList) throws NoUniqueKeyException {
        if (poList == null || poList.isEmpty()) {
            return;
        }
        // Ordered mode stops at the first failing upsert; later items in the list are not applied.
        BulkOperations ops = mongo.bulkOps(BulkMode.ORDERED, collectionName);
        for (Persist po : poList) {
            Objects.requireNonNull(po);
            BasicDBObject obj = new BasicDBObject();
            mongo.getConverter().write(po, obj);
            org.springframework.data.mongodb.core.query.Query query = buildQuery(obj);
            Update update = buildUpdate(obj, true, null);

            ops.upsert(query, update);
        }
        ops.execute();
    }

    /**
     * Matches by _id when the converted document has one. Otherwise it ANDs all unique fields. A
     * unique field that is absent is queried as null, which matches documents where that field is
     * null or missing.
     */
    org.springframework.data.mongodb.core.query.Query buildQuery(DBObject obj) throws NoUniqueKeyException {
        org.springframework.data.mongodb.core.query.Query query = null;
        if (obj.get("_id") != null) {
            query = new org.springframework.data.mongodb.core.query.Query(where("_id").is(obj.get("_id")));
        } else {//其他唯一性索引
            if (uniqueFields.isEmpty()) {
                throw new NoUniqueKeyException(String.format("缺少mongoId或唯一性索引：Persist类型'%s'", persistClass.toString()));
            }
            Criteria criteria = null;
            for (String uf : uniqueFields) {
                if (criteria == null) {
                    criteria = new Criteria(uf).is(obj.get(uf));
                } else {
                    criteria.and(uf).is(obj.get(uf));
                }
            }
            query = new org.springframework.data.mongodb.core.query.Query(criteria);
        }
        return query;
    }

    /**
     * Turns the converted document into an update. Without includes, only fields listed in
     * updateFields take part: ALWAYS (true) unsets on null, NOT_NULL (false) skips on null. With
     * includes, only the named fields take part and a null value always unsets. The "mongoId" key
     * is never written.
     */
    Update buildUpdate(DBObject bson, boolean upsert, Set<String> fieldIncludes) {
        Update update = new Update();
        boolean meaningful = false;
        boolean useInclude = fieldIncludes != null && !fieldIncludes.isEmpty();
        for (String field : allFields) {
            if ("mongoId".equals(field)) {
                continue;
            }
            Object value = bson.get(field);
            Boolean evenNull = updateFields.get(field);
            boolean isInclude = (useInclude && fieldIncludes.contains(field)) || (!useInclude && evenNull != null);
            // On upsert, unique fields and fields outside the include set go into $setOnInsert, so
            // they are written only when a new document is created. "_class" lands here because it
            // has no updateFields entry.
            if (upsert && value != null && (uniqueFields.contains(field) || !isInclude)) {
                update.setOnInsert(field, value);
            } else if (isInclude) {
                if (value != null) {
                    update.set(field, value);
                    meaningful = true;
                } else if (useInclude || evenNull) {
                    update.unset(field);
                    meaningful = true;
                }
            }
        }
        // A plain update that changes nothing returns null, and every caller skips the write. An
        // upsert always returns an update, because $setOnInsert alone still creates the document.
        return (upsert || meaningful) ? update : null;
    }

    @Override
    public void update(String mongoId, Update update) {
        Objects.requireNonNull(mongoId);
        Objects.requireNonNull(update);
        mongo.updateFirst(idQuery(mongoId), update, collectionName);
    }

    @Override
    public void update(String mongoId, Persist po, String... fieldIncludes) {
        Objects.requireNonNull(mongoId);
        Objects.requireNonNull(po);
        BasicDBObject obj = new BasicDBObject();
        mongo.getConverter().write(po, obj);
        Set<String> fields = (fieldIncludes != null && fieldIncludes.length > 0) ? new HashSet<>(Arrays.asList(fieldIncludes)) : null;
        // Passing false means no $setOnInsert; a null result means nothing to write, so no request
        // is sent.
        Update update = buildUpdate(obj, false, fields);
        if (update != null) {
            mongo.updateFirst(idQuery(mongoId), update, collectionName);
        }
    }

    @Override
    public void update(Query query, Update update) {
        Objects.requireNonNull(query);
        Objects.requireNonNull(update);
        // updateMulti applies to every document the criteria match, and an empty query matches all
        // of them.
        mongo.updateMulti(new org.springframework.data.mongodb.core.query.Query(buildCriteria("", query).getFirst()), update, collectionName);
    }

    @Override
    public void update(Query query, Persist po, String... fieldIncludes) {
        Objects.requireNonNull(query);
        Objects.requireNonNull(po);
        BasicDBObject obj = new BasicDBObject();
        mongo.getConverter().write(po, obj);
        Set<String> fields = (fieldIncludes != null && fieldIncludes.length > 0) ? new HashSet<>(Arrays.asList(fieldIncludes)) : null;
        Update update = buildUpdate(obj, false, fields);
        if (update != null) {
            mongo.updateMulti(new org.springframework.data.mongodb.core.query.Query(buildCriteria("", query).getFirst()), update, collectionName);
        }
    }

    @Override
    public void update(Persist po, String... fieldIncludes) throws NoUniqueKeyException {
        Objects.requireNonNull(po);
        List<Persist> poList = new ArrayList<>(1);
        poList.add(po);
        update(poList, fieldIncludes);
    }

    @Override
    public void update(List<Persist> poList, String... fieldIncludes) throws NoUniqueKeyException {
        if (poList == null || poList.isEmpty()) {
            return;
        }
        Set<String> fields = (fieldIncludes != null && fieldIncludes.length > 0) ? new HashSet<>(Arrays.asList(fieldIncludes)) : null;
        int nOps = 0;
        BulkOperations ops = mongo.bulkOps(BulkMode.ORDERED, collectionName);
        for (Persist po : poList) {
            Objects.requireNonNull(po);
            BasicDBObject obj = new BasicDBObject();
            mongo.getConverter().write(po, obj);
            org.springframework.data.mongodb.core.query.Query query = buildQuery(obj);

            Update update = buildUpdate(obj, false, fields);
            if (update != null) {
                nOps++;
                // updateMulti is used, so a unique key that matches several documents updates all
                // of them.
                ops.updateMulti(query, update);
            }
        }
        // The driver rejects an empty bulk write, so execute runs only when at least one update
        // was queued.
        if (nOps > 0) {
            ops.execute();
        }
    }

    @Override
    public void delete(String mongoId) {
        mongo.remove(idQuery(mongoId), collectionName);
    }

    @Override
    public void delete(Query query) {
        // Removes every matching document; an empty query matches the whole collection.
        mongo.remove(new org.springframework.data.mongodb.core.query.Query(buildCriteria("", query).getFirst()), collectionName);
    }

    @Override
    public List<Persist> queryByIds(Collection<String> mongoIds) {
        // A null or empty id collection returns an empty list without querying.
        if (mongoIds != null && !mongoIds.isEmpty()) {
            org.springframework.data.mongodb.core.query.Query mongoQuery = new org.springframework.data.mongodb.core.query.Query(where("_id").in(mongoIds));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(mongoQuery.toString());
            }
            return mongo.find(mongoQuery, persistClass, collectionName);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<Persist> query(Criteria criteria, String... fields) {
        org.springframework.data.mongodb.core.query.Query mongoQuery = new org.springframework.data.mongodb.core.query.Query(criteria);
        fieldIncludesAndDefaultSort(mongoQuery, fields);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(mongoQuery.toString());
        }
        return mongo.find(mongoQuery, persistClass, collectionName);
    }

    @Override
    public long queryCount(Criteria criteria) {
        return mongo.count(new org.springframework.data.mongodb.core.query.Query(criteria), collectionName);
    }

    @Override
    public List<Persist> queryPage(Criteria criteria, int pageNo, int pageSize, String... fields) {
        if (pageNo < 1) {
            throw new IllegalArgumentException("pageNo must >= 1, not " + pageNo);
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must > 0, not " + pageSize);
        }
        org.springframework.data.mongodb.core.query.Query mongoQuery = new org.springframework.data.mongodb.core.query.Query(criteria);
        fieldIncludesAndDefaultSort(mongoQuery, fields);
        mongoQuery.limit(pageSize);
        // skip = (pageNo - 1) * pageSize; pageNo=3 and pageSize=20 skip 40 documents.
        mongoQuery.skip((pageNo - 1) * pageSize);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(mongoQuery.toString());
        }
        return mongo.find(mongoQuery, persistClass, collectionName);
    }

    @Override
    public List<Persist> query(Query query, String... fields) {
        org.springframework.data.mongodb.core.query.Query mongoQuery = new org.springframework.data.mongodb.core.query.Query(buildCriteria("", query).getFirst());
        fieldIncludesAndDefaultSort(mongoQuery, fields);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(mongoQuery.toString());
        }
        return mongo.find(mongoQuery, persistClass, collectionName);
    }

    @Override
    public long queryCount(Query query) {
        return mongo.count(new org.springframework.data.mongodb.core.query.Query(buildCriteria("", query).getFirst()), collectionName);
    }

    @Override
    public List<Persist> queryPage(Query query, int pageNo, int pageSize, String... fields) {
        if (pageNo < 1) {
            throw new IllegalArgumentException("pageNo must >= 1, not " + pageNo);
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must > 0, not " + pageSize);
        }
        org.springframework.data.mongodb.core.query.Query mongoQuery = new org.springframework.data.mongodb.core.query.Query(buildCriteria("", query).getFirst());
        fieldIncludesAndDefaultSort(mongoQuery, fields);
        mongoQuery.limit(pageSize);
        mongoQuery.skip((pageNo - 1) * pageSize);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(mongoQuery.toString());
        }
        return mongo.find(mongoQuery, persistClass, collectionName);
    }

    @Override
    public List<Persist> aggregation(Query query, String persistField, AggregationOperation... operations) {
        List<org.bson.Document> results = aggregation(query, operations);
        List<Persist> list = new ArrayList<>(results.size());
        for (org.bson.Document bson : results) {
            Object doc = bson.get(persistField);
            if (doc == null || !(doc instanceof org.bson.Document)) {
                list.add(null);
            } else {
                list.add(mongo.getConverter().read(persistClass, (org.bson.Document) doc));
            }
        }
        return list;
    }

    @Override
    public List<org.bson.Document> aggregation(Query query, AggregationOperation... operations) {
        // The Query's criteria always become the first $match stage, ahead of the caller's
        // operations.
        AggregationOperation[] opArray = new AggregationOperation[operations.length + 1];
        System.arraycopy(operations, 0, opArray, 1, operations.length);
        opArray[0] = match(buildCriteria("", query).getFirst());
        Aggregation aggregation = Aggregation.newAggregation(opArray);

        for (AggregationOperation op : opArray) {
            // Any $group stage switches on allowDiskUse, so large groupings can spill to disk
            // instead of failing the memory limit.
            if (op instanceof GroupOperation) {
                aggregation = aggregation.withOptions(Aggregation.newAggregationOptions().allowDiskUse(true).build());
                break;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(aggregation.toString());
        }

        AggregationResults<org.bson.Document> result = mongo.aggregate(aggregation, collectionName, org.bson.Document.class);
        // Returns null, not an empty list, when the template returns no result object.
        return result != null ? result.getMappedResults() : null;
    }

    @Override
    public void joinChecks(Database<?, ?>... foreignDBs) {
        for (Database<?, ?> foreignDB : foreignDBs) {
            Objects.requireNonNull(foreignDB);
            if (!(foreignDB instanceof DatabaseImpl)) {
                throw new IllegalArgumentException(String.format("关联的foreignDB类型应该为 DatabaseImpl，而不是：%s", foreignDB.getClass().getName()));
            }
            DatabaseImpl<?, ?> fDB = (DatabaseImpl<?, ?>) foreignDB;

            // Both sides must use the same template because the pipeline runs through one
            // template, and $lookup names the other collection only by name.
            if (mongo != fDB.mongo) {
                throw new IllegalArgumentException(String.format("关联的两个Database应该使用同一个MongoTemplate实例，请检查 %s 和 %s", toString(), fDB.toString()));
            }

            // A join needs an @Join on this persist type that points at the foreign persist type.
            // The reverse direction is not checked.
            Pair<String, String> lfPair = this.joins.get(fDB.persistClass);
            if (lfPair == null) {
                throw new NoJoinFieldException(String.format("在 %s 上没有能关联类型 %s 的@Join注解。", persistClass.getName(), fDB.persistClass.getName()));
            }
        }
    }

    @Override
    public <P, Q> List<Pair<Persist, P>> join(Query localQuery, Database<P, Q> foreignDB, Q foreignQuery) {
        Pair<List<AggregationOperation>, Boolean> stagesPair = buildAggregationStages(localQuery, foreignDB, foreignQuery, true);

        final DatabaseImpl<P, Q> fDB = (DatabaseImpl<P, Q>) foreignDB;

        AggregationResults<BasicDBObject> result = null;

        if (stagesPair.getSecond()) {
            result = mongo.aggregate(Aggregation.newAggregation(stagesPair.getFirst().toArray(new AggregationOperation[0])), collectionName, BasicDBObject.class);
        } else {
            result = fDB.mongo.aggregate(Aggregation.newAggregation(stagesPair.getFirst().toArray(new AggregationOperation[0])), fDB.collectionName, BasicDBObject.class);
        }

        if (result == null || result.getMappedResults().isEmpty()) {
            return Collections.emptyList();
        } else {
            return extract(result.getMappedResults(), this, fDB, stagesPair.getSecond());
        }
    }

    @Override
    public <Q> long joinCount(Query localQuery, Database<?, Q> foreignDB, Q foreignQuery) {
        Pair<List<AggregationOperation>, Boolean> stagesPair = buildAggregationStages(localQuery, foreignDB, foreignQuery, false);
        // Counting needs no sort, so stages are built with sortRequired=false. A single group
        // stage yields one document with "value", or no document when nothing matched.
        stagesPair.getFirst().add(group().count().as("value"));

        AggregationResults<Document> result = null;
        if (stagesPair.getSecond()) { //本地条件数 >= 关联条件数时，从本地集合出发
            result = mongo.aggregate(Aggregation.newAggregation(stagesPair.getFirst().toArray(new AggregationOperation[0])), collectionName, Document.class);
        } else {
            DatabaseImpl<?, Q> fDB = (DatabaseImpl<?, Q>) foreignDB;
            result = fDB.mongo.aggregate(Aggregation.newAggregation(stagesPair.getFirst().toArray(new AggregationOperation[0])), fDB.collectionName, Document.class);
        }

        if (result == null || result.getMappedResults().isEmpty()) {
            return 0L;
        } else {
            return ((Number) result.getMappedResults().get(0).get("value")).longValue();
        }
    }

    @Override
    public <P, Q> List<Pair<Persist, P>> joinPage(Query localQuery, Database<P, Q> foreignDB, Q foreignQuery, int pageNo, int pageSize) {
        if (pageNo < 1) {
            throw new IllegalArgumentException("pageNo must >= 1, not " + pageNo);
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must > 0, not " + pageSize);
        }

        Pair<List<AggregationOperation>, Boolean> stagesPair = buildAggregationStages(localQuery, foreignDB, foreignQuery, true);

        final DatabaseImpl<P, Q> fDB = (DatabaseImpl<P, Q>) foreignDB;

        // Casting to long before multiplying keeps the skip from overflowing int. For example,
        // pageNo=3 and pageSize=20 give skip 40.
        stagesPair.getFirst().add(skip((long) (pageNo - 1) * pageSize));
        stagesPair.getFirst().add(limit(pageSize));

        AggregationResults<BasicDBObject> result = null;

        if (stagesPair.getSecond()) {
            result = mongo.aggregate(Aggregation.newAggregation(stagesPair.getFirst().toArray(new AggregationOperation[0])), collectionName, BasicDBObject.class);
        } else {
            result = fDB.mongo.aggregate(Aggregation.newAggregation(stagesPair.getFirst().toArray(new AggregationOperation[0])), fDB.collectionName, BasicDBObject.class);
        }

        if (result == null || result.getMappedResults().isEmpty()) {
            return Collections.emptyList();
        } else {
            return extract(result.getMappedResults(), this, fDB, stagesPair.getSecond());
        }
    }

    @Override
    public Criteria buildCriteria(Query query) {
        return buildCriteria("", query).getFirst();
    }

    /**
     * Runs the pipeline from whichever side has more non-null query fields; a tie starts from the
     * local side. The returned Boolean is true when the local collection is the source. The other
     * side's criteria get the "_foreignTable." or "_localTable." prefix, because after $lookup and
     * $unwind its fields sit under that key.
     */
    private <Q> Pair<List<AggregationOperation>, Boolean> buildAggregationStages(Query localQuery, Database<?, Q> foreignDB, Q foreignQuery, boolean sortRequired) {
        joinChecks(foreignDB);

        final DatabaseImpl<?, Q> fDB = (DatabaseImpl<?, Q>) foreignDB;

        Pair<String, String> lfPair = this.joins.get(fDB.persistClass);
        String localField = lfPair.getFirst();
        String foreignField = lfPair.getSecond();

        if (buildCriteria("", localQuery).getSecond() >= fDB.buildCriteria("", foreignQuery).getSecond()) {
            Criteria localCriteria = buildCriteria("", localQuery).getFirst();
            Criteria foreignCriteria = fDB.buildCriteria("_foreignTable.", foreignQuery).getFirst();

            List<AggregationOperation> list = new ArrayList<>();
            list.add(match(localCriteria));
            if (sortRequired) {
                // From the local side, sorting runs before the lookup on the local fields. From
                // the foreign side it runs after $unwind on the "_localTable." fields, so both
                // paths yield local ordering.
                list.add(sort(buildSort("")));
            }
            list.add(lookup(fDB.collectionName, localField, foreignField, "_foreignTable"));
            // $unwind drops documents whose lookup array is empty, so only matched pairs reach the
            // result. A document that matches several on the other side appears once per match.
            list.add(unwind("_foreignTable"));
            list.add(match(foreignCriteria));

            return Pair.of(list, true);
        } else {
            Criteria localCriteria = buildCriteria("_localTable.", localQuery).getFirst();
            Criteria foreignCriteria = fDB.buildCriteria("", foreignQuery).getFirst();

            List<AggregationOperation> list = new ArrayList<>();
            list.add(match(foreignCriteria));
            list.add(lookup(collectionName, foreignField, localField, "_localTable"));
            list.add(unwind("_localTable"));
            list.add(match(localCriteria));
            if (sortRequired) {
                list.add(sort(buildSort("_localTable.")));
            }

            return Pair.of(list, false);
        }
    }

    /**
     * With fromLocal, the root is read as the local type and "_foreignTable" as the foreign type;
     * otherwise the reverse. A missing or non-Bson nested value leaves that side null.
     */
    private <PLocal, PForeign> List<Pair<PLocal, PForeign>> extract(List<BasicDBObject> list, DatabaseImpl<PLocal, ?> lDB, DatabaseImpl<PForeign, ?> fDB, boolean fromLocal) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<Pair<PLocal, PForeign>> ret = new ArrayList<>(list.size());
        for (BasicDBObject dbObj : list) {
            PLocal lv = null;
            PForeign fv = null;
            if (fromLocal) {
                lv = lDB.mongo.getConverter().read(lDB.persistClass, dbObj);
                Object fObj = dbObj.get("_foreignTable");
                if (fObj != null && fObj instanceof Bson) {
                    fv = fDB.mongo.getConverter().read(fDB.persistClass, (Bson) fObj);
                }
            } else {
                fv = fDB.mongo.getConverter().read(fDB.persistClass, dbObj);
                Object lObj = dbObj.get("_localTable");
                if (lObj != null && lObj instanceof Bson) {
                    lv = lDB.mongo.getConverter().read(lDB.persistClass, (Bson) lObj);
                }
            }

            ret.add(Pair.of(lv, fv));
        }
        return ret;
    }

    /**
     * Returns the conjunction of the criteria for every non-null query field, plus how many there
     * were. A null query, or one with no set fields, gives an empty Criteria that matches every
     * document, with a count of 0.
     */
    private Pair<Criteria, Integer> buildCriteria(String prefix, Query query) {
        if (prefix == null) {
            prefix = "";
        }

        List<Criteria> list = new ArrayList<>();
        if (query != null) {
            for (Pair<String, RuleType.FieldAccesser> fEntry : fields) {
                Object qValue = fEntry.getSecond().get(query);
                if (qValue == null) {
                    continue;
                }
                // Each criterion is built on prefix + persist field name, not on the query field's
                // name.
                list.add(fEntry.getSecond().rule.type().queryMaker.make(prefix + fEntry.getFirst(), qValue, (fEntry.getSecond().rule.strict())));
            }
        }

        Criteria ret = new Criteria();
        if (!list.isEmpty()) {
            ret.andOperator(list.toArray(new Criteria[0]));
        }
        return Pair.of(ret, list.size());
    }

    /**
     * With no sort fields declared, results are ordered by _id descending. The prefix is applied
     * to every key so the sort can address "_localTable." fields.
     */
    private Sort buildSort(String prefix) {
        if (sortFields.isEmpty()) {
            return new Sort(Direction.DESC, prefix + "_id");
        } else {
            return Sort.by(sortFields.stream().map(p -> {
                return p.getSecond() > 0 ? Order.asc(prefix + p.getFirst()) : Order.desc(prefix + p.getFirst());
            }).collect(Collectors.toList()));
        }
    }

    /**
     * The default sort is always applied. Listed fields restrict the projection to just those, and
     * MongoDB still returns _id unless it is excluded.
     */
    private void fieldIncludesAndDefaultSort(org.springframework.data.mongodb.core.query.Query mongoQuery, String... fields) {
        mongoQuery.with(buildSort(""));
        if (fields != null && fields.length > 0) {
            for (String f : fields) {
                mongoQuery.fields().include(f);
            }
        }
    }

    private static org.springframework.data.mongodb.core.query.Query idQuery(String mongoId) {
        return new org.springframework.data.mongodb.core.query.Query(where("_id").is(mongoId));
    }

    /**
     * Declared fields of the class come first, then superclass fields, recursively. A field
     * redeclared in a subclass appears once per declaring class.
     */
    public static List<Field> recurFieldsOf(Class<?> type) {
        if (type == null || type.isInterface() || type.isPrimitive() || Objects.class.equals(type) || Void.class.equals(type)) {
            return Collections.emptyList();
        } else {
            List<Field> list = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                list.add(field);
            }

            List<Field> superFields = recurFieldsOf(type.getSuperclass());
            if (!superFields.isEmpty()) {
                list.addAll(superFields);
            }
            return list;
        }
    }

    /**
     * Walks up the superclass chain; the declaration nearest to the given type wins.
     */
    public static Field recurGetField(Class<?> type, String field) throws NoSuchFieldException {
        try {
            return type.getDeclaredField(field);
        } catch (NoSuchFieldException nsfe) {
            type = type.getSuperclass();
            if (type == null || Objects.class.equals(type) || type.isInterface() || Void.class.equals(type)) {
                throw nsfe;
            } else {
                return recurGetField(type, field);
            }
        }
    }

    /**
     * 以原始Document描述的聚合阶段。
     */
    public static class CustomAggregationOperation implements AggregationOperation {
        private Document operation;

        public CustomAggregationOperation(Document operation) {
            this.operation = operation;
        }

        /**
         * Maps the raw document through the context so field names go through the same mapping as
         * the typed stages.
         */
        @Override
        public Document toDocument(AggregationOperationContext context) {
            return context.getMappedObject(operation);
        }
    }
}
