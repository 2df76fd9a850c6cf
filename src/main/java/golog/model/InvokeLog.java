/*
 * One call to an external interface: its type and name, the request and response values, the
 * calling class, and index terms for searching. It extends BaseLogPO directly rather than
 * AbstractLogPO, so PersistHandler stamps it with no controller or context and sends it as-is. It
 * goes to the secondary batch when secondary is TRUE and to the primary batch otherwise.
 */
package golog.model;

import java.util.List;

import valrara.FieldDesc;

/**
 * 外部接口调用:入参、出参和耗时
 */
public class InvokeLog extends BaseLogPO {

    /**
     * 接口类型
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String type;
    /**
     * 接口名称
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String api;
    /**
     * 入参和出参的索引词
     */
    @FieldDesc(update = FieldDesc.When.NEVER, index = FieldDesc.Index.YES)
    private List<String> index;
    /**
     * 入参
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<Object> requests;
    /**
     * 出参
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Object response;
    /**
     * 发起调用的类名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String service;
    /**
     * 发起调用的类全名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String serviceClass;
    /**
     * 次要日志:入参或出参是@SecondaryLog类型时为true,另行存放
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Boolean secondary;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public List<String> getIndex() {
        return index;
    }

    /**
     * This is the only field here flagged with FieldDesc index YES.
     */
    public void setIndex(List<String> index) {
        this.index = index;
    }

    public List<Object> getRequests() {
        return requests;
    }

    public void setRequests(List<Object> requests) {
        this.requests = requests;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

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

    /**
     * The flag is boxed, so it may be null. PersistHandler compares it with Boolean.TRUE, which
     * treats null as primary.
     */
    public Boolean getSecondary() {
        return secondary;
    }

    /**
     * Passing null or FALSE keeps the log in the primary batch.
     */
    public void setSecondary(Boolean secondary) {
        this.secondary = secondary;
    }

}
