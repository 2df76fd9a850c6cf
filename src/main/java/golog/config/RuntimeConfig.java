/*
 * Holds process-wide settings in a volatile static. Every constructor call makes the new instance
 * current, so the last one constructed wins. Models are stored under Insensitive.ofModel of their
 * names, which is how lookupModel finds them.
 */
package golog.config;

import golog.core.Insensitive;
import golog.core.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 应用的运行配置: 基础包名、模型和会话对象; 新建即注册为当前配置
 */
public class RuntimeConfig {

	/**
	 * Starts with an empty instance, so current() never returns null even before the application
	 * builds its own config.
	 */
	private static volatile RuntimeConfig CURRENT = new RuntimeConfig();

	private String basePackage;

	private Map<Insensitive, Model> models = new HashMap<>();

	/**
	 * 请求线程上取会话对象(如当前用户), 其属性可作为上下文
	 */
	private Supplier<?> sessionSupplier;

	public RuntimeConfig() {
		CURRENT = this;
	}

	public static RuntimeConfig current() {
		return CURRENT;
	}

	public Model lookupModel(Insensitive name) {
		return models.get(name);
	}

	public String getBasePackage() {
		return basePackage;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public void setModels(List<Model> models) {
		Map<Insensitive, Model> map = new HashMap<>();
		// Fills a fresh map and then swaps it in. If two models share a name, the later one in the
		// list wins; a null list throws.
		models.forEach(m -> map.put(Insensitive.ofModel(m.getName()), m));
		this.models = map;
	}

	public Supplier<?> getSessionSupplier() {
		return sessionSupplier;
	}

	public void setSessionSupplier(Supplier<?> sessionSupplier) {
		this.sessionSupplier = sessionSupplier;
	}

}
