/*
 * Stores and queries log records and model entities in MongoDB through valrara Database wrappers,
 * one per persisted class. init builds these wrappers from the injected MongoTemplate and cap
 * size, so setMongoTemplate and setDataLogCappedBytes must be called first, and every query or
 * append method depends on init having run. Append methods route each log type to its store
 * through tryInsert, which logs and swallows runtime failures. The paged query methods return rows
 * together with a total count, and they skip the count query on a partial last page.
 */
package golog.plugin;

import com.google.common.collect.ImmutableList;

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
import golog.util.LinearIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import valrara.Database;
import valrara.DatabaseImpl;
import valrara.exception.NoUniqueKeyException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

public class ValraraBackend implements IBackend{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ValraraBackend.class);

    private MongoTemplate mongoTemplate;
    
    /**
     * Default cap of 50 GiB, that is 53,687,091,200 bytes, handed to the capped stores in init;
     * changing it after init does not affect stores already built.
     */
    private Long dataLogCappedBytes = 50L * 1024L * 1024L * 1024L;// 50GB
    
    private Database<ModelPO, QueryDTO> modelDatabase;
    
    private Database<ActionLog, QueryDTO> actionDatabase;
    
    private Database<OperationLog, QueryDTO> operationDatabase;
    
    private Database<DetailLog, QueryDTO> detailDatabase;
    
    private Database<ModelLog, QueryDTO> dataDatabase;

    private Database<StackLog, QueryDTO> stackDatabase;

    private Database<InvokeLog, QueryDTO> invokeDatabase;

    /**
     * Shares the InvokeLog class with invokeDatabase but is built with an explicit name and is
     * left out of allDbs, so queryList never reads from it.
     */
    private Database<InvokeLog, QueryDTO> secondaryInvokeDatabase;
    
    /**
     * Stays empty until init runs, so both queryList overloads return empty lists before then.
     */
    private List<Database<? extends BasePO, QueryDTO>> allDbs = Collections.emptyList();

    /**
     * Registers this instance on Helper; a later instance replaces it.
     */
    public ValraraBackend() {
        Helper.backend = this;
    }
    
    /**
     * The model and operation stores are built without the byte cap; the other six get
     * dataLogCappedBytes.
     */
    public void init() {
        modelDatabase = new DatabaseImpl<>(mongoTemplate, ModelPO.class, QueryDTO.class);
        actionDatabase = new DatabaseImpl<>(mongoTemplate, ActionLog.class, QueryDTO.class, dataLogCappedBytes);
        operationDatabase = new DatabaseImpl<>(mongoTemplate, OperationLog.class, QueryDTO.class);
        detailDatabase = new DatabaseImpl<>(mongoTemplate, DetailLog.class, QueryDTO.class, dataLogCappedBytes);
        dataDatabase = new DatabaseImpl<>(mongoTemplate, ModelLog.class, QueryDTO.class, dataLogCappedBytes);
        stackDatabase = new DatabaseImpl<>(mongoTemplate, StackLog.class, QueryDTO.class, dataLogCappedBytes);
        invokeDatabase = new DatabaseImpl<>(mongoTemplate, InvokeLog.class, QueryDTO.class, dataLogCappedBytes);
        secondaryInvokeDatabase = new DatabaseImpl<>(mongoTemplate, "SecondaryInvokeLog_QueryDTO", InvokeLog.class, QueryDTO.class, dataLogCappedBytes);
        allDbs = ImmutableList.of(modelDatabase, actionDatabase, operationDatabase, detailDatabase, dataDatabase, stackDatabase, invokeDatabase);
    }
    
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }
    
    public void setDataLogCappedBytes(Long dataLogCappedBytes) {
        this.dataLogCappedBytes = dataLogCappedBytes;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Class<T> modelType) {
        Objects.requireNonNull(modelType);
        // Linear scan picks the first store whose persisted class equals modelType exactly; a
        // subclass or unknown type matches none and yields an empty list.
        for (Database<? extends BasePO, QueryDTO> db: allDbs) {
            if (modelType.equals(db.getPersistClass())) {
                Database<T, QueryDTO> pdb = (Database<T, QueryDTO>) db;
                return pdb.queryPage(query, QueryDTO.pageNo(query), QueryDTO.pageSize(query));
            }
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BasePO> List<T> queryList(QueryDTO query, Criteria criteria, Class<T> modelType) {
        if (criteria == null) {
            return queryList(query, modelType);
        }
        Objects.requireNonNull(modelType);
        for (Database<? extends BasePO, QueryDTO> db: allDbs) {
            if (modelType.equals(db.getPersistClass())) {
                Database<T, QueryDTO> pdb = (Database<T, QueryDTO>) db;
                // Joins the criteria built from the query with the caller's extra criteria under
                // AND, paging with the query's page number and size.
                return pdb.queryPage(new Criteria().andOperator(pdb.buildCriteria(query), criteria), QueryDTO.pageNo(query), QueryDTO.pageSize(query));
            }
        }
        return Collections.emptyList();
    }

    @Override
    public ModelPO getModelEntity(String modelName, String modelId) {
        QueryDTO query = new QueryDTO();
        query.setModelName(modelName);
        query.setModelId(modelId);
        // Asks for page 1 of size 1 and returns that single match or null.
        return modelDatabase.queryPage(query, 1, 1).stream().findFirst().orElse(null);
    }

    @Override
    public ModelPO getModelEntity(Map<Insensitive, Object> entity, Model model) {
        Set<Insensitive> uniqueKeys = model.getUniqueFields();
        if (CollectionUtils.isEmpty(uniqueKeys)) {
            throw new RuntimeException(String.format("uniqueKeys must not be empty for 'insert on duplicate update' of Model %s", model.getName()));
        }
        List<Criteria> list = new ArrayList<>();
        // When the ref-id field is one of the unique keys it alone decides the match, and the
        // other unique keys are ignored. For model Order with ref id 42, the filter is modelId
        // equal to "Order:42".
        if (uniqueKeys.contains(model.getRefidField())) {
            Object value = entity.get(model.getRefidField());
            if (value != null) {
                list.add(Criteria.where("modelId").is(String.format("%s:%s", model.getName(), value)));
            } else {
                throw new RuntimeException(String.format("refId from uniqueKeys not existing in query of Model %s", model.getName()));
            }
        } else {
            for (Insensitive uk: uniqueKeys) {
                Object value = entity.get(uk);
                // A present key adds an equality on the stored entity field, plus an equality on
                // modelIndex when LinearIndexer yields a hash. An absent key instead requires that
                // field to be missing.
                if (value != null) {
                    list.add(Criteria.where("entity." + uk.toString()).is(value));
                    Integer hash = LinearIndexer.hash(uk.toString(), value);
                    if (hash != null) {
                        list.add(Criteria.where("modelIndex").is(hash));
                    }
                } else {
                    list.add(Criteria.where("entity." + uk.toString()).exists(false));
                }
            }
        }
        // A single condition is used as is; several are joined with AND, and only the first
        // matching record or null is returned.
        Criteria criteria = list.size() == 1 ? list.get(0) : new Criteria().andOperator(list.toArray(new Criteria[0]));
        return modelDatabase.query(criteria).stream().findFirst().orElse(null);
    }

    @Override
    public List<ModelPO> listModelEntity(List<String> modelIds) {
        // Null or empty ids return an empty list without touching the database.
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyList();
        }
        QueryDTO query = new QueryDTO();
        query.setModelIds(modelIds);
        return modelDatabase.query(query);
    }

    @Override
    public void upsertModelEntity(ModelPO modelPO) {
        try {
            modelDatabase.upsert(modelPO);
        } catch (NoUniqueKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ModelPO> queryModelByPage(Criteria criteria, int pageNo, int pageSize) {
        return modelDatabase.queryPage(criteria, pageNo, pageSize);
    }

    @Override
    public void appendAction(ActionLog action) {
        tryInsert(actionDatabase, action);
    }

    @Override
    public Pair<List<ActionLog>, Long> queryActionsByPage(QueryDTO query) {
        List<ActionLog> ret = actionDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // Count shortcut: a non-empty page shorter than pageSize is treated as the last page, so
        // the total is the rows before it plus this page. For example, page 3 of size 20 holding 7
        // rows gives 2*20+7 = 47. An empty or full page still runs a real count query.
        if (!ret.isEmpty() && ret.size() < query.getPageSize()) {// 最后一页
            return Pair.of(ret, (query.getPageNo() - 1L) * query.getPageSize() + ret.size());
        } else {
            return Pair.of(ret, actionDatabase.queryCount(query));
        }
    }

    @Override
    public ActionLog queryActionByUuid(String uuid) {
        Objects.requireNonNull(uuid);
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        return actionDatabase.queryPage(query, 1, 1, "uuid", "controller", "controllerClass", "controllerName", "controllerPath", "operation", "context").stream().findFirst().orElse(null);
    }

    @Override
    public void appendStackLog(List<StackLog> stacks) {
        tryInsert(stackDatabase, stacks);
    }

    @Override
    public void appendModelLog(ModelLog dataLog) {
        tryInsert(dataDatabase, dataLog);
    }

    @Override
    public void appendDetailLogs(List<DetailLog> details) {
        tryInsert(detailDatabase, details);
    }

    @Override
    public void appendInvokeLogs(List<InvokeLog> invokes) {
        tryInsert(invokeDatabase, invokes);
    }

    @Override
    public void appendSecondaryInvokeLogs(List<InvokeLog> invokes) {
        tryInsert(secondaryInvokeDatabase, invokes);
    }

    @Override
    public Pair<List<DetailLog>, Long> queryLogsPage(QueryDTO query) {
        List<DetailLog> ret = detailDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // Same last-page count shortcut as in queryActionsByPage.
        if (!ret.isEmpty() && ret.size() < query.getPageSize()) {// 最后一页
            return Pair.of(ret, (query.getPageNo() - 1L) * query.getPageSize() + ret.size());
        } else {
            return Pair.of(ret, detailDatabase.queryCount(query));
        }
    }

    @Override
    public void appendOperations(List<OperationLog> operations) {
        tryInsert(operationDatabase, operations);
    }

    @Override
    public Pair<List<OperationLog>, Long> queryOperationsByPage(QueryDTO query) {
        List<OperationLog> ret = operationDatabase.queryPage(query, query.getPageNo(), query.getPageSize());
        // Same last-page count shortcut as in queryActionsByPage.
        if (!ret.isEmpty() && ret.size() < query.getPageSize()) {// 最后一页
            return Pair.of(ret, (query.getPageNo() - 1L) * query.getPageSize() + ret.size());
        } else {
            return Pair.of(ret, operationDatabase.queryCount(query));
        }
    }
    
    /**
     * Logs a RuntimeException from insert as a warning and drops it, so a failed write never
     * reaches callers of the append methods.
     */
    static <P> void tryInsert(Database<P, ?> db, P item) {
        try {
            db.insert(item);
        } catch (RuntimeException e) {
            LOGGER.warn(String.format("插入%s记录时报错 %s", db.getPersistClass().getSimpleName(), e.getMessage()), e);
        }
    }

    /**
     * Batch variant with the same rule: a failure is logged once for the whole list and the call
     * returns normally.
     */
    static <P> void tryInsert(Database<P, ?> db, List<P> items) {
        try {
            db.insert(items);
        } catch (RuntimeException e) {
            LOGGER.warn(String.format("批量插入%s记录时报错 %s", db.getPersistClass().getSimpleName(), e.getMessage()), e);
        }
    }

}
