/*
 * Checked exception, unlike the others in this package, so every caller must catch or declare it.
 */
package valrara.exception;

/**
 * 按唯一键写入时,既无mongoId也无唯一性索引字段
 */
public class NoUniqueKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoUniqueKeyException(String message) {
        super(message);
    }

}
