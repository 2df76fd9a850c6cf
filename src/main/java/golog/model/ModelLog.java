/*
 * One data change captured at SQL execution: the table, the entity before and after, the model
 * name and id, the related models, the SQL sequence number, the call stack and the model's context
 * fields. DetailLog.of copies the shared fields into a readable detail record. It extends
 * BaseLogPO rather than AbstractLogPO, so its context is a plain field with no derived index and
 * no controller.
 */
package golog.model;

import java.util.List;
import java.util.Map;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * 一次数据变更:表名、变更前后的实体
 */
public class ModelLog extends BaseLogPO implements IHaveModel {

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
     * SQL执行序号
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Long sequence;
    /**
     * 执行SQL时的调用栈
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> stackTrace;
    /**
     * 表名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String tableName;
    /**
     * 变更前的实体
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Map<String, Object> prev;
    /**
     * 变更后的实体
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Map<String, Object> curr;
    /**
     * 关联的模型名,含自身
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> relationNames;
    /**
     * 关联的模型id,含自身
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> relationIds;
    /**
     * 模型的上下文字段
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Map<String, Object> context;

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

    /**
     * The sequence is a boxed Long, so it is null when never set.
     */
    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    /**
     * DetailLog.of copies this list, so a detail built from this log does not share it.
     */
    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * prev and curr hold the entity as field maps. DetailLog.of copies neither, so the detail
     * carries only the field names and descriptions filled in later.
     */
    public Map<String, Object> getPrev() {
        return prev;
    }

    public void setPrev(Map<String, Object> prev) {
        this.prev = prev;
    }

    public Map<String, Object> getCurr() {
        return curr;
    }

    public void setCurr(Map<String, Object> curr) {
        this.curr = curr;
    }

    /**
     * DetailLog.of copies these lists together with relationIds.
     */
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
     * Unlike the context in AbstractLogPO, this map has no index. DetailLog.of copies it into the
     * detail's context.
     */
    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

}
