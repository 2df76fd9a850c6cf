package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rules for query fields
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@FieldDesc(index = FieldDesc.Index.YES)
@Repeatable(RuleRepeatHolder.class)
public @interface Rule {
    /** query field name, default equals field name */
    String field() default "";

    /** query type */
    RuleType type() default RuleType.COLLISION;

    /** strict mode */
    boolean strict() default false;
}
