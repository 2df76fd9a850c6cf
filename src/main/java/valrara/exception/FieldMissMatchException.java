/*
 * Unchecked exception whose message and cause are passed up, so the original failure stays in the
 * stack trace.
 */
package valrara.exception;

import java.lang.annotation.Annotation;

/**
 * 注解(@Rule或@Join)所指的字段在目标类型中不存在
 */
public class FieldMissMatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FieldMissMatchException(Annotation annotation, String message, Throwable cause) {
        super(message, cause);
    }

}
