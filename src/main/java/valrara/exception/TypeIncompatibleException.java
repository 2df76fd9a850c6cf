package valrara.exception;

/**
 * Persist字段与Query字段的类型不被规则支持或互不兼容
 */
public class TypeIncompatibleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Persist字段类型,集合取元素类型
     */
    private final Class<?> persistType;
    /**
     * Query字段类型,集合取元素类型
     */
    private final Class<?> queryType;

    public TypeIncompatibleException(Class<?> persistType, Class<?> queryType, Throwable cause, String message) {
        super(message, cause);
        this.persistType = persistType;
        this.queryType = queryType;
    }

    public Class<?> getPersistType() {
        return persistType;
    }

    public Class<?> getQueryType() {
        return queryType;
    }

}
