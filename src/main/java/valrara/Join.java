/*
 * Runtime field annotation naming a target class and an optional field name; its own FieldDesc
 * sets index YES.
 */
package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Join columns.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@FieldDesc(index = FieldDesc.Index.YES)
public @interface Join {
    Class<?> value();

    String fieldName() default "";
}
