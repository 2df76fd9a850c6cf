/*
 * Stores one model entity as a map of its contents, identified by a model name and model id. It
 * also keeps a list of integer hashes derived from the map's entries. setEntity does not refresh
 * that list, so indexed() has to be called after the entity changes to keep modelIndex in step.
 */
package golog.model;

import golog.util.LinearIndexer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * 需要记录明细的模型实体,以模型名和模型id标识
 */
public class ModelPO extends BasePO implements IHaveModel {

    /**
     * 模型名
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "modelName", type = RuleType.COLLISION)
    private String modelName;
    /**
     * 模型的id值
     */
    @FieldDesc(index = FieldDesc.Index.UNIQUE, update = FieldDesc.When.NEVER)
    @Rule(field = "modelIds", type = RuleType.COLLISION, strict = true)
    private String modelId;

    /**
     * 索引值
     */
    @FieldDesc(index = FieldDesc.Index.YES)
    private List<Integer> modelIndex;

    /**
     * 内容
     */
    private Map<String, Object> entity;

    /**
     * Rebuilds modelIndex from the current entity and returns this for chaining. Each key and
     * value pair goes through LinearIndexer.hash, and null results are dropped. For example, a
     * three-entry map where one hash is null gives a two-element list.
     */
    public ModelPO indexed() {
        // A null entity yields Collections.emptyList, which is immutable, so adding to that result
        // throws.
        this.modelIndex = entity != null
                ? entity.entrySet().stream()
                .map(e -> LinearIndexer.hash(e.getKey(), e.getValue()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
                : Collections.emptyList();
        return this;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * modelId's Rule names the plural field modelIds with strict = true. Its FieldDesc index is
     * UNIQUE, unlike modelName.
     */
    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public List<Integer> getModelIndex() {
        return modelIndex;
    }

    public void setModelIndex(List<Integer> modelIndex) {
        this.modelIndex = modelIndex;
    }

    public Map<String, Object> getEntity() {
        return entity;
    }

    public void setEntity(Map<String, Object> entity) {
        this.entity = entity;
    }

}
