/*
 * Builds an "insert ... on duplicate key update" statement for the cache_ops table from a key, a
 * value and an optional expiry, and returns the SQL with its positional parameters in matching
 * order. An object value is spread over one column per JSON property, and a non-object value goes
 * into cacheValue. CACHE_OPS_MODEL describes the key and expiry columns.
 */
package golog.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import golog.core.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class CacheToSql {
    private static final String PROPERTY_CACHE_KEY = "cacheKey";
    private static final String PROPERTY_CACHE_VALUE = "cacheValue";
    private static final String PROPERTY_CACHE_EXPIRES = "cacheExpires";

    public static final Model CACHE_OPS_MODEL = Model.of("CacheOps", ImmutableMap.of(PROPERTY_CACHE_KEY, "refid unique", PROPERTY_CACHE_EXPIRES, "context"),
            Collections.emptyList(), Collections.emptyMap());

    /**
     * 生成写入 cache_ops 表的 upsert 语句
     *
     * @return 左侧为 SQL 语句，右侧为对应的参数值
     */
    public static Pair<String, Object[]> of(String key, Object value, Long whenExpire){
        Map<String, Object> map = new HashMap<>(64);
        if (value != null) {
            // JSON.toJSON turns beans and maps into a JSONObject. Anything else, such as a number
            // or a string, takes the else branch and is stored as its toString text.
            Object json = JSON.toJSON(value);
            if (json instanceof JSONObject) {
                for (Map.Entry<String, Object> ce : ((JSONObject) json).entrySet()) {
                    if (ce.getValue() == null) continue;
                    // Null properties are dropped, and so are types that TypeHintUtil does not
                    // report as safe. PLAIN values are bound as they are, and all others are bound
                    // as a JSON string.
                    TypeHintUtil.SerializationHint hint = TypeHintUtil.serializeTest(ce.getValue().getClass());
                    if (!hint.isSafe()) continue;
                    if (TypeHintUtil.SerializationHint.PLAIN.equals(hint)) {
                        map.put(ce.getKey(), ce.getValue());    // single column
                    } else {
                        map.put(ce.getKey(), JSON.toJSONString(ce.getValue())); // complex column
                    }
                }
            } else { // 算作是一个基本类型
                map.put(PROPERTY_CACHE_VALUE, json.toString());
            }
        }
        // This is written after the value properties, so a property named cacheKey inside the
        // value is overwritten by the real key.
        map.put(PROPERTY_CACHE_KEY, key);
        if (whenExpire != null) {
            // whenExpire is epoch milliseconds. When it is null, the column is left out of both
            // the insert and the update.
            map.put(PROPERTY_CACHE_EXPIRES, new Date(whenExpire));
        }

        StringBuilder buf = new StringBuilder();
        // Columns, placeholders and parameters all come from this one list, so their orders agree.
        // For example, key "k" with value 5 gives the columns cacheValue and cacheKey in HashMap
        // iteration order, two ? marks and two parameters.
        List<Map.Entry<String,Object>> entries = new ArrayList<>(map.entrySet());
        buf.append(entries.stream()
                .map(Map.Entry::getKey).collect(Collectors.joining(", ", "insert into cache_ops(", ")\n"))
        );
        buf.append(entries.stream()
                .map(c -> "?").collect(Collectors.joining(", ", "values (", ")\n"))
        );
        buf.append("    on duplicate key\nupdate\n");
        buf.append(entries.stream().map(Map.Entry::getKey)
                .map(p -> String.format("       %s = values(%s)", p, p))
                .collect(Collectors.joining(",\n")));
        return Pair.of(buf.toString(), entries.stream().map(Map.Entry::getValue).toArray());
    }
}
