/*
 * Holds one logged controller call on top of what AbstractLogPO provides: the routed class name,
 * the request and response payloads, the exception type and message, and a linked operation
 * string. It is a plain mutable bean with getters and setters and no logic of its own.
 */
package golog.model;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * All six fields carry FieldDesc with update set to When.NEVER. Only operation also has a Rule, of
 * type COLLISION, naming the field operation.
 */
public class ActionLog extends AbstractLogPO {

    /**
     * 请求路由类
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String controllerClass;

    /**
     * 请求数据
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Object controllerRequest;
    /**
     * 响应数据
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Object controllerResponse;
    /**
     * 异常类型
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String exceptionType;
    /**
     * 异常信息
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String exceptionMessage;

    /**
     * 关联的operation
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "operation", type = RuleType.COLLISION)
    private String operation;

    public String getControllerClass() {
        return controllerClass;
    }

    public void setControllerClass(String controllerClass) {
        this.controllerClass = controllerClass;
    }

    /**
     * Request and response are typed as Object, so any payload can be stored. The setters keep the
     * reference as given and do no conversion.
     */
    public Object getControllerRequest() {
        return controllerRequest;
    }

    public void setControllerRequest(Object controllerRequest) {
        this.controllerRequest = controllerRequest;
    }

    public Object getControllerResponse() {
        return controllerResponse;
    }

    public void setControllerResponse(Object controllerResponse) {
        this.controllerResponse = controllerResponse;
    }

    /**
     * Exception type and message are stored as separate strings. Either can be null when the call
     * did not fail.
     */
    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * The operation string is not checked against anything here. It is only carried along with the
     * record.
     */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

}
