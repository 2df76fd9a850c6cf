/*
 * Immutable field description. I18n uses explain as the label when no plugin gives one, and the
 * convertor may be null.
 */
package golog.core;

/**
 * 模型的字段, 有说明(explain)的字段才会出现在明细日志中
 */
public class ModelField {

	private final String name;

	/**
	 * 字段说明
	 */
	private final String explain;

	/**
	 * 明细日志中值的格式化, 可为空
	 */
	private final TypedFunction<Object, ?> convertor;

	public ModelField(String name, String explain, TypedFunction<Object, ?> convertor) {
		this.name = name;
		this.explain = explain;
		this.convertor = convertor;
	}

	public String getName() {
		return name;
	}

	public String getExplain() {
		return explain;
	}

	public TypedFunction<Object, ?> getConvertor() {
		return convertor;
	}

}
