/*
 * Unchecked exception with only a message, so it can be thrown without a throws clause.
 */
package valrara.exception;

/**
 * Persist类型的id字段既未标记@Transient也未正确标记@Id
 */
public class MissleadingIdFieldException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MissleadingIdFieldException(String message) {
        super(message);
    }

}
