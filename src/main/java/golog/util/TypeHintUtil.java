/*
 * Classifies classes two ways, each with its own concurrent cache. Stack hints mark a class as a
 * stack root, a frame to skip, or normal, judged from its name, the framework interfaces it
 * implements and its stereotype annotations; the String overload loads the class first.
 * Serialization hints decide what serialize does with a value: throwables become maps of class,
 * message, filtered frames and cause, and other values are returned as they are, turned into
 * fastjson structures, or replaced by their class name.
 */
package golog.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import golog.annotation.StackTrace;
import golog.plugin.SpringMvcInterceptor;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.aopalliance.intercept.Interceptor;
import org.aopalliance.intercept.Joinpoint;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMessage;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;

public class TypeHintUtil {

	//看是否进行堆栈跟踪的提示值
	public enum StackHint {
		POSITIVE, //堆栈的根
		NEGTIVE, //堆栈上端
		NORMAL, //普通
	}
	
	/**
	 * Any class implementing or extending one of these filter, interceptor or join point types is
	 * marked NEGTIVE.
	 */
	private static final Set<Class<?>> NEGATIVE_SET = 
			ImmutableSet.of(Filter.class, 
					HandlerInterceptor.class,
					Interceptor.class,
					org.apache.ibatis.plugin.Interceptor.class,
					Joinpoint.class);
	
	/**
	 * Checked with getAnnotation, so only annotations present directly or inherited through
	 * Inherited count, not ones reached as meta-annotations.
	 */
	private static final Set<Class<? extends Annotation>> POSITIVE_ANNOTATION_SET = 
			ImmutableSet.of(Repository.class,
					Service.class,
					Component.class,
					Controller.class,
					RestController.class,
					StackTrace.class);
	
	/**
	 * 按类名缓存的堆栈提示
	 */
	private static final Map<String, StackHint> TYPE_STACK_ATTR_CACHE = new ConcurrentHashMap<>(8192);
	
	/**
	 * Rules run in order and the first match wins, so negative checks beat annotations: a
	 * Component class whose name contains a dollar sign, or that implements Filter, is NEGTIVE.
	 */
	static StackHint stackTestWithoutCache(Class<?> type) {
		if (type.getName().contains("$")) { //内部类、反射等近似概念
			return StackHint.NEGTIVE;
		}
		if (type.getName().startsWith("java.") || type.getName().startsWith("sun.")) { //如java.util.ArrayList等
			return StackHint.NEGTIVE;
		}
		if (NEGATIVE_SET.stream().anyMatch(c -> c.isAssignableFrom(type))) {
			return StackHint.NEGTIVE;
		}
		if (POSITIVE_ANNOTATION_SET.stream().anyMatch(c -> type.getAnnotation(c) != null)) {
			return StackHint.POSITIVE;
		}
		//大概率是这些
		return StackHint.NORMAL;
	}
	
	/**
	 * 获取类型的堆栈提示（带缓存）
	 */
	public static StackHint stackTest(Class<?> type) {
		Objects.requireNonNull(type);
		return TYPE_STACK_ATTR_CACHE.computeIfAbsent(type.getName(), 
				__ -> stackTestWithoutCache(type));
	}
	
	/**
	 * 字符串测试（堆栈走这个时不会拿到Class）
	 */
	public static StackHint stackTest(String className) {
		Objects.requireNonNull(className);
		return TYPE_STACK_ATTR_CACHE.computeIfAbsent(className, name -> {
			try {
				//当前上下文中的所有类、spring管理的bean不能保证全部可见
				Class<?> type = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
				return stackTestWithoutCache(type);
			} catch (Exception e) { //无法加载的类
				return StackHint.NEGTIVE;
			}
		});
	}
	
	/**
	 * Only PLAIN and STRUCT pass isSafe; DANGER may be serialized but not read back, and UNSAFE
	 * neither.
	 */
	public enum SerializationHint {
		PLAIN(true, true), //plain-object
		STRUCT(true, true), //struct-like, can be reconstruction by fields
		DANGER(true, false), //danger
		UNSAFE(false, false) //don't serialize me
		;
		public final boolean safeSerialize;
		public final boolean safeDeserialize;
		private SerializationHint(boolean safeSerialize, boolean safeDeserialize) {
			this.safeSerialize = safeSerialize;
			this.safeDeserialize = safeDeserialize;
		}
		public final boolean isSafe() {
			return safeSerialize && safeDeserialize;
		}
	}
	
