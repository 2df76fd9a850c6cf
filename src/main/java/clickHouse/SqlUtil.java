/*
 * Builds the body of an SQL in list. Example: [a, null, O'B] becomes 'a', NULL, 'O\'B'. A null or
 * empty list gives "", so the caller gets "in ()" unless it checks for that first.
 */
package clickHouse;

import java.util.List;
import java.util.stream.Collectors;

public class SqlUtil {

    /**
     * 列表转为 in (...) 中的值串：每个值加单引号并转义反斜杠与单引号，null 写作 NULL，空列表得到空串
     */
    public static String listToInString(List<?> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        return list.stream()
                .map(v -> v == null ? "NULL" : "'" + escape(v) + "'")
                .collect(Collectors.joining(", "));
    }

    // 转义字符串字面量中的反斜杠和单引号
    private static String escape(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
