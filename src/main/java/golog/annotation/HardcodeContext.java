package golog.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 写死在方法上的上下文,方法被追踪时放入其上下文
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HardcodeContext {

    /**
     * 上下文的key,与v()按位置对应
     */
    String[] k() default {};

    /**
     * 上下文的value,与k()按位置对应
     */
    String[] v() default {};

    /**
     * JSON对象形式的上下文,如{"a":"b"}
     */
    String json() default "";

    /**
     * 取同一方法上此类型注解的属性值作为上下文,默认不取
     */
    Class<? extends Annotation> lookup() default HardcodeContext.class;

}
