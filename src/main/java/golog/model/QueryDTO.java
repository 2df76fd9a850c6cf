/*
 * Log query conditions, in which a null field applies no condition. The single-value fields match
 * exactly, a list field matches when any element matches, and the two dates bound the creation
 * time inclusively. Paging falls back to page 1 and 20 rows when a value is unset or below 1.
 * LogQueryDTO builds this object through its setters.
 */
package golog.model;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 日志查询条件,字段名与各PO上@Rule的field一致,为null的条件不生效
 */
public class QueryDTO {

    /**
     * 默认页码
     */
    public static final int DEFAULT_PAGE_NO = 1;
    /**
     * 默认每页条数
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * 应用名
     */
    private String app;
    /**
     * 请求的uuid
     */
    private String uuid;
    /**
     * 操作:方法名或请求的操作
     */
    private String operation;
    /**
     * 模型名
     */
    private String modelName;
    /**
     * 模型id,命中其一即可
     */
    private List<String> modelIds;
    /**
     * 关联的模型id,命中其一即可
     */
    private List<String> relationIds;
    /**
     * 上下文索引"key:value",命中其一即可
     */
    private List<String> contextIndex;
    /**
     * 创建时间起(含)
     */
    private Date createTimeFrom;
    /**
     * 创建时间止(含)
     */
    private Date createTimeTo;
    /**
     * 页码,从1开始
     */
    private Integer pageNo;
    /**
     * 每页条数
     */
    private Integer pageSize;

    /**
     * 页码,未设置时为默认值;query为null时也取默认值
     */
    public static int pageNo(QueryDTO query) {
        // Both static helpers read through the getters, so a query with pageNo 0 also yields 1. A
        // null query yields the defaults.
        return query != null ? query.getPageNo() : DEFAULT_PAGE_NO;
    }

    /**
     * 每页条数,未设置时为默认值;query为null时也取默认值
     */
    public static int pageSize(QueryDTO query) {
        // For example, a null query gives 20, and a query with pageSize 50 gives 50.
        return query != null ? query.getPageSize() : DEFAULT_PAGE_SIZE;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public List<String> getModelIds() {
        return modelIds;
    }

    public void setModelIds(List<String> modelIds) {
        // The list is stored as given, without a copy.
        this.modelIds = modelIds;
    }

    /**
     * 只查这一个模型id,为null时不按模型id查询
     */
    public void setModelId(String modelId) {
        // The id is wrapped in an immutable single-element list, so adding to getModelIds()
        // afterwards throws UnsupportedOperationException. null clears the condition rather than
        // matching a null id.
        this.modelIds = modelId != null ? Collections.singletonList(modelId) : null;
    }

    public List<String> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<String> relationIds) {
        this.relationIds = relationIds;
    }

    public List<String> getContextIndex() {
        return contextIndex;
    }

    public void setContextIndex(List<String> contextIndex) {
        this.contextIndex = contextIndex;
    }

    public Date getCreateTimeFrom() {
        return createTimeFrom;
    }

    public void setCreateTimeFrom(Date createTimeFrom) {
        this.createTimeFrom = createTimeFrom;
    }

    public Date getCreateTimeTo() {
        return createTimeTo;
    }

    public void setCreateTimeTo(Date createTimeTo) {
        this.createTimeTo = createTimeTo;
    }

    /**
     * 页码,未设置或小于1时为1
     */
    public int getPageNo() {
        // For example, null, 0 or -3 give 1, and 4 gives 4. The field itself keeps whatever was
        // set.
        return pageNo != null && pageNo >= 1 ? pageNo : DEFAULT_PAGE_NO;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * 每页条数,未设置或小于1时为20
     */
    public int getPageSize() {
        // For example, null or 0 give 20, and 50 gives 50. No upper limit is applied.
        return pageSize != null && pageSize >= 1 ? pageSize : DEFAULT_PAGE_SIZE;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

}
