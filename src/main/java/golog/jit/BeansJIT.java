/*
 * Builds and caches property readers for arbitrary objects. For Map types the reader is a key
 * lookup, and for a non-public field it is a reflective read. Otherwise Javassist generates a
 * class that calls a public no-argument getter or reads a public field. Each reader is kept in a
 * concurrent cache keyed by type and property name. recurMethods and recurFields memoize declared
 * members up the superclass chain, and MapBean uses them too. Generated classes share the
 * ClassPool held by MapBean.MapBeanCache.
 */
package golog.jit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class BeansJIT {
    /**
     * The reader is chosen by the runtime class of obj, not by T, so a subclass instance gets its
     * own cached reader. obj must be non-null.
     */
    public static <T, R> R get(T obj, String propertyName) {
        Objects.requireNonNull(obj);
        return (R) getter((Class<T>) obj.getClass(), propertyName).apply(obj);
    }

    /**
     * The key is the name of the class to generate, such as golog.jit.<type name>_nameGetter, so
     * it also serves as the Javassist class name.
     */
    private static final Map<String, Function<?, ?>> GETTER_CACHE = new ConcurrentHashMap<>();

    public static <T, R> Function<T, R> getter(Class<T> type, final String propertyName) {
        Objects.requireNonNull(type, "parameter: 'type' can not be null");
        if (StringUtils.isBlank(propertyName)) throw new IllegalArgumentException("parameter: 'propertyName' can not be blank");
        if (type.isPrimitive() || type.isArray()) throw new RuntimeException("type can not be primitive or array");
        return (Function<T, R>) GETTER_CACHE.computeIfAbsent(String.format("golog.jit.%s_%sGetter", type.getName(), propertyName),
                k -> {
                    try {
                        // Any Map implementation just reads the entry named propertyName, so a
                        // missing key yields null and no getter or field is searched.
                        if (Map.class.isAssignableFrom(type)) return m -> ((Map) m).get(propertyName);
                        // Only the first character is upper-cased, so "name" looks for getName or
                        // isName.
                        String _propertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
                        // recurMethods lists a class's own methods before inherited ones, so an
                        // override lower in the hierarchy is matched first.
                        Method getter = recurMethods(type).stream()
                                .filter(m -> m.getParameterTypes().length == 0)
                                .filter(m -> m.getName().equals("get" + _propertyName) || m.getName().equals("is" + _propertyName))
                                .findFirst().orElse(null);
                        // A non-public getter is dropped, and the field with the property's name
                        // is tried instead.
                        if (getter != null && (getter.getModifiers() & Modifier.PUBLIC) == 0) getter = null;
                        Field field = getter != null ? null : recurFields(type).stream()
                                .filter(f -> f.getName().equals(propertyName))
                                .findFirst().orElse(null);
                        // non-public fields are read through reflection instead of generated code
                        if (field != null && (field.getModifiers() & Modifier.PUBLIC) == 0) {
                            field.setAccessible(true);
                            return v -> {
                                try {
                                    return (R) field.get(v);
                                } catch (Exception e1) {
                                    throw new RuntimeException(e1);
                                }
                            };
                        }
                        // With neither a public getter nor any field of that name, the reader
                        // returns null instead of failing.
                        if (getter == null && field == null) return v -> null;

                        // This is the source fragment placed after the cast: a call such as
                        // getName() or the bare name of a public field.
                        String executable = getter != null ? getter.getName() + "()" : field.getName();
                        ClassPool pool = MapBean.MapBeanCache.POOL;
                        CtClass cc = pool.makeClass(k);
                        cc.setInterfaces(new CtClass[]{
                                pool.get(Function.class.getName()),
                                pool.get(CompiledMarker.class.getName())});
                        // The cast names nested types with dots. The result goes to
                        // TypesJIT.boxing, whose overloads turn a primitive result into its
                        // wrapper.
                        cc.addMethod(CtNewMethod.make(String.format(
                                "public Object apply(Object t) {" +
                                        "return golog.jit.TypesJIT.boxing(((%s) t).%s);" +
                                        "}", type.getName().replace('$', '.'), executable), cc));
                        return (Function<T, R>) cc.toClass().newInstance();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * getSuperclass returns null above Object and for interfaces, which ends the recursion in
     * recurMethods and recurFields.
     */
    private static boolean isNotPojo(Class<?> type) {
        return type == null || type.isPrimitive() || Objects.class.equals(type) || Void.class.equals(type);
    }

    private static final Map<Class<?>, List<Method>> METHOD_BUF = new HashMap<>();

    public static List<Method> recurMethods(Class<?> type) {
        if (isNotPojo(type)) return Collections.emptyList();
        // The superclass chain is resolved first, so each cached list is the class's declared
        // methods followed by every inherited declared method, private ones included. The plain
        // HashMap is guarded by locking on itself.
        List<Method> superMethods = recurMethods(type.getSuperclass());
        List list;
        synchronized (METHOD_BUF) {
            list = METHOD_BUF.computeIfAbsent(type, t -> {
                List<Method> methods = new ArrayList<>(Arrays.asList(type.getDeclaredMethods()));
                if (!superMethods.isEmpty()) methods.addAll(superMethods);
                return methods;
            });
        }
        return list;
    }

    private static final Map<Class<?>, List<Field>> FIELD_BUF = new HashMap<>();

    public static List<Field> recurFields(Class<?> type) {
        if (isNotPojo(type)) return Collections.emptyList();
        // Own declared fields come first, so a subclass field that hides a superclass field of the
        // same name is found first.
        List<Field> superFields = recurFields(type.getSuperclass());
        List list;
        synchronized (FIELD_BUF) {
            list = FIELD_BUF.computeIfAbsent(type, t -> {
                List<Field> fields = new ArrayList<>(Arrays.asList(type.getDeclaredFields()));
                if (!superFields.isEmpty()) fields.addAll(superFields);
                return fields;
            });
        }
        return list;
    }

    /**
     * Marker interface with no methods, added to every class that getter generates.
     */
    public interface CompiledMarker {
    }

    /**
     * Returns null for primitives and arrays. Other types keep their binary name, with '$' for
     * nested classes.
     */
    public static String classSourceName(Class<?> type) {
        if (type.isPrimitive()) return null;
        if (type.isArray()) return null;
        return type.getName();
    }


    /**
     * Only the shape is checked: no parameters, not static, and named get or is plus the
     * capitalized property, as in isActive for "active". Visibility is not checked, and an empty
     * property never matches.
     */
    public static boolean isGetter(Method method, String property) {
        if (property.length() > 0) {
            if (method.getParameterTypes().length > 0) return false;
            if (Modifier.isStatic(method.getModifiers())) return false;
            String mName = method.getName();
            String gSuffix = property.substring(0, 1).toUpperCase() + property.substring(1);
            return mName.equals("get" + gSuffix) || mName.equals("is" + gSuffix);
        }
        return false;
    }

}
