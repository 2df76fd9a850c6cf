/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package valrara.exception;

/**
 * 无意义的@Join:从id指向id
 */
public class MeanlessJoinException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MeanlessJoinException(String message) {
        super(message);
    }

}