	/**
	 * 返回对象是否安全可序列化
	 */
	private static final Map<Class<?>, SerializationHint> SERIALIZATIONS = new ConcurrentHashMap<>(1024);
	
	private static final Set<Class<?>> UNSAFE_SET = 
			ImmutableSet.of(ServletRequest.class, 
					ServletResponse.class, 
					HttpMessage.class, 
					AutoCloseable.class);
	
	private static final Set<Class<?>> DANGER_SET = 
			ImmutableSet.of(HttpEntity.class); //未知体包容
	
	/**
	 * First matching rule wins. Comparable comes first, so String or an enum is PLAIN.
	 * Serializable and Cloneable are checked before the DANGER and UNSAFE sets, so a Serializable
	 * class implementing AutoCloseable is STRUCT. A plain top-level class with none of these
	 * traits falls through to STRUCT.
	 */
	public static SerializationHint serializeTest(Class<?> type) {
		Objects.requireNonNull(type);
		return SERIALIZATIONS.computeIfAbsent(type, c -> {
			if (Comparable.class.isAssignableFrom(c)) {
				return SerializationHint.PLAIN;//值型
			}
			if (Number.class.isAssignableFrom(c)) {
				return SerializationHint.PLAIN;//包括字节、Decimal等
			}
			if (c.isPrimitive() || c.isEnum()) {//Primitive/Enum
				return SerializationHint.PLAIN;
			}
			if (Collection.class.isAssignableFrom(c)
					|| Map.class.isAssignableFrom(c)
					|| c.isArray()) {
				return SerializationHint.STRUCT;
			}
			if (Serializable.class.isAssignableFrom(c)
					|| Cloneable.class.isAssignableFrom(c)) { //近似STRUCT
				return SerializationHint.STRUCT;
			}
			if (c.isAnnotation()) { //注解按STRUCT处理
				return SerializationHint.STRUCT;
			}
			if (DANGER_SET.stream().anyMatch(t -> t.isAssignableFrom(c))) {
				return SerializationHint.DANGER;
			}
			if (UNSAFE_SET.stream().anyMatch(t -> t.isAssignableFrom(c))) {
				return SerializationHint.UNSAFE;
			}
			if (c.isInterface() || c.isAnonymousClass() || c.isSynthetic()) {
				return SerializationHint.UNSAFE;
			}
			if (c.getName().contains("$")) { //内部类
				return SerializationHint.UNSAFE;
			}
			return SerializationHint.STRUCT;
		});
	}
	
	/**
	 * 序列化对象(为避免类型缺失问题，默认返回Map，尤其是包容在多个java基础类型之间)
	 */
	public static final Object serialize(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Throwable) { //exception，放在所有判断的最前面
			Map<String, Object> result = new HashMap<>();
			// The class and stackTrace keys are the ones ReadableIndexer.kv skips when indexing.
			result.put("class", v.getClass().getName()); //类名
			if (((Throwable)v).getMessage() != null) {
				result.put("message", ((Throwable)v).getMessage());
			}
			if (((Throwable)v).getStackTrace() != null) {
				// Frames for which SpringMvcInterceptor.isNegtive returns true are dropped, then
				// at most twenty of the rest are kept as strings.
				List<String> stackTrace = Arrays
						.stream(((Throwable)v).getStackTrace())
						.filter(s -> !SpringMvcInterceptor.isNegtive(s.getClassName()))
						.limit(20)
						.map(StackTraceElement::toString)
						.collect(Collectors.toList());
				result.put("stackTrace", stackTrace);
			}
			if (((Throwable)v).getCause() != null) {
				// The cause chain is serialized recursively, each level nested under its own cause
				// key.
				result.put("cause", serialize(((Throwable)v).getCause()));
			}
			return result;
		}
		//根据类型判断直接返回
		if (TypeHintUtil.serializeTest(v.getClass()).isSafe()) {
			// PLAIN and STRUCT values are returned as the same object.
			return v;
		}
		if (TypeHintUtil.serializeTest(v.getClass()).safeSerialize) {
			// Reached only for DANGER: fastjson output that is a JSONObject is copied into a plain
			// HashMap, and other shapes are returned as they come.
			Object t = JSON.toJSON(v);
			if (t instanceof JSONObject) {
				return new HashMap<>((JSONObject)t);
			}
			return t;
		} else {
			// UNSAFE values are reduced to their class name string.
			return v.getClass().getName();
		}
	}

}
