/*
 * Maps one Persist/Query class pair onto a ClickHouse table and runs inserts and paged queries
 * against it. The constructor checks the annotations on the Persist class and collects rule, join,
 * index, unique, update and sort metadata from them. It also picks the insert statement, column
 * order and table name from a fixed table keyed by collection name. Inserts turn each object into
 * a row of values in column order, assigning a UUID when the id is missing. Queries build where,
 * order and limit clauses from the collected rules and a Query object, run them through
 * ClickHousePersistRepository with bound parameters, and convert result rows back into Persist
 * objects. buildQuery and buildUpdate turn a DBObject into Spring Data MongoDB Query and Update
 * objects, using the same unique and update field sets.
 */
package clickHouse;

import clickHouse.model.ResultRowData;
import clickHouse.model.RowData;
import clickHouse.queue.EventQueue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import golog.model.ActionLog;
import golog.model.BasePO;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.util.JsonUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import valrara.EntityDesc;
import valrara.FieldDesc;
import valrara.Join;
import valrara.MongoId;
import valrara.Rule;
import valrara.RuleType;
import valrara.exception.DuplicatedJoinFieldException;
import valrara.exception.FieldMissMatchException;
import valrara.exception.MeanlessJoinException;
import valrara.exception.MissleadingIdFieldException;
import valrara.exception.NoIndexException;
import valrara.exception.NoUniqueKeyException;
import valrara.exception.NoneConstructableException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperationContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.util.CollectionUtils;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;
import ru.yandex.clickhouse.ClickHouseConnection;

public class DatabaseCkImpl<Persist, Query> implements DatabaseCk<Persist, Query> {

    private static Logger LOGGER = LoggerFactory.getLogger(DatabaseCkImpl.class);

    final List<Pair<String, RuleType.FieldAccesser>> fields = new ArrayList<>();

    /**
     * Keyed by the join target class, so each target class allows at most one join. Values are
     * (localField, foreignField), with id and mongoId already rewritten to "_id".
     */
    final Map<Class<?>, Pair<String, String>> joins = new HashMap<>();

    /**
     * "_class" first, then every field from recurFieldsOf, including static ones, with subclass
     * fields before superclass fields; buildUpdate walks this set.
     */
    final Set<String> allFields = new LinkedHashSet<>();

    final Set<String> indexFields = new LinkedHashSet<>();

    /**
     * Fields marked with a UNIQUE index; buildQuery matches on them when there is no _id, and
     * buildUpdate writes them only on insert during an upsert.
     */
    final Set<String> uniqueFields = new LinkedHashSet<>();

    final Map<String, Boolean> updateFields = new LinkedHashMap<>();

    /**
     * (field, weight) pairs with non-zero weight, sorted by absolute weight in the constructor. A
     * positive weight sorts ascending and a negative one descending.
     */
    final List<Pair<String, Integer>> sortFields = new ArrayList<>();

    /**
     * A single connection taken in the constructor and shared with persistRepository for the life
     * of this object.
     */
    final ClickHouseConnection conn;
    final ClickHousePersistRepository persistRepository;

    final String databaseName;

    final String collectionName;

    /**
     * Fixed map from collection name to its insert statement ("sql_format_insert"), column list
     * ("columnName_list") and qualified table name ("table_name").
     */
    final Map<String, Map<String, Object>> sqlMapRefBase;

    final Map<String, Object> sqlMapRef;

    /**
     * Placeholders appear in COLUMNNAME_LIST order, so makeRowData must emit values in exactly
     * that order.
     */
    final String SQL_FORMAT_INSERT;

    /**
     * Qualified as database.Persist_QueryDTO_all and used in every select and count.
     */
    final String TABLE_NAME;

    final static String TABLE_NAME_SUFFIX = "_all";

    /**
     * Plain column names, used both as keys into the JSON map of a Persist object and, for _id and
     * _class, as special cases; the SQL text backquotes some of the same names.
     */
    final List<String> COLUMNNAME_LIST;

    final Class<Persist> persistClass;
    final Class<Query> queryClass;

    final EventQueue<Persist, ?> eventQueue;

