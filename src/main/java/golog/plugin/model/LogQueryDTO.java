/*
 * Request-side query parameters that toQueryDTO turns into a QueryDTO. The model id either limits
 * results to that model's own logs together with the model name, or, in relational mode, is
 * matched against related ids. Context conditions go through AbstractLogPO.contextIndexOf, so they
 * match the stored index strings. The two dates are read and written as "yyyy-MM-dd HH:mm:ss" by
 * both Jackson, fixed to GMT+8, and fastjson.
 */
package golog.plugin.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonFormat;

import golog.model.AbstractLogPO;
import golog.model.QueryDTO;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 日志查询入参
 */
public class LogQueryDTO {

    /**
     * 模型名
     */
    private String modelName;
    /**
     * 模型id,形如"模型名:refid"
     */
    private String modelId;
    /**
     * 请求的uuid
     */
    private String uuid;
    /**
     * 上下文条件,命中其一即可
     */
    private Map<String, Object> context;
    /**
     * 创建时间起(含)
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createTimeFrom;
    /**
     * 创建时间止(含)
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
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
     * relational为true时按关联模型id查,连同引用了该模型的其他模型的日志;为false时只查该模型名和模型id的日志
     */
    public QueryDTO toQueryDTO(boolean relational) {
        QueryDTO query = new QueryDTO();
        query.setUuid(uuid);
        if (relational) {
            // In relational mode modelName is ignored and only relationIds is set. A null modelId
            // applies no id condition.
            query.setRelationIds(modelId != null ? Collections.singletonList(modelId) : null);
        } else {
            query.setModelName(modelName);
            // setModelId wraps the id in a one-element list, or clears the condition when it is
            // null.
            query.setModelId(modelId);
        }
        if (context != null && !context.isEmpty()) {
            // Entries that contextIndexOf rejects are silently dropped: a null key or value, or a
            // type it does not index, such as a map. For example, {status:"PAID", tags:[...]}
            // gives ["status:PAID"].
            List<String> contextIndex = context.entrySet().stream()
                    .map(e -> AbstractLogPO.contextIndexOf(e.getKey(), e.getValue()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // If every entry was dropped, no context condition is set rather than an empty list.
            // The query then ignores context instead of matching nothing.
            query.setContextIndex(contextIndex.isEmpty() ? null : contextIndex);
        }
        query.setCreateTimeFrom(createTimeFrom);
        query.setCreateTimeTo(createTimeTo);
        // The raw paging values pass through unchanged, and QueryDTO's getters apply the defaults
        // when they are read.
        query.setPageNo(pageNo);
        query.setPageSize(pageSize);
        return query;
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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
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

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

}
