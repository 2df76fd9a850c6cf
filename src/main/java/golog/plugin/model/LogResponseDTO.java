/*
 * One row of a log query result, built from either a detail log or an operation log. Two public of
 * overloads share one private builder. A detail row has no single note, while an operation row
 * carries its note along with its operations and notes. The lists and the context map are passed
 * by reference, not copied, so the DTO shares them with the log. createTimestamp is written as
 * "yyyy-MM-dd HH:mm:ss" by both JSON libraries.
 */
package golog.plugin.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonFormat;

import golog.model.AbstractLogPO;
import golog.model.DetailLog;
import golog.model.IHaveModel;
import golog.model.OperationLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 日志查询结果的一条:明细日志或操作日志
 */
public class LogResponseDTO {

    /**
     * 请求的uuid
     */
    private String uuid;
    /**
     * 模型名
     */
    private String modelName;
    /**
     * 模型id
     */
    private String modelId;
    /**
     * 操作描述,仅操作日志有
     */
    private String note;
    /**
     * 变更的字段
     */
    private List<String> operations;
    /**
     * 变更的描述
     */
    private List<String> notes;
    /**
     * 上下文
     */
    private Map<String, Object> context;
    /**
     * 请求路由
     */
    private String controller;
    /**
     * 创建时间
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createTimestamp;

    public static LogResponseDTO of(DetailLog log) {
        // A detail log has no single description, so note is null.
        return of(log, null, log.getOperations(), log.getNotes());
    }

    public static LogResponseDTO of(OperationLog log) {
        // operations and notes are taken as the log holds them, so they may be null for a log that
        // was not merged in details mode.
        return of(log, log.getNote(), log.getOperations(), log.getNotes());
    }

    /**
     * The double bound on the type lets one body read the context, controller and uuid from
     * AbstractLogPO and the model name and id from IHaveModel, for either log type.
     */
    private static <L extends AbstractLogPO & IHaveModel> LogResponseDTO of(L log, String note, List<String> operations, List<String> notes) {
        LogResponseDTO ret = new LogResponseDTO();
        ret.setUuid(log.getUuid());
        ret.setModelName(log.getModelName());
        ret.setModelId(log.getModelId());
        ret.setNote(note);
        // The same list instances as on the log are stored, so changes through either object are
        // seen by the other.
        ret.setOperations(operations);
        ret.setNotes(notes);
        // The context map is shared with the log in the same way.
        ret.setContext(log.getContext());
        ret.setController(log.getController());
        ret.setCreateTimestamp(log.getCreateTimestamp());
        return ret;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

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

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

}
