/*
 * Unchecked exception whose constructor takes the cause before the message, the reverse of
 * RuntimeException's own order.
 */
package valrara.exception;

/**
 * Persist字段与Query字段的类型不被规则支持或互不兼容
 */
public class TypeIncompatibleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TypeIncompatibleException(Class<?> persistType, Class<?> queryType, Throwable cause, String message) {
        super(message, cause);
    }

}
