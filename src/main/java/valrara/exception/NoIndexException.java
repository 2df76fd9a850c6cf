/*
 * Unchecked exception that carries just a message and needs no throws clause.
 */
package valrara.exception;

/**
 * @Join指向的字段没有索引
 */
public class NoIndexException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoIndexException(String message) {
        super(message);
    }

}
