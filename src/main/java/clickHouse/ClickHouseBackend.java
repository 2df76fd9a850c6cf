/*
 * Stores logs and model records in ClickHouse behind the IBackend interface, with one DatabaseCk
 * store per record type built in init. Each store gets a persist event queue that is handed one of
 * this class's append...Queue methods, which insert a list through tryInsert and turn any failure
 * into false. The public append methods replace null list fields with empty lists and send the
 * records to the matching queue. Query methods page through the stores, work out totals from short
 * pages, and build raw condition strings for model lookups. setDataSource must be called before
 * init, and init before any append or query, because every store field starts null.
 */
package clickHouse;

import clickHouse.queue.persist.ActionLogPersistEventQueue;
import clickHouse.queue.persist.DetailLogPersistEventQueue;
import clickHouse.queue.persist.InvokeLogPersistEventQueue;
import clickHouse.queue.persist.ModelLogPersistEventQueue;
import clickHouse.queue.persist.ModelPOPersistEventQueue;
import clickHouse.queue.persist.OperationLogPersistEventQueue;
import clickHouse.queue.persist.SecondaryInvokeLogPersistEventQueue;
import clickHouse.queue.persist.StackLogPersistEventQueue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import golog.core.Insensitive;
import golog.core.Model;
import golog.model.ActionLog;
import golog.model.BasePO;
import golog.model.DetailLog;
import golog.model.InvokeLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.model.OperationLog;
import golog.model.QueryDTO;
import golog.model.StackLog;
import golog.plugin.IBackend;
import golog.util.LinearIndexer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import valrara.exception.NoUniqueKeyException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;

