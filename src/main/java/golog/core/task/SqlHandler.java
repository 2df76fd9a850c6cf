package golog.core.task;

import clickHouse.ClickHouseBackend;

import com.google.common.collect.ImmutableList;

import golog.core.GologTask;
import golog.core.I18n;
import golog.core.Insensitive;
import golog.core.Model;
import golog.core.ModelField;
import golog.core.StackNode;
import golog.core.StackSql;
import golog.core.TypedFunction;
import golog.model.DetailLog;
import golog.model.ModelLog;
import golog.model.ModelPO;
import golog.plugin.IBackend;
import golog.plugin.IFrontend;
import golog.plugin.LogDistributor;
import golog.plugin.ValraraBackend;
import golog.replay.ClauseType;
import golog.replay.Environment;
import golog.replay.ReplayExpression;
import golog.util.DateIsString;
import golog.util.JsonUtils;
import golog.util.LinearIndexer;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

/**
 * Replays the SQL captured on a stack tree as model snapshots, model logs and detail logs, then
 * hands the tree to the next handler.
 */
public class SqlHandler extends AbstractTaskHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlHandler.class);

    @Override
    public void handle(StackNode node, GologTask task) {
        // Children are collected after their parent, so tree order is not execution order; sorting
        // by sequence replays statements in the order they ran, and Long.compare avoids
        // subtraction overflow.
        List<Pair<StackSql, StackNode>> sqls = retrieveSqls(node);
        Collections.sort(sqls, (x, y) -> Long.compare(x.getLeft().getSequence(), y.getLeft().getSequence()));

        // With no current backend nothing is replayed, but the chain still continues below.
        IBackend backend = IBackend.Helper.current();
        if (backend != null) {
            for (Pair<StackSql, StackNode> sn : sqls) {
                try {
                    // One captured entry may hold several statements. A failure stops the
                    // remaining sub-statements of that entry only, and later entries still run.
                    for (StackSql subSql : sn.getLeft().splitMultiStatements()) {
                        handleSql(sn.getRight(), task, backend, subSql);
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn(String.format("解析SQL失败: %s", sn.getLeft().getSql()), e);
                }
            }
        }

        // Always reached, even when every statement failed.
        getNextHandler().handle(node, task);
    }

    private List<Pair<StackSql, StackNode>> retrieveSqls(StackNode root) {
        // A node with an error contributes no SQL, and neither does any node below it.
        if (root.getError() != null) {
            return Collections.emptyList();
        }

        List<Pair<StackSql, StackNode>> ret = new ArrayList<>();
        // Each statement keeps the node that issued it, so its logs attach to that frame.
        ret.addAll(root.getSqls().stream().map(s -> Pair.of(s, root)).collect(Collectors.toList()));
        for (StackNode child : root.getChildren()) {
            ret.addAll(retrieveSqls(child));
        }
        return ret;
    }

    private static void handleSql(StackNode node, GologTask task, IBackend backend, StackSql sql) {
        if (StringUtils.isBlank(sql.getSql())) {
            return;
        }

        try {
            // Statements other than INSERT and UPDATE are parsed and then ignored.
            CCJSqlParserManager pm = new CCJSqlParserManager();
            Statement statement = pm.parse(new StringReader(sql.getSql()));
            if (statement instanceof Insert) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("found insert SQL: %s", sql.getSql()));
                }

                Insert insert = (Insert) statement;
                Table table = insert.getTable();
                handleInsert(insert, table, node, task, backend, sql);

            } else if (statement instanceof Update) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("found update SQL: %s", sql.getSql()));
                }

                Update update = (Update) statement;
                // Only single-table UPDATE is replayed. Anything else throws and is logged by
                // handle.
                if (update.getTables().size() != 1) {
                    throw new RuntimeException("暂不支持UPDATE多张表 :" + update.getTables().toString());
                }

                Table table = update.getTables().get(0);
                handleUpdate(update, table, node, task, backend, sql);

            }

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replays one INSERT as one row per VALUES tuple. With a duplicate-key clause, a row whose
     * snapshot already exists is replayed as an update instead.
     */
    private static void handleInsert(Insert insert, Table table, StackNode node, GologTask task, IBackend backend, StackSql sql) {
        // Tables with no configured model are not tracked.
        Model model = task.getConfig().lookupModel(Insensitive.ofModel(table.getName()));
        if (model == null) {
            return;
        }

        Environment env = new Environment();
        env.setModel(model);
        env.setParameters(sql.getParameters());

        List<Map<Insensitive, Object>> insertValues = new ArrayList<>();
        List<ExpressionList> expressionLists;
        //处理insert into T values(a,b)和insert into T values(a,b),(c,d)的情况
        ItemsList items = insert.getItemsList();
        if (items instanceof ExpressionList) {
            expressionLists = ImmutableList.of((ExpressionList) items);
        } else if (items instanceof MultiExpressionList) {
            expressionLists = ((MultiExpressionList) items).getExprList();
        } else {
            throw new RuntimeException(String.format("暂不支持的insert值来源：%s", items.getClass().getName()));
        }

        List<Column> columns = insert.getColumns();
        for (int j = 0; j < expressionLists.size(); j++) {
            ExpressionList expList = expressionLists.get(j);
            // Generated keys match rows by position. With 3 tuples and 2 keys, the third row gets
            // no key and needs its refid column.
            Object genKey = sql.getGeneratedKeys() != null && j < sql.getGeneratedKeys().length
                    ? sql.getGeneratedKeys()[j] : null;

            insertValues.add(evalExpressionList(columns, expList.getExpressions(), env, ClauseType.INSERT_VALUES, model, genKey));
        }

        for (Map<Insensitive, Object> insertValue : insertValues) {
            if (insert.isUseDuplicate()) {
                // The lookup uses the row being inserted. A missing or empty snapshot falls
                // through to a plain insert.
                ModelPO exist = backend.getModelEntity(insertValue, model);
                if (exist != null) {
                    Map<Insensitive, Object> oldValue = Insensitive.encodeEntity(exist.getEntity());
                    if (oldValue != null && !oldValue.isEmpty()) {
                        Environment duplicateEnv = new Environment();
                        duplicateEnv.setModel(model);
                        // The update expressions can read both the existing entity and the row
                        // being inserted.
                        duplicateEnv.setParameters(env.getParameters());
                        duplicateEnv.setOldEntity(oldValue);
                        duplicateEnv.setInsertObject(insertValue);

                        List<Object> columnValues = insert.getDuplicateUpdateExpressionList().stream()
                                .map(exp -> ReplayExpression.convert(exp).eval(exp, duplicateEnv, ClauseType.INSERT_UPDATE))
                                .collect(Collectors.toList());
                        // Starting from the old entity keeps the columns the duplicate clause does
                        // not set. columnValues matches getDuplicateUpdateColumns by index.
                        Map<Insensitive, Object> updateValue = new HashMap<>(oldValue);
                        for (int i = 0; i < insert.getDuplicateUpdateColumns().size(); i++) {
                            updateValue.put(Insensitive.ofField(insert.getDuplicateUpdateColumns().get(i).getColumnName()), columnValues.get(i));
                        }

                        update(table.getName(), model, node, updateValue, oldValue, task, backend, sql);
                        // This row has been replayed as an update, so the insert below is skipped.
                        continue;
                    }
                }
            }

            insert(table.getName(), model, node, insertValue, task, backend, sql);
        }
    }

    /**
     * Replays an UPDATE by applying SET to every stored snapshot matching WHERE. If none match, it
     * falls back to the frontend database or to values implied by WHERE.
     */
    private static void handleUpdate(Update update, Table table, StackNode node, GologTask task, IBackend backend, StackSql sql) {
        Model model = task.getConfig().lookupModel(Insensitive.ofModel(table.getName()));
        if (model == null) {
            return;
        }

        Environment env = new Environment();
        env.setModel(model);
        env.setParameters(sql.getParameters());
        env.setOldEntity(new HashMap<>());//在记录日志场景下无旧实体

        Object criteria = ReplayExpression.convert(update.getWhere())
                .eval(update.getWhere(), env, ClauseType.UPDATE_WHERE);
        // The WHERE clause must evaluate to a Criteria; anything else throws.
        if (!(criteria instanceof Criteria)) {
            throw new RuntimeException("update的where子句无法解析为查询条件：" + update.toString());
        }
        LOGGER.info("=====dbg========Object criteria:"+(criteria==null ? null:((Criteria)criteria).getCriteriaObject().toJson()));
        Criteria query = null;
        String conditionsSql = null;
        // ValraraBackend gets a Criteria and ClickHouseBackend a condition string. For any other
        // backend both stay null, poList stays null, and the first page takes the fallback path.
        if (backend instanceof ValraraBackend) {
            query = LinearIndexer.optimizeQuery(env, "modelIndex", (Criteria) criteria,
                    Criteria.where("modelName").is(model.getName()));
        } else if(backend instanceof ClickHouseBackend){
            StringBuilder sb = new StringBuilder();
            sb = LinearIndexer.criteria2ConditionsSql((Criteria) criteria,sb);
            sb = LinearIndexer.optimizeQueryIndexField(env, "modelIndex",sb);
            sb.append(" and modelName = ").append("'").append(model.getName()).append("'");
            conditionsSql = sb.toString();
        }
        //先读完所有页再改写, 改写后的快照可能不再命中查询条件; 每个模型只取最先读到(最新)的一版
        Map<String, ModelPO> found = new LinkedHashMap<>();
        // Pages hold 100 rows from page 1, and a short page ends the loop. With 250 matches, pages
        // 1 and 2 are full and page 3 returns 50, which stops it.
        for (int pageNo = 1; ; pageNo++) {
            List<ModelPO> poList = null;
            if(backend instanceof ValraraBackend){
                LOGGER.info("=====dbg======== SqlHandler handleUpdate query:"+(query==null ? null:query.getCriteriaObject().toJson()));
                poList = backend.queryModelByPage(query, pageNo, 100);
            }else if(backend instanceof ClickHouseBackend){
                LOGGER.info("=====dbg======== SqlHandler handleUpdate conditionsSql:"+conditionsSql);
                poList = ((ClickHouseBackend) backend).queryModelByPage(conditionsSql,pageNo,100);
            }
            LOGGER.info("=====dbg======== SqlHandler handleUpdate queryModelByPage poList:"+JsonUtils.encode(poList));

            // Only an empty first page triggers the fallback. An empty later page just ends the
            // paging.
            if (pageNo == 1 && CollectionUtils.isEmpty(poList)) {
                List<Map<Insensitive, Object>> entities = null;
                // First fallback: read the matching rows from the frontend database. A
                // SQLException leaves entities null, so the next fallback applies.
                if (IFrontend.Helper.current() != null) {
                    String querySql = String.format("select * from %s where %s",
                            update.getTables().get(0),
                            ReplayExpression.convert(update.getWhere())
                                    .compose(update.getWhere(), env, ClauseType.UPDATE_WHERE));

                    try {
                        entities = IFrontend.Helper.current().query(sql.getDatabaseName(), querySql).stream()
                                .map(Insensitive::encodeEntity).collect(Collectors.toList());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // Second fallback: read WHERE as column-value pairs. SET is then evaluated with
                // those pairs as the old entity.
                Object whereExprResult = ReplayExpression.convert(update.getWhere())
                        .eval(update.getWhere(), env, ClauseType.UPDATE_WHERE_AS_SET);
                Map<Insensitive, Object> entityWhere = null;
                Map<Insensitive, Object> entitySet = null;
                if (whereExprResult != null && whereExprResult instanceof Map) {
                    entityWhere = Insensitive.encodeEntity((Map<String, Object>) whereExprResult);

                    Environment cEnv = new Environment();
                    cEnv.setModel(model);
                    cEnv.setParameters(env.getParameters());
                    cEnv.setOldEntity(entityWhere);

                    entitySet = evalExpressionList(update.getColumns(), update.getExpressions(),
                            cEnv, ClauseType.UPDATE_SET, model, null);
                }

                // The entity built from WHERE plus SET is used only when it carries the refid.
                // Otherwise the update is dropped with a warning.
                if (CollectionUtils.isEmpty(entities) && entityWhere != null && entitySet != null) {
                    Map<Insensitive, Object> entity = new HashMap<>(entityWhere);
                    entity.putAll(entitySet);
                    if (entity.containsKey(model.getRefidField())) {
                        entities = ImmutableList.of(entity);
                    } else {
                        LOGGER.warn(String.format("SQL lost track and contains no REFID info: %s", sql.toString()));
                    }
                }

                if (!CollectionUtils.isEmpty(entities)) {
                    for (Map<Insensitive, Object> entity : entities) {
                        if (entityWhere != null && entitySet != null) {
                            // Old values are the row minus the SET columns, overlaid with WHERE.
                            // For row {id:1,status:B}, WHERE {id:1} and SET {status:B}, old is
                            // {id:1} and new is {status:B}.
                            Map<Insensitive, Object> oldEntity = new HashMap<>(entity);
                            oldEntity.keySet().removeAll(entitySet.keySet());
                            oldEntity.putAll(entityWhere);
                            update(table.getName(), model, node, entitySet, oldEntity, task, backend, sql);
                        } else {
                            // Without both WHERE and SET values, each frontend row is recorded as
                            // a fresh insert.
                            insert(table.getName(), model, node, entity, task, backend, sql);
                        }
                    }
                }

                return;//处理结束，避免陷入loop
            }

            poList.forEach(po -> found.putIfAbsent(po.getModelId(), po));
            if (poList.size() < 100) {
                break;
            }
        }
        for (ModelPO po : found.values()) {
            // A failure on one snapshot is logged, and the remaining snapshots still update.
            try {
                Map<Insensitive, Object> oldEntity = Insensitive.encodeEntity(po.getEntity());
                Environment cEnv = new Environment();
                cEnv.setModel(model);
                cEnv.setParameters(env.getParameters());
                cEnv.setOldEntity(oldEntity);
                Map<Insensitive, Object> updateEntity = evalExpressionList(update.getColumns(), update.getExpressions(),
                        cEnv, ClauseType.UPDATE_SET, model, null);

                update(table.getName(), model, node, updateEntity, oldEntity, task, backend, sql);
            } catch (Exception e) {
                LOGGER.warn(String.format("处理 %s 更新时异常：", po.getModelId()), e);
            }
        }

    }

    /**
     * Records an inserted row: it upserts the snapshot, appends a model log with empty prev, and
     * emits a detail log for explained fields.
     */
    private static void insert(String tableName, Model model, StackNode node,
                               Map<Insensitive, Object> entity,
                               GologTask task, IBackend backend, StackSql sql) {
        // A refid is required. The model id is "<model>:<refid>", so model order with refid 42
        // gives "order:42".
        Object refid = entity.get(model.getRefidField());
        if (refid == null) {
            throw new RuntimeException("insert的列中不含指定的refid " + sql.getSql());
        }

        ModelPO po = new ModelPO();
        po.setModelName(model.getName());
        po.setModelId(String.format("%s:%s", model.getName(), refid));
        po.setEntity(Insensitive.decodeEntity(entity));
        po.setCreateTimestamp(new Date(sql.getTimestamp()));

        backend.upsertModelEntity(po.indexed());

        ModelLog modelLog = new ModelLog();
        modelLog.setUuid(task.getUuid());
        modelLog.setStackTrace(node.fetchStackTrace(sql.getFullStackTrace()));
        modelLog.setCreateTimestamp(new Date(sql.getTimestamp()));
        modelLog.setModelName(po.getModelName());
        modelLog.setModelId(po.getModelId());
        modelLog.setSequence(sql.getSequence());
        modelLog.setMills(sql.getMills());
        // Without its own duration the SQL takes the node's span: enter 1000 and exit 1250 give
        // 250.
        if (modelLog.getMills() == null && node.getTimeEnter() != null && node.getTimeExit() != null) {
            modelLog.setMills(node.getTimeExit() - node.getTimeEnter());
        }

        modelLog.setTableName(tableName);
        modelLog.setPrev(Collections.emptyMap());
        modelLog.setCurr(Insensitive.decodeEntity(entity));
        backend.appendModelLog(modelLog);
        node.getModelLogs().add(modelLog);

        List<String> operations = new ArrayList<>();
        List<String> notes = new ArrayList<>();

        // Only fields with explain text and a non-null value count. Their notes pass a null old
        // value, so each reads as an insert.
        for (Map.Entry<Insensitive, ModelField> entry : model.getFields().entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue().getExplain())) {
                Object value = entity.get(entry.getKey());
                if (value != null) {
                    operations.add(entry.getKey().sensitive());

                    notes.add(detailDescription(task.getLocale(), model, entry.getValue(), null, value));
                }
            }
        }

        modelLog.setRelationNames(new ArrayList<>());
        modelLog.setRelationIds(new ArrayList<>());
        // The model itself is always the first relation. Each non-null relation field adds
        // "<relatedModel>:<value>".
        modelLog.getRelationNames().add(modelLog.getModelName());
        modelLog.getRelationIds().add(modelLog.getModelId());
        for (Map.Entry<Insensitive, Insensitive> relFieldModel : model.getRelationModelFields().entrySet()) {
            Object relId = entity.get(relFieldModel.getKey());
            if (relId != null) {
                modelLog.getRelationNames().add(relFieldModel.getValue().sensitive());
                modelLog.getRelationIds().add(String.format("%s:%s", relFieldModel.getValue().sensitive(), relId));
            }
        }


        if (!model.getContextFields().isEmpty()) {
            Map<String, Object> context = new HashMap<>();
            for (Map.Entry<Insensitive, String> ctxEntry : model.getContextFields().entrySet()) {
                // The session value applies only when the key is absent. A key present with a null
                // value stays null and is skipped.
                Object cValue = entity.getOrDefault(ctxEntry.getKey(), task.getSessionObject().get(ctxEntry.getKey()));
                if (cValue != null) {
                    context.put(ctxEntry.getValue(), cValue);
                }
            }

            node.contextPut(context);
            modelLog.setContext(context);
        }

        // A detail log is sent only when at least one explained field was set.
        if (!operations.isEmpty()) {
            DetailLog detailLog = DetailLog.of(modelLog);
            detailLog.setOperations(operations);
            detailLog.setNotes(notes);
            node.getDetailLogs().add(detailLog);

            LogDistributor.sendDetail(detailLog, po, sql);
        }
    }

    /**
     * Records an update: it logs prev and curr, upserts the merged snapshot, and emits notes for
     * changed explained fields.
     */
    private static void update(String tableName, Model model, StackNode node,
                               Map<Insensitive, Object> entity, Map<Insensitive, Object> oldEntity,
                               GologTask task, IBackend backend, StackSql sql) {
        // The refid comes from the old entity first, then from the new values.
        Object refid = oldEntity.getOrDefault(model.getRefidField(), entity.get(model.getRefidField()));
        if (refid == null) {
            throw new RuntimeException("update的列中不含指定的refid " + sql.getSql());
        }

        ModelLog modelLog = new ModelLog();
        modelLog.setUuid(task.getUuid());
        modelLog.setStackTrace(node.fetchStackTrace(sql.getFullStackTrace()));
        modelLog.setCreateTimestamp(new Date(sql.getTimestamp()));
        modelLog.setModelName(model.getName());
        modelLog.setModelId(String.format("%s:%s", model.getName(), refid));
        modelLog.setSequence(sql.getSequence());
        modelLog.setMills(sql.getMills());
        if (modelLog.getMills() == null && node.getTimeEnter() != null && node.getTimeExit() != null) {
            modelLog.setMills(node.getTimeExit() - node.getTimeEnter());
        }

        modelLog.setTableName(tableName);
        // Both are decoded before the merge below, so curr holds only the updated columns.
        modelLog.setPrev(Insensitive.decodeEntity(oldEntity));
        modelLog.setCurr(Insensitive.decodeEntity(entity));
        backend.appendModelLog(modelLog);
        node.getModelLogs().add(modelLog);

        List<String> operations = new ArrayList<>();
        List<String> notes = new ArrayList<>();

        for (Map.Entry<Insensitive, Object> entry : entity.entrySet()) {
            ModelField modelField = model.getFields().get(entry.getKey());
            if (modelField != null && StringUtils.isNotBlank(modelField.getExplain())) {
                Object value = entry.getValue();
                Object oldValue = oldEntity.get(entry.getKey());
                // Only changed values count. detailDescription may still return null when both
                // sides render alike, listing an operation without a note.
                if (!Objects.equals(value, oldValue)) {
                    operations.add(modelField.getName());

                    String note = detailDescription(task.getLocale(), model, modelField, oldValue, value);
                    if (note != null) {
                        notes.add(note);
                    }
                }
            }
        }

        // This mutates the caller's old map. After it, entity is the full snapshot used for the
        // upsert, relations and context, which is why prev is captured first.
        oldEntity.putAll(entity);
        entity = oldEntity;

        ModelPO po = new ModelPO();
        po.setModelName(modelLog.getModelName());
        po.setModelId(modelLog.getModelId());
        po.setEntity(Insensitive.decodeEntity(entity));
        backend.upsertModelEntity(po.indexed());

        modelLog.setRelationNames(new ArrayList<>());
        modelLog.setRelationIds(new ArrayList<>());
        modelLog.getRelationNames().add(modelLog.getModelName());
        modelLog.getRelationIds().add(modelLog.getModelId());
        for (Map.Entry<Insensitive, Insensitive> relFieldModel : model.getRelationModelFields().entrySet()) {
            Object relId = entity.get(relFieldModel.getKey());
            if (relId != null) {
                modelLog.getRelationNames().add(relFieldModel.getValue().sensitive());
                modelLog.getRelationIds().add(String.format("%s:%s", relFieldModel.getValue().sensitive(), relId));
            }
        }

        if (!model.getContextFields().isEmpty()) {
            Map<String, Object> context = new HashMap<>();
            for (Map.Entry<Insensitive, String> ctxEntry : model.getContextFields().entrySet()) {
                Object cValue = entity.getOrDefault(ctxEntry.getKey(), task.getSessionObject().get(ctxEntry.getKey()));
                if (cValue != null) {
                    context.put(ctxEntry.getValue(), cValue);
                }
            }

            node.contextPut(context);
            modelLog.setContext(context);
        }

        // Gated on notes rather than operations, unlike insert.
        if (!notes.isEmpty()) {
            DetailLog detailLog = DetailLog.of(modelLog);
            detailLog.setOperations(operations);
            detailLog.setNotes(notes);
            detailLog.indexContext();
            node.getDetailLogs().add(detailLog);

            LogDistributor.sendDetail(detailLog, po, sql);
        }
    }

    /**
     * Pairs each column with the expression value at the same index. Extra expressions are
     * ignored; fewer values than columns throws IndexOutOfBoundsException.
     */
    private static Map<Insensitive, Object> evalExpressionList(List<Column> columns, List<Expression> expList,
                                                               Environment env, ClauseType t, Model model, Object key) {
        Map<Insensitive, Object> modelValues = new HashMap<>();

        List<Object> columnValues = expList.stream()
                .map(exp -> ReplayExpression.convert(exp).eval(exp, env, t)).collect(Collectors.toList());
        for (int i = 0; i < columns.size(); i++) {
            Insensitive property = Insensitive.ofField(columns.get(i).getColumnName());
            modelValues.put(property, columnValues.get(i));
        }

        // A generated key fills the refid only for INSERT VALUES, and only when no explicit refid
        // column exists.
        if (ClauseType.INSERT_VALUES.equals(t) && !modelValues.containsKey(model.getRefidField()) && key != null) {
            modelValues.put(model.getRefidField(), key);
        }

        return modelValues;
    }

    /**
     * Returns a localized note, or null when unchanged: both null, or both rendering to the same
     * string. A null side displays as "<>".
     */
    public static String detailDescription(Locale locale, Model model, ModelField field, Object oldValue, Object newValue) {
        String newValueStr = newValue != null ? convertStr(field.getConvertor(), newValue) : "<>";
        String oldValueStr = oldValue != null ? convertStr(field.getConvertor(), oldValue) : "<>";
        //非空，非空，字符不相等，update
        if (oldValue != null && newValue != null && !Objects.equals(newValueStr, oldValueStr)) {
            return I18n.detailUpdate(locale, model, field, oldValueStr, newValueStr);
        }
        //非空，空，delete
        if (oldValue != null && newValue == null) {
            return I18n.detailDelete(locale, model, field, oldValueStr);
        }
        //空，非空，insert
        if (oldValue == null && newValue != null) {
            return I18n.detailInsert(locale, model, field, newValueStr);
        }

        return null;//其他情况表示未变更
    }

    private static String convertStr(TypedFunction<Object, ?> convertor, Object value) {
        if (value == null) {
            return null;
        }

        Object v;
        // The convertor runs only for values of its input type. A null result falls back to the
        // raw value.
        if (convertor != null && convertor.getInputType().isInstance(value)) {
            v = convertor.apply(value);
            if (v == null) {
                LOGGER.warn(String.format("convertor: %s unable to convert value %s", convertor.getLambda(), value));
                v = value;
            }
        } else {
            //默认将日期转为字符串显示
            v = value instanceof Date ? DateIsString.of((Date) value) : value;
        }

        return String.format("%s", v);
    }

}
