/*
 * Unchecked exception keeping both the message and the cause, so the underlying failure stays
 * visible.
 */
package valrara.exception;

/**
 * Persist类型没有公开的无参构造方法
 */
public class NoneConstructableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoneConstructableException(String message, Throwable cause) {
        super(message, cause);
    }

}
