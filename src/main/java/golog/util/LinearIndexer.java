/*
 * Appends query conditions either as SQL text using hasAny/hasAll array tests or as MongoDB
 * Criteria. Index conditions come from key/value pairs collected in an Environment. Each pair
 * becomes an int hash that mixes key bits and value bits, and only values whose size estimate
 * reaches THRESHOLD are hashed. The collector is cleared after it is used, so one collection feeds
 * one query.
 */
package golog.util;

import clickHouse.SqlUtil;

import golog.core.Insensitive;
import golog.replay.Environment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

public class LinearIndexer {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinearIndexer.class);

    /**
     * This is the minimum estimate for a value to be hashed. For example, an 8-digit integer
     * scores 16 and qualifies, while a 7-digit integer scores 14 and does not.
     */
    public static final int THRESHOLD = 15;

    private static final Pattern DECIMAL = Pattern.compile("\\d+");

    /**
     * Turns the Criteria's document into " and ..." fragments appended to sb. A top-level $and
     * list is walked item by item; otherwise the whole document is treated as one item.
     */
    public static StringBuilder criteria2ConditionsSql(Criteria criteria, StringBuilder sb){
        Document doc = criteria.getCriteriaObject();
        List<Map<String,?>> andList = doc.containsKey("$and") ? doc.get("$and",List.class) : Collections.singletonList(doc);
        if (!CollectionUtils.isEmpty(andList) ){
            andList.forEach(and->{
                and.forEach((k,v)->{
                    if(k.contains(".")){
                        // field.key -> field['key']
                        String[] splits = k.split("\\.");
                        // A dotted key "field.key" becomes the map lookup field['key'], and only
                        // its first two parts are used.
                        sb.append(" and " + identifier(splits[0]) + "['" + escape(splits[1]) + "'] = '" + escape(v) + "' ");
                    }else {
                        if( v instanceof Collection){
                            // A collection becomes an IN list when the key is modelId and a hasAny
                            // array test for any other column.
                            if(k.equals("modelId")){
                                sb.append(" and " + identifier(k) + " in(").append(SqlUtil.listToInString((List)v)).append(") ");
                            }else {
                                sb.append(" and hasAny(").append(identifier(k)).append(", [" + SqlUtil.listToInString((List) v) + "] ) = 1 ");
                            }
                        } else {
                            sb.append(" and " + identifier(k) + " = '").append(escape(v)).append("' ");
                        }
                    }
                });
            });
        }
        return sb;
    }

    /**
     * 转义 SQL 字符串字面量中的反斜杠与单引号
     */
    private static String escape(Object v) {
        return String.valueOf(v).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 以反引号引用 SQL 标识符
     */
    private static String identifier(String name) {
        // Backslashes and backticks in the name are escaped before the name is wrapped in
        // backticks.
        return "`" + name.replace("\\", "\\\\").replace("`", "\\`") + "`";
    }

    public static StringBuilder optimizeQueryIndexField(Environment env, String indexField, StringBuilder sb) {
        if (!env.getModelIndexCollector().isEmpty()) {
            for (Map.Entry<Insensitive, Object> e : env.getModelIndexCollector().entrySet()) {
                // Each collected entry adds one condition on indexField: hasAny over the hashes
                // when the value is a collection, and hasAll on the single hash otherwise. An
                // entry that produces no hash adds nothing.
                if (e.getValue() instanceof Collection) {
                    List<Integer> hashs = hashs(e.getKey().toString(), Collection.class.cast(e.getValue()));
                    LOGGER.info("=====dbg========LinearIndexer.hashs "+ e.getKey().toString() + ":" +hashs);
                    if (hashs != null) {
                        sb.append(" and hasAny(").append(indexField).append(", [" + SqlUtil.listToInString(hashs) + "] ) = 1 ");
                    }
                } else {
                    Integer hash = hash(e.getKey().toString(), e.getValue());
                    LOGGER.info("=====dbg========LinearIndexer.hash "+ e.getKey().toString() + ":" +hash);
                    if (hash != null) {
                        sb.append(" and hasAll(").append(indexField).append(", ['" + hash + "'] ) = 1 ");
                    }
                }
            }
            // The collector is cleared so these index values are not applied to the next query.
            env.getModelIndexCollector().clear();
        }else {
            LOGGER.info(" env.getModelIndexCollector().isEmpty() "+env.getModelIndexCollector().isEmpty());
        }
        return sb;
    }

    /**
     * Returns null when no criterias are given. With an empty collector, it returns the single
     * criteria or joins all given ones under $and. Otherwise the index conditions and the given
     * criterias are joined under one $and.
     */
    public static Criteria optimizeQuery(Environment env, String indexField, Criteria... criterias) {
        if (criterias == null || criterias.length <= 0) return null;
        if (!env.getModelIndexCollector().isEmpty()) {
            List<Criteria> subCriterias = new ArrayList<>(env.getModelIndexCollector().size() + criterias.length);
            for (Map.Entry<Insensitive, Object> e : env.getModelIndexCollector().entrySet()) {
                if (e.getValue() instanceof Collection) {
                    List<Integer> hashs = hashs(e.getKey().toString(), Collection.class.cast(e.getValue()));
                    LOGGER.info("=====dbg========LinearIndexer.hashs "+ e.getKey().toString() + ":" +hashs);
                    if (hashs != null) {
                        subCriterias.add(new Criteria(indexField).in(hashs));
                    }
                } else {
                    Integer hash = hash(e.getKey().toString(), e.getValue());
                    LOGGER.info("=====dbg========LinearIndexer.hash "+ e.getKey().toString() + ":" +hash);
                    if (hash != null) {
                        subCriterias.add(new Criteria(indexField).is(hash));
                    }
                }
            }
            for (Criteria criteria : criterias) {
                subCriterias.add(criteria);
            }
            env.getModelIndexCollector().clear();
            return new Criteria().andOperator(subCriterias.toArray(new Criteria[0]));
        } else {
            return criterias.length == 1 ? criterias[0] : new Criteria().andOperator(criterias);
        }
    }

    public static Integer hash(String key, Object value) {
        // A null key, a null value or a value scoring below THRESHOLD yields null, so no condition
        // is added for it.
        if (key == null || value == null || estimate(value) < THRESHOLD) return null;
        // Mask 0x2AAAAAAA keeps bits 1, 3, ..., 29 of the key hash, and 0x55555555 keeps bits 0,
        // 2, ..., 30 of the value hash, so the two parts never overlap.
        return (Insensitive.ofField(key).hashCode() & 0x2AAAAAAA) |
                (value.hashCode() & 0x55555555);
    }

    public static List<Integer> hashs(String key, Collection<?> values) {
        if (key == null || CollectionUtils.isEmpty(values) ||
                values.stream().mapToInt(LinearIndexer::estimate).min().orElse(0) < THRESHOLD) return null;
        return values.stream().map(v -> hash(key, v)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A rough size score: integer types count 2 per digit. Text counts 2 per character of its
     * first run of digits and 4 per other character. Anything else, such as a Double, scores 1.
     * For example, "ab12345" scores 5*2 + 2*4 = 18.
     */
    public static int estimate(Object obj) {
        if (obj == null) {
            return 0;
        } else if (obj instanceof Integer || obj instanceof Long || obj instanceof BigInteger) {
            return obj.toString().length() * 2;
        } else if (obj instanceof CharSequence) {
            Matcher m = DECIMAL.matcher(((CharSequence) obj));
            if (m.find()) {
                return m.group().length() * 2 + (((CharSequence) obj).length() - m.group().length()) * 4;
            } else {
                return ((CharSequence) obj).length() * 4;
            }
        } else {
            return 1;
        }
    }
}
