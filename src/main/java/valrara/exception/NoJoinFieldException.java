/*
 * Unchecked exception holding only a message for the missing join.
 */
package valrara.exception;

/**
 * Persist类型上没有能关联目标类型的@Join
 */
public class NoJoinFieldException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoJoinFieldException(String message) {
        super(message);
    }

}