public class ClickHouseBackend implements IBackend {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClickHouseBackend.class);

    /**
     * Read only inside init, so setting a new data source after init leaves the stores that were
     * already built unchanged.
     */
    private BalancedClickhouseDataSource dataSource;

    /**
     * 数据库名称
     */
    private String databaseName;


    private DatabaseCk<ModelPO, QueryDTO> modelDatabase;

    private DatabaseCk<ActionLog, QueryDTO> actionDatabase;

    private DatabaseCk<OperationLog, QueryDTO> operationDatabase;

    private DatabaseCk<DetailLog, QueryDTO> detailDatabase;

    /**
     * Holds ModelLog records; appendModelLog and appendModelLogsQueue are what feed it.
     */
    private DatabaseCk<ModelLog, QueryDTO> dataDatabase;

    private DatabaseCk<StackLog, QueryDTO> stackDatabase;

    private DatabaseCk<InvokeLog, QueryDTO> invokeDatabase;

    /**
     * A second store of InvokeLog records, built with an extra name argument and fed only by
     * appendSecondaryInvokeLogs.
     */
    private DatabaseCk<InvokeLog, QueryDTO> secondaryInvokeDatabase;

    /**
     * Stays empty until init runs, so queryList returns an empty list before then;
     * secondaryInvokeDatabase is never added, so a queryList for InvokeLog.class resolves to
     * invokeDatabase.
     */
    private List<DatabaseCk<? extends BasePO, QueryDTO>> allDbs = Collections.emptyList();

    public ClickHouseBackend() {
        // Publishes this instance through a static field; each new backend overwrites the previous
        // one, even before init has run.
        IBackend.Helper.backend = this;
    }

    public ClickHouseBackend(String databaseName) {
        // The instance is already published by this() before databaseName is assigned.
        this();
        this.databaseName = databaseName;
    }

    /**
     * Reads dataSource and databaseName at call time, so both must be set first; calling init
     * again replaces every store and queue with new ones.
     */
    public void init() {
        this.modelDatabase = new DatabaseCkImpl<ModelPO, QueryDTO>(dataSource, databaseName, ModelPO.class,
                QueryDTO.class, new ModelPOPersistEventQueue(this::appendModelPOsQueue));

        this.actionDatabase = new DatabaseCkImpl<ActionLog, QueryDTO>(dataSource, databaseName, ActionLog.class, QueryDTO.class, new ActionLogPersistEventQueue(this::appendActionLogsQueue));

        this.operationDatabase = new DatabaseCkImpl<OperationLog, QueryDTO>(dataSource, databaseName, OperationLog.class, QueryDTO.class, new OperationLogPersistEventQueue(this::appendOperationsQueue));

        this.detailDatabase = new DatabaseCkImpl<DetailLog, QueryDTO>(dataSource, databaseName, DetailLog.class, QueryDTO.class, new DetailLogPersistEventQueue(this::appendDetailLogsQueue));

        this.dataDatabase = new DatabaseCkImpl<ModelLog, QueryDTO>(dataSource, databaseName, ModelLog.class, QueryDTO.class, new ModelLogPersistEventQueue(this::appendModelLogsQueue));

        this.stackDatabase = new DatabaseCkImpl<StackLog, QueryDTO>(dataSource, databaseName, StackLog.class, QueryDTO.class, new StackLogPersistEventQueue(this::appendStackLogsQueue));

        this.invokeDatabase = new DatabaseCkImpl<InvokeLog, QueryDTO>(dataSource, databaseName, InvokeLog.class, QueryDTO.class, new InvokeLogPersistEventQueue(this::appendInvokeLogsQueue));

        this.secondaryInvokeDatabase = new DatabaseCkImpl<>(dataSource, databaseName, "SecondaryInvokeLog_QueryDTO", InvokeLog.class, QueryDTO.class, new SecondaryInvokeLogPersistEventQueue(this::appendSecondaryInvokeLogsQueue));

        // Lists the stores that queryList can search, in order; the first store whose persist
        // class matches is the one used.
        allDbs = ImmutableList.of(
                modelDatabase,
                actionDatabase,
                operationDatabase,
                detailDatabase,
                dataDatabase,
                stackDatabase,
                invokeDatabase
        );
    }

    public void setDataSource(BalancedClickhouseDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A null action is ignored; otherwise a null contextIndex is replaced in place on the caller's
     * object, and the single record is queued.
     */
    @Override
    public void appendAction(ActionLog action) {
        if (action != null) {
            if (action.getContextIndex() == null) {
                action.setContextIndex(Lists.newArrayList());
            }
            actionDatabase.getEventQueue().send(action);
        }
    }

    /**
     * A null or empty list is skipped. Each element is filled in place, and a null element throws
     * NullPointerException inside forEach before anything is queued.
     */
    @Override
    public void appendStackLog(List<StackLog> stacks) {
        if (!CollectionUtils.isEmpty(stacks)) {
            stacks.forEach(stack -> {
                if (stack.getStackTrace() == null) {
                    stack.setStackTrace(Lists.newArrayList());
                }
                if (stack.getDeclareParamTypes() == null) {
                    stack.setDeclareParamTypes(Lists.newArrayList());
                }
                if (stack.getActualParamTypes() == null) {
                    stack.setActualParamTypes(Lists.newArrayList());
                }
                if (stack.getParameters() == null) {
                    stack.setParameters(Lists.newArrayList());
                }
            });

            // The whole list goes to the queue as one send, not element by element.
            stackDatabase.getEventQueue().send(stacks);
        }
    }

    /**
     * A null log is ignored; a null stackTrace becomes an empty list before the log is queued.
     */
    @Override
    public void appendModelLog(ModelLog dataLog) {
        if (dataLog != null) {

            if (dataLog.getStackTrace() == null) {
                dataLog.setStackTrace(Lists.newArrayList());
            }
            dataDatabase.getEventQueue().send(dataLog);
        }
    }

    /**
     * Same pattern as appendStackLog: five list fields on each DetailLog are defaulted in place,
     * then the list is queued once.
     */
    @Override
    public void appendDetailLogs(List<DetailLog> details) {
        if (!CollectionUtils.isEmpty(details)) {
            details.forEach(detail -> {
                if (detail.getRelationIds() == null) {
                    detail.setRelationIds(Lists.newArrayList());
                }
                if (detail.getOperations() == null) {
                    detail.setOperations(Lists.newArrayList());
                }
                if (detail.getNotes() == null) {
                    detail.setNotes(Lists.newArrayList());
                }
                if (detail.getStackTrace() == null) {
                    detail.setStackTrace(Lists.newArrayList());
                }
                if (detail.getContextIndex() == null) {
                    detail.setContextIndex(Lists.newArrayList());
                }
            });
            detailDatabase.getEventQueue().send(details);
        }
    }

    /**
     * Defaults index and requests on each InvokeLog, then queues the list to the primary invoke
     * store.
     */
    @Override
    public void appendInvokeLogs(List<InvokeLog> invokes) {
        if (!CollectionUtils.isEmpty(invokes)) {
            invokes.forEach(invoke -> {
                if (invoke.getIndex() == null) {
                    invoke.setIndex(Lists.newArrayList());
                }
                if (invoke.getRequests() == null) {
                    invoke.setRequests(Lists.newArrayList());
                }
            });
            invokeDatabase.getEventQueue().send(invokes);
        }
    }

    /**
     * Identical defaulting to appendInvokeLogs, but the records go to secondaryInvokeDatabase's
     * queue instead.
     */
    @Override
    public void appendSecondaryInvokeLogs(List<InvokeLog> invokes) {
        if (!CollectionUtils.isEmpty(invokes)) {
            invokes.forEach(invoke -> {
                if (invoke.getIndex() == null) {
                    invoke.setIndex(Lists.newArrayList());
                }
                if (invoke.getRequests() == null) {
                    invoke.setRequests(Lists.newArrayList());
                }
            });
            secondaryInvokeDatabase.getEventQueue().send(invokes);
        }
    }

    /**
     * Defaults five list fields on each OperationLog before queuing; the same null-element and
     * empty-list rules as the other list appenders apply.
     */
    @Override
    public void appendOperations(List<OperationLog> operations) {
        if (!CollectionUtils.isEmpty(operations)) {
            operations.forEach(operation -> {
                if (operation.getRelationNames() == null) {
                    operation.setRelationNames(Lists.newArrayList());
                }
                if (operation.getRelationIds() == null) {
                    operation.setRelationIds(Lists.newArrayList());
                }
                if (operation.getOperations() == null) {
                    operation.setOperations(Lists.newArrayList());
                }
                if (operation.getNotes() == null) {
                    operation.setNotes(Lists.newArrayList());
                }
                if (operation.getContextIndex() == null) {
                    operation.setContextIndex(Lists.newArrayList());
                }
            });
            operationDatabase.getEventQueue().send(operations);
        }
    }

    /**
     * Single-record insert that logs a RuntimeException and swallows it, so the caller is never
     * told the insert failed.
     */
    static <P> void tryInsert(DatabaseCk<P, ?> db, P p) {
        try {
            db.insert(p);
        } catch (RuntimeException e) {
            LOGGER.warn(String.format("插入%s记录时报错 %s", db.getPersistClass().getSimpleName(), e.getMessage()), e);
        }
    }

    /**
     * Batch insert that logs a RuntimeException and then rethrows it, unlike the single-record
     * overload.
     */
    static <P> void tryInsert(DatabaseCk<P, ?> db, List<P> l) {
        try {
            db.insert(l);
        } catch (RuntimeException e) {
            LOGGER.warn(String.format("批量插入%s记录时报错 %s", db.getPersistClass().getSimpleName(), e.getMessage()), e);
            // The rethrow is what lets the append...Queue callbacks catch the failure and return
            // false.
            throw e;
        }
    }


    /**
     * Callback handed to the action queue in init: it returns true when the batch was inserted and
     * false on any exception, so the queue gets a boolean instead of an exception.
     */
    public boolean appendActionLogsQueue(List<ActionLog> actions) {
        try {
            tryInsert(actionDatabase, actions);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The same callback shape for stack logs; the remaining append...Queue methods differ only in
     * the store they write to.
     */
    public boolean appendStackLogsQueue(List<StackLog> stacks) {
        try {
            tryInsert(stackDatabase, stacks);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean appendModelLogsQueue(List<ModelLog> modelLogs) {
        try {
            tryInsert(dataDatabase, modelLogs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean appendModelPOsQueue(List<ModelPO> modelPos) {
        try {
            tryInsert(modelDatabase, modelPos);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean appendOperationsQueue(List<OperationLog> operations) {
        try {
            tryInsert(operationDatabase, operations);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean appendDetailLogsQueue(List<DetailLog> details) {
        try {
            tryInsert(detailDatabase, details);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean appendInvokeLogsQueue(List<InvokeLog> invokes) {
        try {
            tryInsert(invokeDatabase, invokes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes to secondaryInvokeDatabase, which is the store whose queue receives this method in
     * init.
     */
    public boolean appendSecondaryInvokeLogsQueue(List<InvokeLog> invokes) {
        try {
            tryInsert(secondaryInvokeDatabase, invokes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------query ----------------------------------------------
    //查询某次操作明细
    @Override
    public Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO query) {
        // Fetches the page first so that a count query can sometimes be skipped.
        List<OperationLog> list = operationDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // A page that is non-empty but short must be the last page, so the total follows from it;
        // for example, pageNo 3, pageSize 20 and 7 rows give 2*20+7 = 47. An empty or full page
        // cannot show the total, so queryCount is run. The cast to long keeps the multiplication
        // from overflowing int.
        if (!list.isEmpty() && list.size() < query.getPageSize()) {
            return Pair.of(list, ((long) query.getPageNo() - 1) * query.getPageSize() + list.size());
        } else {
            return Pair.of(list, operationDatabase.queryCount(query));
        }
    }

    @Override
    public Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO query) {
        // Same short-page total as queryOperationsByPage, applied to the detail store.
        List<DetailLog> list = detailDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        if (!list.isEmpty() && list.size() < query.getPageSize()) {
            return Pair.of(list, ((long) query.getPageNo() - 1) * query.getPageSize() + list.size());
        } else {
            return Pair.of(list, detailDatabase.queryCount(query));
        }
    }

    @Override
    public ModelPO getModelEntity(String modelName, String modelId) {
        QueryDTO query = new QueryDTO();
        query.setModelName(modelName);
        query.setModelId(modelId);
        return modelDatabase.queryPage(query, 1, 1).stream().findFirst().orElse(null);
    }

    // 转义字符串字面量中的反斜杠和单引号
    private static String escapeSql(Object value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; a'b\ becomes a\'b\\. String.valueOf turns a null value into
        // the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds a raw condition string from the model's unique keys and returns the first matching
     * ModelPO, or null.
     */
    @Override
    public ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model) {
        //检测是否存在不可空的唯一键
        Set<Insensitive> uniqueKeys = model.getUniqueFields();

        // A null or empty unique-key set throws at once instead of running an unfiltered query.
        if (CollectionUtils.isEmpty(uniqueKeys)) {
            throw new RuntimeException(String.format("uniqueKeys must not be empty for 'insert on duplicate update' of Model %s", model.getName()));
        }

        StringBuilder conditionsSql = new StringBuilder();

        // When the refid field is one of the unique keys, only modelId is matched, as name:value;
        // model User with value 42 gives modelId = 'User:42', and the other unique keys are
        // ignored.
        if (uniqueKeys.contains(model.getRefidField())) {
            Object value = entity.get(model.getRefidField());
            // A missing refid value throws rather than matching the literal text null.
            if (value == null) {
                throw new RuntimeException(String.format("refId from uniqueKeys not existing in query of Model %s", model.getName()));
            }
            conditionsSql.append(" and  modelId ").append(" = '").append(escapeSql(String.format("%s:%s", model.getName(), value))).append("'");
        } else {
            for (Insensitive uk : uniqueKeys) {
                Object value = entity.get(uk);
                // A present value adds an equality test on the entity map, plus a hasAny test on
                // modelIndex whenever LinearIndexer.hash returns a non-null hash for the key and
                // value.
                if (value != null) {
                    conditionsSql.append(" and  entity['" + escapeSql(uk.toString()) + "']").append(" = '").append(escapeSql(value)).append("'");

                    Integer hash = LinearIndexer.hash(uk.toString(), value);
                    if (hash != null) {
                        conditionsSql.append(" and  hasAny(modelIndex, ['").append(hash).append("']) =1 ");
                    }
                } else {
                    // An absent value must match a null map entry, so a key missing from the
                    // entity still narrows the search.
                    conditionsSql.append(" and isNull(entity['" + escapeSql(uk.toString()) + "'])");
                }
            }
        }
        // Every condition starts with " and", so replaceFirst removes the leading one; " and
        // modelId = 'x'" becomes "   modelId = 'x'".
        return modelDatabase.queryPage(conditionsSql.toString().replaceFirst("and", ""), 1, 1).stream().findFirst().orElse(null);
    }

    @Override
    @Deprecated
    public List<ModelPO> queryModelByPage(Criteria criteria, int pageNo, int pageSize) {
        // Always returns null.
        return null;
    }

    /**
     * Expects conditions in the same leading " and" form that getModelEntity builds, because the
     * first "and" in the string is removed.
     */
    public List<ModelPO> queryModelByPage(String conditionsSql, int pageNo, int pageSize) {
        if (pageNo < 1) {
            throw new IllegalArgumentException("pageNo must >= 1, not " + pageNo);
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must > 0, not " + pageSize);
        }
        return modelDatabase.queryPage(conditionsSql.replaceFirst("and", ""), pageNo, pageSize);
    }

    @Override
    public List<ModelPO> listModelEntity(List<String> modelIds) {
        // A null or empty id list returns an empty list without querying.
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder conditionsSql = new StringBuilder();
        conditionsSql.append(" and  modelId in (" + SqlUtil.listToInString(modelIds) + ")");
        // Results are capped at a single page of 10000 rows.
        return modelDatabase.queryPage(conditionsSql.toString().replaceFirst("and", ""), 1, 10000);
    }

    @Override
    public void upsertModelEntity(ModelPO modelPO) {
        try {
            // NoUniqueKeyException is wrapped in a RuntimeException, so callers see only an
            // unchecked exception.
            modelDatabase.upsert(modelPO);
        } catch (NoUniqueKeyException e) {
            throw new RuntimeException(e);
        }
    }

    // 根据uuid查询act
    @Override
    public ActionLog queryActionByUuid(String uuid) {
        // A null uuid throws NullPointerException before any query is built.
        Objects.requireNonNull(uuid);
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        // 排除大字段
        return actionDatabase.queryPage(query,
                1,
                1,
                "uuid", "controller", "controllerClass", "controllerName", "controllerPath", "operation", "context")
                .stream().findFirst().orElse(null);
    }

    // 根据条件分页查询act
    @Override
    public Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO query) {
        List<ActionLog> list = actionDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        if (!list.isEmpty() && list.size() < query.getPageSize()) {
            return Pair.of(list, ((long) query.getPageNo() - 1) * query.getPageSize() + list.size());
        } else {
            return Pair.of(list, actionDatabase.queryCount(query));
        }
    }

    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Class<T> modelType) {
        Objects.requireNonNull(modelType);
        for (DatabaseCk<? extends BasePO, QueryDTO> db : allDbs) {
            if (modelType.equals(db.getPersistClass())) {
                // The unchecked cast relies on the class-equality check above.
                @SuppressWarnings("unchecked")
                DatabaseCk<T, QueryDTO> pdb = (DatabaseCk<T, QueryDTO>) db;
                return pdb.queryPage(query,
                        QueryDTO.pageNo(query),
                        QueryDTO.pageSize(query));
            }
        }
        return Collections.emptyList();
    }

    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Criteria criteria, Class<T> modelType) {
        // Always returns null.
        return null;
    }

}
