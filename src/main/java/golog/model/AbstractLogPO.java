/*
 * Base class for the logs that carry a context map. It adds the controller name and a sorted list
 * of "key:value" strings derived from that context. contextIndexOf turns one entry into such a
 * string, or null, and indexContext rebuilds the whole list. The list is only refreshed by calling
 * indexContext after the context changes, as PersistHandler does. LogQueryDTO uses the same
 * contextIndexOf, so stored and queried strings share one format.
 */
package golog.model;

import golog.util.DateIsString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import valrara.FieldDesc;
import valrara.Rule;

/**
 * 带上下文的日志:ActionLog、OperationLog、DetailLog共有的字段
 */
public abstract class AbstractLogPO extends BaseLogPO {

    /**
     * 请求路由
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String controller;
    /**
     * 上下文
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Map<String, Object> context;
    /**
     * 上下文索引,元素形如"key:value"
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "contextIndex", strict = true)
    private List<String> contextIndex;

    /**
     * 上下文的一项对应的索引值"key:value";只索引字符串、数字、布尔、枚举和日期,其他返回null
     */
    public static String contextIndexOf(String key, Object value) {
        if (key == null || value == null) {
            return null;
        }
        String str;
        // Dates are formatted by DateIsString.of rather than Date.toString.
        if (value instanceof Date) {
            str = DateIsString.of((Date) value);
        } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            str = value.toString();
        } else {
            return null;
        }
        // For example, key "orderId" with value 42 gives "orderId:42". A map or list value yields
        // null and is left out of the index.
        return key + ":" + str;
    }

    /**
     * 由context生成contextIndex,按key排序
     */
    public void indexContext() {
        // A null context gives an empty list, not null. Sorting makes the order independent of the
        // map's iteration order.
        List<String> index = new ArrayList<>();
        if (context != null) {
            context.entrySet().stream()
                    .map(e -> contextIndexOf(e.getKey(), e.getValue()))
                    .filter(Objects::nonNull)
                    .sorted()
                    .forEach(index::add);
        }
        this.contextIndex = index;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public List<String> getContextIndex() {
        return contextIndex;
    }

    public void setContextIndex(List<String> contextIndex) {
        this.contextIndex = contextIndex;
    }

}
