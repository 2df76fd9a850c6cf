/*
 * Runtime annotation for types, inherited by subclasses, carrying a boolean flag that defaults to
 * true and a collection name that defaults to empty.
 */
package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class description directives.
 */
@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityDesc {
    public boolean safty() default true;

    public String collection() default "";
}
