/*
 * Built through the static factory of, which parses each field's hint words and keys fields,
 * relations and context fields by Insensitive. The getters return the live collections, so callers
 * share and can change them.
 */
package golog.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 需要记录明细的模型: 名称、refid字段、唯一键、字段说明、关联模型和上下文字段
 */
public class Model {

	private String name;

	private Insensitive refidField;

	private Set<Insensitive> uniqueFields = new HashSet<>();

	private Map<Insensitive, ModelField> fields = new HashMap<>();

	/**
	 * 字段 -> 关联的模型
	 */
	private Map<Insensitive, Insensitive> relationModelFields = new HashMap<>();

	/**
	 * 字段 -> 上下文键
	 */
	private Map<Insensitive, String> contextFields = new HashMap<>();

	/**
	 * @param fieldHints 字段 -> 空格分隔的提示词: refid, unique, context
	 * @param relations  字段 -> 关联的模型名
	 */
	public static Model of(String name, Map<String, String> fieldHints, List<ModelField> fields, Map<String, String> relations) {
		Model model = new Model();
		model.name = name;
		fieldHints.forEach((field, hints) -> {
			// The string is trimmed and split on whitespace into a set, so order and repeats do
			// not matter; "refid unique" gives {refid, unique}. Unknown words are ignored, and a
			// null hint string throws.
			Set<String> words = new HashSet<>(Arrays.asList(hints.trim().split("\\s+")));
			// Only one refid is kept; if several fields carry it, which one wins depends on the
			// map's iteration order.
			if (words.contains("refid")) {
				model.refidField = Insensitive.ofField(field);
			}
			if (words.contains("unique")) {
				model.uniqueFields.add(Insensitive.ofField(field));
			}
			if (words.contains("context")) {
				// The value keeps the field name as written, and ModelContextHandler puts context
				// values under that exact string.
				model.contextFields.put(Insensitive.ofField(field), field);
			}
		});
		// A later ModelField with the same name replaces an earlier one.
		fields.forEach(f -> model.fields.put(Insensitive.ofField(f.getName()), f));
		relations.forEach((field, relModel) -> model.relationModelFields.put(Insensitive.ofField(field), Insensitive.ofModel(relModel)));
		return model;
	}

	public String getName() {
		return name;
	}

	public Insensitive getRefidField() {
		return refidField;
	}

	public Set<Insensitive> getUniqueFields() {
		return uniqueFields;
	}

	public Map<Insensitive, ModelField> getFields() {
		return fields;
	}

	public Map<Insensitive, Insensitive> getRelationModelFields() {
		return relationModelFields;
	}

	public Map<Insensitive, String> getContextFields() {
		return contextFields;
	}

}
