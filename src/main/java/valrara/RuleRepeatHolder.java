/*
 * Container that lets Rule be repeated on one field; repeated Rules are gathered into its value
 * array.
 */
package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holder for {@link Rule}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Inherited
public @interface RuleRepeatHolder {
    public Rule[] value() default {};
}
