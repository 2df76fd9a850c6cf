/*
 * Turns an interface that extends Map<String, Object> and declares Property-typed accessor methods
 * into a map class generated with Javassist, and instantiates it. compile scans the interface for
 * those accessors. For each one it generates a typed getter and setter backed by map entries, two
 * helper classes that call them, a shared static descriptor, and a per-instance Property bound to
 * the map. Generated classes are cached per interface and per base class, HashMap or
 * ConcurrentHashMap. All are built in the pool held by MapBeanCache, which BeansJIT and
 * TypedFunctionsHelper also use.
 */
package golog.jit;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

public interface MapBean extends Map<String, Object> {

    final class MapBeanCache {
        /**
         * This is the default pool plus the context class loader of the thread that first loads
         * this class, so types from that loader can be found by name.
         */
        public static final ClassPool POOL;

        static {
            POOL = ClassPool.getDefault();
            POOL.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
        }

        /**
         * The outer key is the concurrentMap flag and the inner key is the interface, with one
         * generated class per pair.
         */
        private static final Map<Boolean, Map<Class<?>, Class<?>>> COMPILED = new ConcurrentHashMap<>();

        /**
         * Maps each zero-argument method returning Property or a subclass to the raw class of its
         * type argument; for example, Property<List<String>> tags() gives "tags" to List. A raw
         * Property return type throws IllegalArgumentException. recurMethods follows superclasses
         * only, so for an interface just its own declared methods are scanned.
         */
        private static Map<String, Class<?>> propertyTypes(Class<?> type) {
            Map<String, Class<?>> propertyTypes = new HashMap<>();
            List<Method> methods = BeansJIT.recurMethods(type);
            Type mrt;
            for (Method m : methods)
                if (m.getParameterTypes().length == 0 && Property.class.isAssignableFrom(m.getReturnType())) {
                    mrt = m.getGenericReturnType();
                    if (!(mrt instanceof ParameterizedType))
                        throw new IllegalArgumentException(String.format("property declare: %s is NOT ParameterizedType like Property<String>", m.toString()));
                    Type t = ((ParameterizedType) mrt).getActualTypeArguments()[0];
                    propertyTypes.put(m.getName(), (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t));
                }
            return propertyTypes;
        }
    }

    static <T extends MapBean> T instance(Class<T> type) {
        return instance(type, false);
    }

    /**
     * type must be an interface. Checked exceptions from newInstance are wrapped in
     * RuntimeException.
     */
    static <T extends MapBean> T instance(Class<T> type, boolean concurrentMap) {
        Objects.requireNonNull(type, "parameter: type can not be null");
        if (!type.isInterface()) throw new IllegalArgumentException("parameter: type must be interface");
        Class<?> compiledClass = compile(type, concurrentMap);
        try {
            return (T) compiledClass.newInstance();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static <T extends MapBean> Class<T> compile(final Class<T> type, boolean concurrentMap) {
        return (Class<T>) MapBeanCache.COMPILED.computeIfAbsent(concurrentMap, c -> new ConcurrentHashMap<>()).computeIfAbsent(
                type,
                key -> {
                    String dotTypeName = type.getName().replace('$', '.');
                    // For an interface User with concurrentMap set, the class is
                    // User$MapBeanImplConcurrent followed by the current milliseconds.
                    // dotClassName is the same name with dots, as generated source needs.
                    String simpleClassName = String.format("MapBeanImpl%s%d", concurrentMap ? "Concurrent" : "", System.currentTimeMillis());
                    String className = String.format("%s$%s", type.getName(), simpleClassName);
                    String dotClassName = className.replace('$', '.');
                    try {
                        ClassPool pool = MapBeanCache.POOL;
                        CtClass cc = pool.makeClass(className);
                        // The base map supplies the put and get that the generated accessors call,
                        // so each property value is a map entry under the property name.
                        cc.setSuperclass(concurrentMap ? pool.get(ConcurrentHashMap.class.getName()) : pool.get(HashMap.class.getName()));
                        cc.setInterfaces(new CtClass[]{pool.get(type.getName())});
                        Map<String, Class<?>> propertyTypes = MapBeanCache.propertyTypes(type);
                        // For age() returning Property<Integer>, this adds
                        // setAge(java.lang.Integer) and getAge(). It also adds the classes
                        // $GetterAge and $SetterAge, the static _def_Age, the field _Age, and
                        // age() returning that field.
                        for (Map.Entry<String, Class<?>> ptEntry : propertyTypes.entrySet()) {

                            String propertyName = ptEntry.getKey();
                            String _PropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
                            String propertyType = ptEntry.getValue().getName().replace('$', '.');

                            CtMethod setter = CtNewMethod.make(String.format("public void set%s(%s value){ put(\"%s\", value); }", _PropertyName, propertyType, propertyName), cc);
                            // The getter casts the stored entry, so a value put under the same key
                            // with another type throws ClassCastException on read.
                            CtMethod getter = CtNewMethod.make(String.format("public %s get%s(){ return (%s) get(\"%s\"); }", propertyType, _PropertyName, propertyType, propertyName), cc);
                            cc.addMethod(setter);
                            cc.addMethod(getter);

                            CtClass ccGetter = pool.makeClass(className + "$Getter" + _PropertyName);
                            ccGetter.setInterfaces(new CtClass[]{pool.get(Function.class.getName())});
                            ccGetter.addMethod(CtNewMethod.make(String.format("public Object apply(Object i){ return ((%s)i).get%s(); }", dotClassName, _PropertyName), ccGetter));
                            // Each helper is loaded at once, and the main class's static
                            // initializer instantiates both by name.
                            ccGetter.toClass();

                            CtClass ccSetter = pool.makeClass(className + "$Setter" + _PropertyName);
                            ccSetter.setInterfaces(new CtClass[]{pool.get(BiConsumer.class.getName())});
                            ccSetter.addMethod(CtNewMethod.make(String.format("public void accept(Object i, Object v){ ((%s)i).set%s((%s) v); }", dotClassName, _PropertyName, propertyType), ccSetter));
                            ccSetter.toClass();

                            // Because the field is static, one BeansProperty per property is
                            // shared by all instances. It is built from the interface, the name,
                            // the value type and the two helpers.
                            CtField defField = CtField.make(String.format("private static final %s _def_%s;",
                                    BeansProperty.class.getName(), _PropertyName), cc);
                            cc.addField(defField, String.format("new %s(%s.class, \"%s\", %s.class, new %s(), new %s());",
                                    BeansProperty.class.getName(), dotTypeName, propertyName, propertyType, ccGetter.getName(), ccSetter.getName()));

                            CtField hlpField = CtField.make(String.format("private final %s _%s;",
                                    Property.class.getName(), _PropertyName), cc);
                            // This is set per instance with this, so each map's Property works on
                            // that map through the shared descriptor.
                            cc.addField(hlpField, String.format("new %s(\"%s\", %s.class, _def_%s, this);",
                                    Property.class.getName(), propertyName, propertyType, _PropertyName));

                            CtMethod propertyImpl = CtNewMethod.make(String.format("public %s %s(){return _%s;}",
                                    Property.class.getName(), propertyName, _PropertyName), cc);
                            cc.addMethod(propertyImpl);
                        }
                        // Exceptions escape computeIfAbsent, so no class is cached for the
                        // interface.
                        return cc.toClass();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                });
    }

}
