/*
 * A business operation record, optionally tied to one model by name and id and to related models.
 * The details flag lets OperationLogHandler copy in the changed fields and descriptions of detail
 * logs with the same model id, but only when modelId is also set. distinct marks a simple log with
 * no model. RollbackHandler drops these logs from rolled-back nodes. PersistHandler stamps the
 * rest with the uuid, the controller and the merged context.
 */
package golog.model;

import java.util.List;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * 业务操作记录,可关联一个模型
 */
public class OperationLog extends AbstractLogPO implements IHaveModel {

    /**
     * 记录操作的类名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String service;
    /**
     * 记录操作的类全名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String serviceClass;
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
     * 关联的模型名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> relationNames;
    /**
     * 关联的模型id
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "relationIds", type = RuleType.COLLISION, strict = true)
    private List<String> relationIds;
    /**
     * 操作描述
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String note;
    /**
     * 明细模式:带上同一模型的明细日志的字段和描述
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private boolean details;
    /**
     * 独立日志:没有关联模型的简单日志
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private boolean distinct;
    /**
     * 明细中变更的字段
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> operations;
    /**
     * 明细中变更的描述
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> notes;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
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
     * The one description of the operation itself. notes instead holds the per-field descriptions
     * gathered from detail logs.
     */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * details is a primitive boolean, so an unset flag reads false and OperationLogHandler skips
     * the log.
     */
    public boolean isDetails() {
        return details;
    }

    public void setDetails(boolean details) {
        this.details = details;
    }

    /**
     * distinct is also primitive, so it defaults to false.
     */
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * For a log in details mode with a model id, OperationLogHandler replaces these lists on each
     * pass. LogResponseDTO passes them through as they are, so they may be null.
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

}
