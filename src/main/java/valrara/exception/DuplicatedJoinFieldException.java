/*
 * Unchecked exception holding only a message, so code that throws it needs no throws clause.
 */
package valrara.exception;

/**
 * 同一Persist类型上指向同一关联类型的@Join重复
 */
public class DuplicatedJoinFieldException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicatedJoinFieldException(String message) {
        super(message);
    }

}
