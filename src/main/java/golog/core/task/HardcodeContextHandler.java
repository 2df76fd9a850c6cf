/*
 * Adds fixed context values declared by a method's HardcodeContext annotation to the node's
 * context, then continues the chain. getMethodContexts merges key/value pairs, a JSON object and
 * the members of a looked-up annotation, caching the result per Method. getAnnotationValues and
 * getEnumValues turn annotation members and enum getters into short scalar values.
 */
package golog.core.task;

import com.alibaba.fastjson.JSON;

import golog.annotation.HardcodeContext;
import golog.core.GologTask;
import golog.core.StackNode;
import golog.jit.BeansJIT;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardcodeContextHandler extends AbstractTaskHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(HardcodeContextHandler.class);

	public static final int MAX_STR_LENGTH = 50;

	@Override
	public void handle(StackNode currentNode, GologTask task) {
		//处理写死的上下文变量
		if (currentNode.getMethod() != null) {
			Map<String, Object> ret = getMethodContexts(currentNode.getMethod());
			if (!ret.isEmpty()) {
				currentNode.contextPut(ret);
			}
		}
		this.getNextHandler().handle(currentNode, task);
	}

	/**
	 * Entries are keyed by Method and never removed, so every later call for that method returns
	 * the same map instance.
	 */
	private static final Map<Method, Map<String, Object>> HC_CACHE = new ConcurrentHashMap<>();

	static Map<String, Object> getMethodContexts(Method method) {
		return HC_CACHE.computeIfAbsent(method, m -> {
			HardcodeContext hc = m.getAnnotation(HardcodeContext.class);
			Map<String, Object> ret = new HashMap<>();
			if (hc != null) {
				//hardcode context处理
				if (hc.k().length > 0 && hc.v().length > 0) {
					// Keys and values pair by index up to the shorter array, so three keys with
					// two values give two entries. Pairs with a blank key are skipped.
					for (int i = 0; i < Math.min(hc.k().length, hc.v().length); i++) {
						//有可能string不全
						if (StringUtils.isNoneBlank(hc.k()[i])) {
							ret.put(hc.k()[i], hc.v()[i]);
						}
					}
				}
				// Sources are merged in the order pairs, JSON, then looked-up annotation, so a
				// later source overwrites an equal key from an earlier one. If the JSON is
				// malformed, the error is logged and the pairs already collected are kept.
				if (hc.json().trim().startsWith("{") && hc.json().trim().endsWith("}")) {
					//json
					try {
						ret.putAll(JSON.parseObject(hc.json()));
					} catch (Exception e) {
						LOGGER.warn(String.format("处理%s.%s方法上的HardcodeContext时报错",
								method.getDeclaringClass().getName(), method.getName()), e);
					}
				}
				//针对注解的处理
				if (HardcodeContext.class != hc.lookup()) {
					Annotation a = m.getAnnotation(hc.lookup());
					if (a != null) {
						ret.putAll(getAnnotationValues(a));
					}
				}
			}
			return ret;
		});
	}
	
	/**
	 * Names of Object and annotation infrastructure methods whose results are not member values.
	 */
	private static final Set<String> ANNOTATION_METHODS = Stream.of("equals", "hashCode", "toString",
					"annotationType", "registerNatives", "getClass", "clone", "notify",
					"notifyAll", "wait", "finalize").collect(Collectors.toSet());

	public static Map<String, Object> getAnnotationValues(Annotation a) {
		// Each parameterless method that BeansJIT.recurMethods finds on the annotation's class,
		// other than the names above, is invoked on the instance.
		List<Method> methods = BeansJIT.recurMethods(a.getClass());
		Map<String, Object> ret = new HashMap<>();
		for (Method m : methods) {
			if (m.getParameterTypes().length == 0) {
				//过滤一下annotation无用方法
				if (ANNOTATION_METHODS.contains(m.getName())) {
					continue;
				}
				try {
					Object v = m.invoke(a);
					// An array member keeps only its first element, so {"a","b"} becomes "a"; an
					// empty array is dropped.
					if (v != null && v.getClass().isArray()) {
						//数组只取第一个元素
						if (Array.getLength(v) > 0) {
							v = Array.get(v, 0);
						} else {
							v = null;
						}
					}
					if (v == null || v.getClass().getName().contains("Proxy") || (v.getClass().getName().contains("$") && !v.getClass().isEnum())) {
						//无效值
						continue;
					}
					if (v.getClass().isAnnotation()) {
						//内部的注解, 记录一下类型名称
						v = v.getClass().getSimpleName();
					} else if (v instanceof Class) {
						v = ((Class<?>) v).getSimpleName();
					}
					// Text that is empty or longer than MAX_STR_LENGTH (50) is dropped, so a
					// 60-character string is not recorded.
					if (v.toString().length() > MAX_STR_LENGTH || v.toString().length() <= 0) {
						//无效值
						continue;
					}
					// An enum member is stored under the member name as its toString, and its
					// getter values are merged in afterwards. An enum getter that shares a name
					// with another member therefore overwrites it.
					if (v.getClass().isEnum()) {
						//枚举
						ret.put(m.getName(), v.toString());
						ret.putAll(getEnumValues(v));
					} else {
						ret.put(m.getName(), v);
					}
				} catch (Exception e) {
					//这里不能warn
				}
			}
		}
		return ret;
	}
	
	public static Map<String, Object> getEnumValues(Object e) {
		List<Method> methods = BeansJIT.recurMethods(e.getClass());
		Map<String, Object> ret = new HashMap<>();
		for (Method m : methods) {
			//getClass、getDeclaringClass不是枚举的值
			if (m.getName().startsWith("get") && m.getParameterTypes().length == 0
					&& m.getDeclaringClass() != Object.class && m.getDeclaringClass() != Enum.class) {
				try {
					Object v = m.invoke(e);
					if (v == null || v.toString().length() <= 0 || v.toString().length() > MAX_STR_LENGTH) {
						//无效值
						continue;
					}
					// The key is the name after "get" with its first letter lower-cased, so
					// getCode becomes code.
					ret.put(m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4), v);
				} catch (Exception exception) {
					LOGGER.warn(String.format("获取枚举%s.%s值时报错", e.getClass().getName(), m.getName()),
							exception);
				}
			}
		}
		return ret;
	}

}