    /**
     * Passes a null collection name, so the name is derived from the two class names.
     */
    public DatabaseCkImpl(BalancedClickhouseDataSource dataSource, String databaseName, Class<Persist> persistClass, Class<Query> queryClass, EventQueue<Persist, ?> eventQueue) {
        this(dataSource, databaseName, null, persistClass, queryClass, eventQueue);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DatabaseCkImpl(BalancedClickhouseDataSource dataSource, String databaseName, String collectionName, Class<Persist> persistClass, Class<Query> queryClass, EventQueue<Persist, ?> eventQueue) {
        // databaseName is not checked; a null value would end up as the text "null" in the SQL
        // strings.
        Objects.requireNonNull(dataSource, "BalancedClickhouseDataSource can not be null.");
        Objects.requireNonNull(persistClass, "Class<Persist> can not be null.");
        Objects.requireNonNull(queryClass, "Class<Query> can not be null.");
        Objects.requireNonNull(eventQueue, "eventQueue can not be null.");
        try {
            // The connection is acquired eagerly; a SQLException is rethrown unchecked, so
            // construction fails immediately if ClickHouse is unreachable.
            conn = dataSource.getConnection();

        } catch (SQLException e) {
            throw new RuntimeException("ClickhouseDataSource getConnection()失败", e);
        }
        this.eventQueue = eventQueue;
        // init runs before any of the class checks below, so it has already run even if the
        // constructor throws later.
        this.eventQueue.init();

        this.persistClass = persistClass;
        this.queryClass = queryClass;

        persistRepository = new ClickHousePersistRepository(conn);

        EntityDesc entityDesc = persistClass.getAnnotation(EntityDesc.class);
        if (entityDesc != null && entityDesc.safty()) {
        }

        this.databaseName = databaseName;
        // An explicit name is trimmed and suffixed, so " InvokeLog_QueryDTO " becomes
        // "InvokeLog_QueryDTO_all". Otherwise ModelPO with QueryDTO gives "ModelPO_QueryDTO_all".
        if (StringUtils.isNotBlank(collectionName)) {
            this.collectionName = collectionName.trim()+TABLE_NAME_SUFFIX;
        } else {
            this.collectionName = makeCollectionName(persistClass, queryClass);
        }
        this.sqlMapRefBase = initSqlMapRefBase(this.databaseName);
        // The name must be a key of sqlMapRefBase. If it is not, sqlMapRef is null and the next
        // line throws a NullPointerException. The SecondaryInvokeLog entry is keyed by a literal
        // string, so it is reached by passing that collection name explicitly.
        sqlMapRef = this.sqlMapRefBase.get(this.collectionName);
        this.SQL_FORMAT_INSERT = (String) sqlMapRef.get("sql_format_insert");
        this.COLUMNNAME_LIST = (List<String>) sqlMapRef.get("columnName_list");
        this.TABLE_NAME = (String) sqlMapRef.get("table_name");

        try {
            // Fails construction up front when Persist has no public no-argument constructor,
            // instead of failing at the first conversion.
            this.persistClass.getConstructor();// 可用性检查；
        } catch (Exception e) {
            throw new NoneConstructableException(String.format("Persist类型：%s 不具有公开且无参数的构造方法。", this.persistClass.getName()), e);
        }
        // Applies only to classes that are not MongoId. A field named "id" declared directly on
        // the class (superclasses are not searched) must carry @Transient or @Id, and with @Id it
        // must be a String.
        if (!MongoId.class.isAssignableFrom(this.persistClass)) {// id 字段使用@Transient或@Id注解
            try {
                Field idField = this.persistClass.getDeclaredField("id");
                if (idField.getAnnotation(Transient.class) == null && idField.getAnnotation(Id.class) == null) {
                    throw new MissleadingIdFieldException(String.format("Persist类型 %s 的id字段未使用@Transient注解掩盖或者使用@Id标记为_id", this.persistClass.getName()));
                }
                if (idField.getAnnotation(Id.class) != null && !String.class.equals(idField.getType())) {// @Id注解的id字段必须为String类型
                    throw new MissleadingIdFieldException(String.format("Persist类型 %s 的id字段根据@Id注解必需为String类型", this.persistClass.getName()));
                }
            } catch (NoSuchFieldException e) {
                // 没有id字段，无需检查
            }
        }

        // "_class" is added first so buildUpdate also visits the stored class name; the loop below
        // then collects metadata from the Persist class and all its superclasses.
        allFields.add("_class");
        for (Field field : recurFieldsOf(persistClass)) {
            allFields.add(field.getName());
            Rule[] rules = field.getAnnotationsByType(Rule.class);
            if (rules.length > 0) {// 至少1个有效的@Rule注解
                for (Rule rule : rules) {
                    // rule.field() names the Query field when it is not blank; otherwise the Query
                    // field has the same name. The lookup climbs the Query class hierarchy.
                    String queryFieldName = StringUtils.isNotBlank(rule.field()) ? rule.field() : field.getName();
                    Field queryField = null;
                    try {
                        queryField = recurGetField(queryClass, queryFieldName);
                    } catch (NoSuchFieldException e) {
                        throw new FieldMissMatchException(rule, String.format("字段'%s'上注解字段'%s'不存在于Query类型'%s'中。", field.toString(), queryFieldName, queryClass.getName()), e);
                    }

                    // The rule type's validator checks the Persist/Query field pair before the
                    // accessor is registered.
                    rule.type().typeValidator.validate(field, queryField);
                    fields.add(Pair.of(field.getName(), new RuleType.FieldAccesser(queryField, rule)));
                }
            }

            Join join = field.getAnnotation(Join.class);
            if (join != null) {
                // id and mongoId on either side become "_id", and so does an empty foreign field
                // name. For example, field orderId with fieldName "id" gives ("orderId", "_id"),
                // while id pointing to id is rejected just below.
                String localField = !"id".equals(field.getName()) && !"mongoId".equals(field.getName()) ? field.getName() : "_id";
                String foreignField = !"id".equals(join.fieldName()) && !"mongoId".equals(join.fieldName()) && !join.fieldName().isEmpty() ? join.fieldName() : "_id";
                if ("_id".equals(localField) && "_id".equals(foreignField)) {
                    throw new MeanlessJoinException(String.format("字段'%s'上@Join注解，不能从id指向id。", field.toString()));
                }
                Field joinToField = null;
                // Only a foreign field that is not _id is looked up in the target class, and it
                // must be indexed there.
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

                // A second join to the same target class is rejected rather than replacing the
                // first.
                if (joins.containsKey(join.value())) {
                    throw new DuplicatedJoinFieldException(String.format("指向 %s 类型的Join，除了 (%s, %s)以外，已经存在：%s", join.value().getName(), localField, foreignField, joins.get(join.value()).toString()));
                }

                joins.put(join.value(), Pair.of(localField, foreignField));
            }

            FieldDesc fieldDesc = field.getAnnotation(FieldDesc.class);
            if (fieldDesc != null) {
                // A field may be unique, have an update mode and a sort weight at the same time;
                // each is recorded independently.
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
            } else {
                // A field without @FieldDesc behaves like NOT_NULL in buildUpdate: it is set when
                // non-null and left alone when null.
                updateFields.put(field.getName(), false);
            }
            if (FieldDesc.Index.isIndexed(field)) {
                indexFields.add(field.getName());
            }
        }

        // order by absolute sort weight, ascending
        Collections.sort(sortFields, (a, b) -> Integer.compare(Math.abs(a.getSecond()), Math.abs(b.getSecond())));

        // At least one @Rule is required, since the fields list is the only source of query
        // conditions.
        if (fields.isEmpty()) {
            throw new IllegalStateException(String.format("Persist类型%s中至少需要1个合法的@Rule注解", this.persistClass.getName()));
        }
    }

    @SuppressWarnings("serial")
    private Map<String, Map<String, Object>> initSqlMapRefBase(String databaseName) {
        return ImmutableMap.<String, Map<String, Object>>builder()
                .put(makeCollectionName(ModelPO.class, QueryDTO.class), ImmutableMap.<String, Object>builder().put("sql_format_insert", (new StringBuilder("INSERT INTO ").append(databaseName)).append('.').append("ModelPO").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, modelId, `_class`, modelName, createTimestamp, modelIndex, entity) VALUES(?, ?, ?, ?, ?, ?, ?)").toString()).put("columnName_list", Lists.newArrayList("_id", "modelId", "_class", "modelName", "createTimestamp", "modelIndex", "entity")).put("table_name", (new StringBuilder()).append(databaseName).append('.').append("ModelPO").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString()).build())
                .put(makeCollectionName(ModelLog.class, QueryDTO.class), ImmutableMap.<String, Object>builder().put("sql_format_insert", (new StringBuilder("INSERT INTO ").append(databaseName)).append('.').append("ModelLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, modelName, modelId, `sequence`, stackTrace, tableName, prev, curr, app, uuid, mills, createTimestamp, `_class`) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) ").toString()).put("columnName_list", Lists.newArrayList("_id", "modelName", "modelId", "sequence", "stackTrace", "tableName", "prev", "curr", "app", "uuid", "mills", "createTimestamp", "_class")).put("table_name", (new StringBuilder()).append(databaseName).append('.').append("ModelLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString()).build())
                .put(makeCollectionName(ActionLog.class, QueryDTO.class),ImmutableMap.<String, Object>builder()
                        .put("sql_format_insert", (new StringBuilder("INSERT INTO ").append(databaseName)).append('.').append("ActionLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, controllerClass, controllerRequest, controllerResponse, operation, context, contextIndex, controller, app, uuid, mills, createTimestamp, `_class`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString())
                        .put("columnName_list", Lists.newArrayList("_id", "controllerClass", "controllerRequest", "controllerResponse", "operation", "context", "contextIndex", "controller", "app", "uuid", "mills", "createTimestamp", "_class"))
                        .put("table_name", (new StringBuilder()).append(databaseName).append('.').append("ActionLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString())
                        .build())
                .put(makeCollectionName(OperationLog.class, QueryDTO.class),ImmutableMap.<String, Object>builder()
                        .put("sql_format_insert", (new StringBuilder("INSERT INTO ")).append(databaseName).append('.').append("OperationLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, service, serviceClass, modelName, modelId, relationNames, relationIds, operations, notes, note, context, contextIndex, controller, app, uuid, mills, createTimestamp, `_class`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString())
                        .put("columnName_list", Lists.newArrayList("_id", "service", "serviceClass", "modelName", "modelId", "relationNames", "relationIds", "operations", "notes", "note", "context", "contextIndex", "controller", "app", "uuid", "mills", "createTimestamp", "_class"))
                        .put("table_name", (new StringBuilder()).append(databaseName).append('.').append("OperationLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString())
                        .build())
                .put(makeCollectionName(DetailLog.class, QueryDTO.class), ImmutableMap.<String, Object>builder()
                        .put("sql_format_insert", (new StringBuilder("INSERT INTO ")).append(databaseName).append('.').append("DetailLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, modelName, modelId, relationNames, relationIds, operations, notes, stackTrace, context, contextIndex, app, uuid, mills, createTimestamp, `_class`, controller) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString())
                        .put("columnName_list", Lists.newArrayList("_id", "modelName", "modelId", "relationNames", "relationIds", "operations", "notes", "stackTrace", "context", "contextIndex", "app", "uuid", "mills", "createTimestamp", "_class", "controller"))
                        .put("table_name", (new StringBuilder()).append(databaseName).append('.').append("DetailLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString()).build())
                .put(makeCollectionName(StackLog.class, QueryDTO.class), ImmutableMap.<String, Object>builder()
                        .put("sql_format_insert", (new StringBuilder("INSERT INTO ")).append(databaseName).append('.').append("StackLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, `sequence`, stackTrace, className, methodName, declareParamTypes, actualParamTypes, parameters, `returns`, app, uuid, mills, createTimestamp, `_class`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString())
                        .put("columnName_list", Lists.newArrayList("_id", "sequence", "stackTrace", "className", "methodName", "declareParamTypes", "actualParamTypes", "parameters", "returns", "app", "uuid", "mills", "createTimestamp", "_class"))
                        .put("table_name", (new StringBuilder()).append(databaseName).append('.').append("StackLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString())
                        .build())
                .put(makeCollectionName(InvokeLog.class, QueryDTO.class),ImmutableMap.<String, Object>builder()
                        .put("sql_format_insert", (new StringBuilder("INSERT INTO ")).append(databaseName).append('.').append("InvokeLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, `type`, api, `index`, requests, response, app, uuid, mills, createTimestamp, `_class`, service, serviceClass) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString())
                        .put("columnName_list", Lists.newArrayList("_id", "type", "api", "index", "requests", "response", "app", "uuid", "mills", "createTimestamp", "_class", "service", "serviceClass"))
                        .put("table_name", (new StringBuilder()).append(databaseName).append('.').append("InvokeLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString())
                        .build())
                .put("SecondaryInvokeLog_QueryDTO"+TABLE_NAME_SUFFIX, ImmutableMap.<String, Object>builder()
                        .put("sql_format_insert", (new StringBuilder("INSERT INTO ")).append(databaseName).append('.').append("SecondaryInvokeLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).append(" (`_id`, `type`, api, `index`, requests, response, app, uuid, mills, createTimestamp, `_class`, service, serviceClass) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString())
                        .put("columnName_list", Lists.newArrayList("_id", "type", "api", "index", "requests", "response", "app", "uuid", "mills", "createTimestamp", "_class", "service", "serviceClass"))
                        .put("table_name", (new StringBuilder()).append(databaseName).append('.').append("SecondaryInvokeLog").append('_').append("QueryDTO").append(TABLE_NAME_SUFFIX).toString())
                        .build())
                .build();
    }

    private static String makeCollectionName(Class<?> persistClass, Class<?> queryClass) {
        // ModelLog with QueryDTO gives "ModelLog_QueryDTO_all"; only simple names are used, so the
        // package does not affect the key.
        return String.format("%s_%s", persistClass.getSimpleName(), queryClass.getSimpleName())+TABLE_NAME_SUFFIX;
    }

    @Override
    public String toString() {
        // Prints, for example, "ModelPO_QueryDTO_all(#rule=3)" for three @Rule entries.
        return String.format("%s(#rule=%d)", collectionName, fields.size());
    }

    @Override
    public Class<Persist> getPersistClass() {
        return persistClass;
    }

    @Override
    public void insert(Persist po) {

        // A null object is rejected. The object is sent as a one-row batch, and a false result
        // from the repository becomes a RuntimeException naming the table.
        Objects.requireNonNull(po);
        if (!CollectionUtils.isEmpty(COLUMNNAME_LIST)) {
            List<RowData> needInsertRowDataList = new ArrayList<>();
            RowData rowData = makeRowData(po, COLUMNNAME_LIST);
            needInsertRowDataList.add(rowData);

            if (!persistRepository.insert(SQL_FORMAT_INSERT, needInsertRowDataList)) {
                throw new RuntimeException(String.format("插入%s记录失败", TABLE_NAME));
            }
        }

    }

    @SuppressWarnings("unchecked")
    private RowData makeRowData(Persist po, List<String> columnNameList) {
        if (!CollectionUtils.isEmpty(columnNameList)) {
            RowData rowData = new RowData();
            List<Object> columnValues = Lists.newArrayList();
            HashMap<String, Object> rowMap = JsonUtils.convertObject(po, new TypeReference<HashMap<String,Object>>(){});
            columnNameList.forEach(columnName -> {
                if ("_id".equalsIgnoreCase(columnName)) {
                    String id = null;
                    String oldId = ((BasePO)po).getMongoId();
                    // Reusing an existing id means inserting the same object twice writes the same
                    // _id; a new id is written back to the object, so callers can read it after
                    // insert.
                    if (oldId==null){
                        id = UUID.randomUUID().toString();
                    }else{
                        id = oldId;
                    }

                    columnValues.add(id);
                    ((BasePO)po).setMongoId(id);
                }else if ("_class".equalsIgnoreCase(columnName)) {
                    columnValues.add(po.getClass().getCanonicalName());
                }else {
                        if("stackTrace".equalsIgnoreCase(columnName)) {
                        }

                    columnValues.add(rowMap.get(columnName));

                }
            });

            rowData.setColumnValues(columnValues);

            return rowData;
        }

        return null;
    }
    @SuppressWarnings("unchecked")
    @Override
    public void insert(List<Persist> poList) {
        if (poList == null || poList.isEmpty()) {
            return;
        }
        if (!CollectionUtils.isEmpty(COLUMNNAME_LIST)) {
            List<RowData> needInsertRowDataList = new ArrayList<>();
            poList.forEach(po->{
                RowData rowData = makeRowData(po, COLUMNNAME_LIST);
                needInsertRowDataList.add(rowData);
            });
            if (needInsertRowDataList.size()>1) {

            }
            if (!persistRepository.insert(SQL_FORMAT_INSERT, needInsertRowDataList)) {
                throw new RuntimeException(String.format("插入%s记录失败", TABLE_NAME));
            }

        }

    }

    @Override
    public void upsert(Persist po) throws NoUniqueKeyException {
        Objects.requireNonNull(po);
        List<Persist> poList = new ArrayList<>(1);
        poList.add(po);
        upsert(poList);
    }

    @Override
    public void upsert(List<Persist> poList) throws NoUniqueKeyException {
        if (poList == null || poList.isEmpty()) {
            return;
        }

        // Writes through insert(List) without looking up existing rows, so ids assigned by
        // makeRowData apply here as well.
        insert(poList);
    }

    /**
     * Matches on _id when the DBObject has one. Otherwise it ANDs equality on every unique field,
     * using is(null) for absent values; with uniqueFields {app, uuid}, that gives app = obj.app
     * and uuid = obj.uuid. It throws NoUniqueKeyException when there is neither an _id nor a
     * unique field.
     */
    org.springframework.data.mongodb.core.query.Query buildQuery(DBObject obj) throws NoUniqueKeyException {
        org.springframework.data.mongodb.core.query.Query query = null;
        if (obj.get("_id") != null) {
            query = new org.springframework.data.mongodb.core.query.Query(Criteria.where("_id").is(obj.get("_id")));
        } else {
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
     * A non-empty fieldIncludes set decides which fields are written; otherwise updateFields does.
     * evenNull is only unboxed when the include set is used or the entry exists, so a missing
     * entry never reaches the unboxing. For example, with no includes, updateFields {name:true,
     * note:false} and bson name=null, note="x", the result unsets name and sets note. On upsert, a
     * non-null unique field such as uuid becomes setOnInsert.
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

            // on upsert, non-null values of unique or non-included fields are only written on insert
            if (upsert) {
                if (value != null) {
                    if (uniqueFields.contains(field) || !isInclude) {
                        update.setOnInsert(field, value);
                        continue;
                    }
                }
            }

            if (isInclude) {
                if (value != null) {
                    update.set(field, value);
                    meaningful = true;
                } else if (useInclude || evenNull) {
                    update.unset(field);
                    meaningful = true;
                }
            }
        }
        
        // A plain update that would change nothing returns null so callers can skip it; an upsert
        // always returns an Update object, even an empty one.
        if (!upsert && !meaningful) {
            update = null;
        }
        
        return update;

    }

    @Override
    public long queryCount(Criteria criteria) {
        return 0;
    }

    @Override
    public List<Persist> queryPage(Criteria criteria, int pageNo, int pageSize, String... fields) {
        return null;
    }






    /**
     * 复杂查询，支持多查询字段
     */
    @Override
    public long queryCount(Query query) {
        // Uses the same where clause and bound parameters as queryPage, with no ordering or limit,
        // against the qualified table.
        List<Object> conditions = new ArrayList<Object>();// 条件sql的参数集合
        String whereSql = buildWhereSql("", query, conditions);

        StringBuilder sql = new StringBuilder("select count(1) as total from ").append(TABLE_NAME);

        sql.append(whereSql);
        String formatSql = sql.toString();
        LOGGER.info("queryPage formatSql:{}", formatSql);
        LOGGER.info("queryPage conditions:{}", JsonUtils.encode(conditions));
        long count =  persistRepository.count(formatSql, conditions);
        LOGGER.info("return count:{}", count);
        return count;


    }

    /**
     * 复杂查询，支持多查询字段
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Persist> queryPage(Query query, int pageNo, int pageSize, String... fields) {
        // pageNo starts at 1. Only the listed columns are selected when fields are given, and rows
        // are converted straight into persistClass; a conversion failure propagates out of this
        // method.
        if (pageNo < 1) throw new IllegalArgumentException("pageNo must >= 1, not " + pageNo);
        if (pageSize <= 0) throw new IllegalArgumentException("pageSize must > 0, not " + pageSize);
        List<Persist> rt = new ArrayList<Persist>();

        String fieldsSql = buildFieldIncludesSql(fields);

        List<Object> conditions = new ArrayList<Object>();// 条件sql的参数集合
        String whereSql = buildWhereSql("", query, conditions);
        String sortSql = buildSortSql("");
        String limitSql = buildLimitSql(pageNo, pageSize);

        StringBuilder sql = new StringBuilder("select ").append(fieldsSql).append(" from ").append(TABLE_NAME);


        sql.append(whereSql).append(sortSql).append(limitSql);
        //执行
        String formatSql = sql.toString();
        LOGGER.info("queryPage formatSql:{}", formatSql);
        LOGGER.info("queryPage conditions:{}", conditions);
        List<ResultRowData> rowDataList = persistRepository.select(formatSql, conditions);
        LOGGER.info("return rowDataList:{}", rowDataList);
        if (!CollectionUtils.isEmpty(rowDataList)) {
            rowDataList.forEach(row->{

                Persist p = JsonUtils.convertObject(row, persistClass);

                rt.add(p);

            });
        }

        return rt;
    }

    /**
     * 按给定的条件sql分页查询
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Persist> queryPage(String conditionsSql, int pageNo, int pageSize) {

        // The caller's condition text goes in verbatim after " where ", with no bound parameters,
        // so it must be a complete ClickHouse boolean expression. pageNo and pageSize are not
        // range-checked here, unlike the Query overload.
        List<Persist> rt = new ArrayList<Persist>();
        List<Object> conditions = new ArrayList<Object>();// 条件sql的参数集合
        String whereSql = " where "+conditionsSql;
        String sortSql = buildSortSql("");
        String limitSql = buildLimitSql(pageNo, pageSize);
        // A blank first element makes buildFieldIncludesSql select every column with " * ".
        String fieldsSql = buildFieldIncludesSql("");
        StringBuilder sql = new StringBuilder("select ").append(fieldsSql).append(" from ").append(TABLE_NAME);


        sql.append(whereSql).append(sortSql).append(limitSql);
        //执行
        String formatSql = sql.toString();
        LOGGER.info("queryPage formatSql:" + formatSql);
        LOGGER.info("queryPage conditions:" + conditions);
        List<ResultRowData> rowDataList = persistRepository.select(formatSql, conditions);
        LOGGER.info("return rowDataList:" + rowDataList);
        if (!CollectionUtils.isEmpty(rowDataList)) {
            rowDataList.forEach(row->{
                // A row that fails conversion is logged and dropped, so the returned list can be
                // shorter than the page.
                try {
                    Persist p = JsonUtils.convertObject(row, persistClass);
                    rt.add(p);
                } catch (Exception e) {
                    LOGGER.error("JsonUtils.convertObject error ", e);
                }
            });
        }

        return rt;
    }



    private String buildLimitSql(int pageNo, int pageSize) {
        // Uses ClickHouse's "limit offset, count" form; pageNo 3 with pageSize 20 gives offset 40
        // and " limit 40,20".
        Integer offset = (Integer.valueOf(pageNo) - 1) * Integer.valueOf(pageSize);

        StringBuilder limitSql = new StringBuilder(" limit ");
        limitSql.append(offset).append(",").append(pageSize);

        return limitSql.toString();
    }






    private String buildFieldIncludesSql(String... fields) {
        // Only the first element is checked for blank; a null array, an empty array or a blank
        // first name selects all columns.
        if (fields == null || fields.length <=0 ||StringUtils.isBlank(fields[0])) {
            return " * ";
        }
        StringBuilder fq = new StringBuilder();
        for (String f : fields) {
            fq.append(", ").append(f);
        }
        // ("app", "uuid") builds ", app, uuid", and removing the first comma leaves " app, uuid".
        return fq.toString().replaceFirst(",", "");
    }

    /**
     * Without sort fields, results are newest first by createTimestamp. Otherwise the order
     * follows the absolute weights: [(mills, 1), (app, -2)] gives " order by  mills asc, app desc"
     * once the leading comma is removed. The prefix is put before every column name.
     */
    private String buildSortSql(String prefix) {
        if (sortFields.isEmpty()) {
            return " order by " + prefix + "createTimestamp" + " desc";
        }else {
            StringBuilder sb = new StringBuilder(" order by ");
            sortFields.forEach(p -> {
                if (p.getSecond() > 0) {
                    sb.append(", ").append(prefix + p.getFirst()).append(" asc");
                } else {
                    sb.append(", ").append(prefix + p.getFirst()).append(" desc");
                }
            });

            return sb.toString().replaceFirst(",", "");
        }
    }
    /**
     * 返回查询条件sql
     */
    private String buildWhereSql(String prefix ,Query query,List<Object> conditions) {
        // Emits one " and ..." fragment per non-null rule value, then removes the first "and". If
        // no parameter was bound, it also removes "where", so an empty query yields just " ".
        StringBuilder whereSql = new StringBuilder(" where");
        if(prefix==null) prefix = "";
        if (query != null) {
            // Prints the query and each rule entry as JSON to standard output on every call, in
            // addition to the logger output elsewhere.
            System.out.println("=========query:" + JsonUtils.encode(query));
            for (Pair<String, RuleType.FieldAccesser> fEntry : fields) {
                System.out.println("=========fEntry:" + JsonUtils.encode(fEntry));
                // Reads the Query field behind this rule; null means the caller did not filter on
                // it.
                Object qValue = fEntry.getSecond().get(query);

                if (qValue == null) {
                    continue;
                }

                if (qValue instanceof List) {
                        //检查 FieldAccesser 的 field 属性 是否 List
                    if(List.class.isAssignableFrom(fEntry.getSecond().field.getType())) {
                        if(fEntry.getFirst().equals("modelId")) {
                            whereSql.append(" and " + prefix + fEntry.getFirst()).append(" in ("+SqlUtil.listToInString((List<Object>) qValue)+") and 1=? ");
                            // The bound 1 also makes sure conditions is not empty, so the final
                            // step keeps "where" for a query whose only filter is an IN list.
                            conditions.add(1);//小技巧，保持and的格式工整 xxx and 1=1 and xxx
                        }else {
                            whereSql.append(" and hasAny(").append(prefix + fEntry.getFirst()).append(", ? ) = 1 ");
                            conditions.add(qValue);
                        }

                    }else {
                        whereSql.append(" and " + prefix + fEntry.getFirst()).append(" in ("+SqlUtil.listToInString((List<Object>) qValue)+") and 1=? ");
                        conditions.add(1);//小技巧，保持and的格式工整 xxx and 1=1 and xxx
                    }

                }else if(fEntry.getSecond()!=null && fEntry.getSecond().field!=null && "createTimeFrom".equals(fEntry.getSecond().field.getName())) {
                    // The createTimeFrom and createTimeTo branches cast the query to QueryDTO and
                    // compare createTimestamp with the value formatted as "yyyy-MM-dd HH:mm:ss" in
                    // GMT+8, whichever Persist field the rule is attached to.
                    if(((QueryDTO) query).getCreateTimeFrom()!=null) {
                        whereSql.append(" and ").append("createTimestamp >= ? ");
                        conditions.add(DateFormatUtils.format(((QueryDTO) query).getCreateTimeFrom(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT+8")));
                    }
                }else if(fEntry.getSecond()!=null && fEntry.getSecond().field!=null && "createTimeTo".equals(fEntry.getSecond().field.getName())) {
                    if(((QueryDTO) query).getCreateTimeTo()!=null) {
                        whereSql.append(" and ").append("createTimestamp <= ? ");
                        conditions.add(DateFormatUtils.format(((QueryDTO) query).getCreateTimeTo(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT+8")));
                    }
                }else {
                    // Any other value becomes a plain equality with one bound parameter.
                    whereSql.append(" and ").append(prefix + fEntry.getFirst()).append("= ? ");
                    conditions.add(qValue);
                }
            }
        }
        String str = whereSql.toString().replaceFirst("and", "");
        if(CollectionUtils.isEmpty(conditions)) {
            str = str.replaceFirst("where", "");
        }
        return str;
    }

    public static List<Field> recurFieldsOf(Class<?> type) {
        // Returns an empty list for null, interfaces and primitives, which also ends the recursion
        // when the superclass chain runs out.
        if (type == null || type.isInterface() || type.isPrimitive() || Objects.class.equals(type) || Void.class.equals(type)) {
            return Collections.emptyList();
        }

        List<Field> list = new ArrayList<>();

        // Nothing is filtered out, so static and synthetic fields are included, and subclass
        // fields come before those of superclasses.
        for (Field field : type.getDeclaredFields()) {
            list.add(field);
        }

        List<Field> superFields = recurFieldsOf(type.getSuperclass());
        if (!superFields.isEmpty()) {
            list.addAll(superFields);
        }

        return list;
    }

    /**
     * Looks for the field on the class itself, then climbs the superclass chain. When the chain
     * ends, it rethrows the NoSuchFieldException from the last class searched.
     */
    public static Field recurGetField(Class<?> type, String field) throws NoSuchFieldException {
        try {
            return type.getDeclaredField(field);
        } catch (NoSuchFieldException nsfe) {
            type = type.getSuperclass();
            if (type != null && !Objects.class.equals(type) && !type.isInterface() && !Void.class.equals(type)) {
                return recurGetField(type, field);
            }
            throw nsfe;
        }
    }

    public static class CustomAggregationOperation implements AggregationOperation {
        private Document operation;

        public CustomAggregationOperation(Document operation) {
            this.operation = operation;
        }

        @Override
        public Document toDocument(AggregationOperationContext context) {
            return context.getMappedObject(operation);
        }
    }

    @Override
    public EventQueue<Persist, ?> getEventQueue() {
        return eventQueue;
    }
}
