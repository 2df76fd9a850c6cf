/*
 * Shares one configured Jackson ObjectMapper between encoding values as log text and converting a
 * value into another class or generic type, which Jackson does by writing the value to a token
 * buffer and reading that buffer back.
 */
package golog.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * 基于Jackson的JSON工具,忽略未知属性
 */
public class JsonUtils {

    /**
     * ObjectMapper is thread-safe once configured, so this one static instance serves every
     * caller; a bean with no properties encodes as {} instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * 转为JSON字符串;无法序列化时退回String.valueOf,供日志输出使用
     */
    public static String encode(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException | RuntimeException e) {
            return String.valueOf(value);
        }
    }

    /**
     * 经JSON结构转换为指定类型,无法转换时抛IllegalArgumentException
     */
    public static <T> T convertObject(Object value, Class<T> type) {
        return MAPPER.convertValue(value, type);
    }

    /**
     * 经JSON结构转换为指定的泛型类型,无法转换时抛IllegalArgumentException
     */
    public static <T> T convertObject(Object value, TypeReference<T> type) {
        return MAPPER.convertValue(value, type);
    }

}
