/*
 * Contract for types that expose and accept a string model name and model id. ModelPO implements
 * it.
 */
package golog.model;

/**
 * 拥有model信息,涉及model的表现类接口
 */
public interface IHaveModel {

    String getModelName();

    void setModelName(String modelName);

    String getModelId();

    void setModelId(String modelId);

}
