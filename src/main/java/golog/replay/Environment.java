/*
 * Holds the per-evaluation state that replay expressions read and write: placeholder arguments,
 * the row being inserted, the existing row on conflict, the model, and a collector of index
 * lookups. The same instance is passed down through nested eval and compose calls, so what one
 * node records is visible to the others.
 */
package golog.replay;

import golog.core.Insensitive;
import golog.core.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Expression的执行环境，为Expression提供各种Context
 */
public class Environment {

	/**
	 * 参数占位符的参数
	 */
	private Object[] parameters;

	/**
	 * 需要插入的对象值
	 */
	private Map<Insensitive, Object> insertObject;

	/**
	 * 如果出现插入冲突，被冲突对象
	 */
	private Map<Insensitive, Object> insertDuplicateObject;

	/**
	 * 使用此Model
	 */
	private Model model;

	/**
	 * certainModelIndex表示是否查找model的索引，
	 * 正常情况下where子句中出现entity.modelId是最直接的确认model的方式，
	 * certainModelIndex表示是否获取所有其他的<code>=</code>和<code>IN</code>判断左侧column，这样在findAll
	 * 可用于查询模型的索引
	 */
	private boolean certainModelIndex = true;

	/**
	 * 查询Model中所有同时出现在where子句中的索引
	 */
	private Map<Insensitive, Object> modelIndexCollector = new HashMap<>();

	public Object[] getParameters() {
		return parameters;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	public Map<Insensitive, Object> getInsertObject() {
		return insertObject;
	}

	public void setInsertObject(Map<Insensitive, Object> insertObject) {
		this.insertObject = insertObject;
	}

	/**
	 * Returns the insertDuplicateObject field; ReplayColumn reads column values from this map, so
	 * it must be set before any column is evaluated.
	 */
	public Map<Insensitive, Object> getOldEntity() {
		return insertDuplicateObject;
	}

	public void setOldEntity(Map<Insensitive, Object> insertDuplicateObject) {
		this.insertDuplicateObject = insertDuplicateObject;
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public boolean isCertainModelIndex() {
		return certainModelIndex;
	}

	/**
	 * Returns the previous flag so a caller can switch collection off temporarily and restore it
	 * afterwards.
	 */
	public boolean setCertainModelIndex(boolean certainModelIndex) {
		final boolean oldValue = this.certainModelIndex;
		this.certainModelIndex = certainModelIndex;
		return oldValue;
	}

	/**
	 * The map is created with the object and never replaced, so all callers share and mutate this
	 * one instance.
	 */
	public Map<Insensitive, Object> getModelIndexCollector() {
		return modelIndexCollector;
	}

}
