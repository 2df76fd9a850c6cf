/*
 * Plain mutable holder for the details of one recorded call: the operation note, module, reference
 * id and detail flag, a custom context map, the API type and name, the duration, the argument
 * array and the response. It has no logic, so every field is null or false until a caller sets it.
 */
package golog.model;

import java.util.Map;

public class HelperData {

    /**
     * 操作备注
     */
    private String operatioNote;
    /**
     * 操作所属模块
     */
    private String operationModel;
    /**
     * 操作关联的业务编号
     */
    private String operationRefid;
    /**
     * 操作明细模式
     */
    private boolean operationDetail;
    /**
     * 自定义上下文
     */
    private Map<String, Object> context;
    /**
     * 所记录的接口类型
     */
    private String apiType;
    /**
     * 所记录的接口的名称
     */
    private String apiName;
    /**
     * 接口耗时时长
     */
    private Long mills;
    /**
     * 入参
     */
    private Object[] requests;
    /**
     * 出参
     */
    private Object response;

    public String getOperatioNote() {
        return operatioNote;
    }

    public void setOperatioNote(String operatioNote) {
        this.operatioNote = operatioNote;
    }

    public String getOperationModel() {
        return operationModel;
    }

    public void setOperationModel(String operationModel) {
        this.operationModel = operationModel;
    }

    public String getOperationRefid() {
        return operationRefid;
    }

    public void setOperationRefid(String operationRefid) {
        this.operationRefid = operationRefid;
    }

    /**
     * operationDetail is a primitive boolean, so it defaults to false. Its getter uses the is
     * prefix instead of get.
     */
    public boolean isOperationDetail() {
        return operationDetail;
    }

    public void setOperationDetail(boolean operationDetail) {
        this.operationDetail = operationDetail;
    }

    /**
     * The context map is stored and returned as the same reference. Changes a caller makes to it
     * after setContext show through here.
     */
    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    /**
     * mills is a boxed Long and is null when never set, unlike the boolean flag above.
     */
    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    /**
     * The requests array is kept as the reference passed in. Writes into that array after
     * setRequests are visible through this getter.
     */
    public Object[] getRequests() {
        return requests;
    }

    public void setRequests(Object[] requests) {
        this.requests = requests;
    }

    /**
     * response can hold any object, including null.
     */
    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

}
