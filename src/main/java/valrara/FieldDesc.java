/*
 * Runtime annotation for fields, also usable on other annotations, that sets an index mode, an
 * update mode and a sort value; isIndexed reads it together with Join and Rule to decide whether a
 * field is indexed.
 */
package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * Field description directives.
 */
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDesc {
    public Index index() default Index.DEFAULT;

    public static enum Index {
        /** create index */
        YES,
        /** default */
        DEFAULT,
        /** don't */
        NO,
        /** unique key, that will created index */
        UNIQUE;

        /**
         * Order decides the result: YES or UNIQUE returns true and NO returns false before Join or
         * Rule are checked, so NO wins over them; DEFAULT with nonzero sort returns true;
         * otherwise a Join or any Rule, including repeated ones, returns true, and no annotation
         * returns false.
         */
        public static boolean isIndexed(Field field) {
            FieldDesc fd = field.getAnnotation(FieldDesc.class);
            if (fd != null) {
                if (YES.equals(fd.index()) || UNIQUE.equals(fd.index())) {
                    return true;
                } else if (NO.equals(fd.index())) {
                    return false;
                } else if (fd.sort() != 0) {
                    return true;
                }
            }
            if (field.getAnnotation(Join.class) != null) {
                return true;
            }
            if (field.getAnnotationsByType(Rule.class).length > 0) {
                return true;
            }
            return false;
        }
    }

    public When update() default When.NOT_NULL;

    public static enum When {
        ALWAYS, NOT_NULL, NEVER;
    }

    public int sort() default 0;
}
