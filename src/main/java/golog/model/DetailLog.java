/*
 * Readable record of one data change to a model. It holds the changed fields and their
 * descriptions, the model name and id, the related model names and ids, and the call stack at the
 * SQL. of builds one from a ModelLog and copies the shared fields, leaving operations and notes
 * null for later code to fill. OperationLogHandler reads these logs by model id to enrich
 * operation logs in details mode.
 */
package golog.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * 一次数据变更的可读明细:变更的字段及其描述
 */
public class DetailLog extends AbstractLogPO implements IHaveModel {

    /**
     * 模型名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "modelName", type = RuleType.COLLISION)
    private String modelName;
    /**
     * 模型的id值
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "modelIds", type = RuleType.COLLISION, strict = true)
    private String modelId;
    /**
     * 关联的模型名,含自身
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> relationNames;
    /**
     * 关联的模型id,含自身
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "relationIds", type = RuleType.COLLISION, strict = true)
    private List<String> relationIds;
    /**
     * 变更的字段
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> operations;
    /**
     * 变更的描述
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> notes;
    /**
     * 执行SQL时的调用栈
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> stackTrace;

    /**
     * 由数据变更生成明细,复制两者共有的字段
     */
    public static DetailLog of(ModelLog modelLog) {
        // mills and createTimestamp are carried over from the change rather than set anew, so the
        // detail keeps the timing of the SQL.
        DetailLog ret = new DetailLog();
        ret.setApp(modelLog.getApp());
        ret.setUuid(modelLog.getUuid());
        ret.setMills(modelLog.getMills());
        ret.setCreateTimestamp(modelLog.getCreateTimestamp());
        ret.setModelName(modelLog.getModelName());
        ret.setModelId(modelLog.getModelId());
        // Each list and the context map is copied into a new collection, so changing them on the
        // detail leaves the ModelLog's collections untouched. A null source stays null.
        ret.setRelationNames(modelLog.getRelationNames() != null ? new ArrayList<>(modelLog.getRelationNames()) : null);
        ret.setRelationIds(modelLog.getRelationIds() != null ? new ArrayList<>(modelLog.getRelationIds()) : null);
        ret.setStackTrace(modelLog.getStackTrace() != null ? new ArrayList<>(modelLog.getStackTrace()) : null);
        // The model's context fields become this log's context. PersistHandler later lays them
        // over the node context, so these keys win on a clash.
        ret.setContext(modelLog.getContext() != null ? new HashMap<>(modelLog.getContext()) : null);
        return ret;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public List<String> getRelationNames() {
        return relationNames;
    }

    public void setRelationNames(List<String> relationNames) {
        this.relationNames = relationNames;
    }

    public List<String> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<String> relationIds) {
        this.relationIds = relationIds;
    }

    /**
     * Null after of until other code sets them.
     */
    public List<String> getOperations() {
        return operations;
    }

    public void setOperations(List<String> operations) {
        this.operations = operations;
    }

    public List<String> getNotes() {
        return notes;
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    /**
     * Copied from the ModelLog, so it holds the stack captured when the SQL ran.
     */
    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

}
