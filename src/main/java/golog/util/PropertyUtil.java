/*
 * Caches, per class, a map from Insensitive keys to the bean property names Spring's BeanUtils
 * reports, so each class is introspected only once.
 */
package golog.util;

import golog.core.Insensitive;

import java.beans.FeatureDescriptor;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.BeanUtils;

public class PropertyUtil {
	
	//线程安全的缓存
	private static final Map<Class<?>, Map<Insensitive, String>> PROPERTIES = new ConcurrentHashMap<>(1024);
	
	/**
	 * Null types are rejected; later calls for the same class return the one shared cached map
	 * instance.
	 */
	public static Map<Insensitive, String> propertiesOf(Class<?> type) {
		Objects.requireNonNull(type);
		return PROPERTIES.computeIfAbsent(type, c -> {
			//仅大小写不同的属性名会得到相同的键，保留后出现的一个
			return Stream.of(BeanUtils.getPropertyDescriptors(c))
					.map(FeatureDescriptor::getName)
					.collect(Collectors.toMap(Insensitive::ofField, Function.identity(), (a, b) -> b));
		});
	}
	
}
