/*
 * Flattens one traced method call from a StackNode into a storable record. The record holds the
 * sequence, the stack trace, the class and method names, the declared and actual parameter types,
 * the serialized arguments and return value, the error, and the duration. The static factory of()
 * fills every field from the node. Values go through TypeHintUtil.serialize before they are
 * stored.
 */
package golog.model;

import golog.core.StackNode;
import golog.util.TypeHintUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleType;

/**
 * nested methods including parameters and others tags
 */
public class StackLog extends BaseLogPO {

    /**
     * Copied unchanged from the node's sequence.
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Long sequence;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> stackTrace;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private String className;

    @FieldDesc(update = FieldDesc.When.NEVER)
    @Rule(field = "operation", type = RuleType.COLLISION)
    private String methodName;

    /**
     * Holds the declared parameter class names taken from the Method. It stays null unless the
     * argument-count check in of() passes.
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> declareParamTypes;
    /**
     * Holds the runtime class names of the arguments in the same positions, with a null entry for
     * each null argument.
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<String> actualParamTypes;
    /**
     * Holds the serialized argument values in argument order.
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private List<Object> parameters;
    /**
     * Holds the serialized return value. It stays null when the node's return value is null.
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    private Object returns;

    @FieldDesc(update = FieldDesc.When.NEVER)
    private String errorType;
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String errorMessage;

    /**
     * Returns null instead of a record when the node has no method. Callers must handle that case.
     */
    public static StackLog of(StackNode node) {
        if (node.getMethod() == null) {
            return null;
        }
        StackLog ret = new StackLog();
        ret.setSequence(node.getSequence());
        ret.setStackTrace(node.fetchStackTrace(null));
        // getDeclaringClass gives the class that declares the method, which can be a superclass of
        // the object that was actually called.
        ret.setClassName(node.getMethod().getDeclaringClass().getName());
        ret.setMethodName(node.getMethod().getName());
        // The three parameter lists are filled only when the node has at least one argument and
        // the count equals the method's declared parameter count. For example, a no-argument call,
        // or two arguments for a three-parameter method, leaves all three lists null rather than
        // empty.
        if (node.getParameters() != null && node.getParameters().length > 0 &&
                node.getParameters().length == node.getMethod().getParameterTypes().length) {
            ret.setDeclareParamTypes(
                    Arrays.stream(node.getMethod().getParameterTypes()).map(Class::getName).collect(Collectors.toList()));
            ret.setActualParamTypes(
                    Arrays.stream(node.getParameters()).map(p -> p == null ? null : p.getClass().getName()).collect(Collectors.toList()));
            // The list is presized to the argument count, and the loop appends in index order, so
            // positions line up with the two type lists.
            ret.setParameters(new ArrayList<>(node.getParameters().length));
            for (int i = 0; i < node.getParameters().length; i++) {
                ret.getParameters().add(TypeHintUtil.serialize(node.getParameters()[i]));
            }
        }
        // serialize is only called with a non-null return value.
        if (node.getReturnValue() != null) {
            ret.setReturns(TypeHintUtil.serialize(node.getReturnValue()));
        }
        // Both error fields are null when there is no error. errorMessage can also be null when an
        // error exists but carries no message.
        ret.setErrorType(node.getError() != null ? node.getError().getClass().getName() : null);
        ret.setErrorMessage(node.getError() != null ? node.getError().getMessage() : null);
        // The duration is exit minus enter, and only when both are present. For example, enter
        // 1000 and exit 1250 give mills 250; otherwise mills stays null.
        if (node.getTimeExit() != null && node.getTimeEnter() != null) {
            ret.setMills(node.getTimeExit() - node.getTimeEnter());
        }
        return ret;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<String> getDeclareParamTypes() {
        return declareParamTypes;
    }

    public void setDeclareParamTypes(List<String> declareParamTypes) {
        this.declareParamTypes = declareParamTypes;
    }

    public List<String> getActualParamTypes() {
        return actualParamTypes;
    }

    public void setActualParamTypes(List<String> actualParamTypes) {
        this.actualParamTypes = actualParamTypes;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    public Object getReturns() {
        return returns;
    }

    public void setReturns(Object returns) {
        this.returns = returns;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
