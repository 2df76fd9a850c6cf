/*
 * Compiles a Java source snippet into a TypedFunction or TypedBiFunction class with Javassist, and
 * caches one instance per input types and Method. The caller passes the method body as text. It is
 * wrapped so that checked exceptions surface as RuntimeException. The generated class also reports
 * its boxed input and output types and a Class::method label built with TypesJIT. All classes are
 * built in the shared pool from MapBean.MapBeanCache.
 */
package golog.jit;

import golog.core.TypedBiFunction;
import golog.core.TypedFunction;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

public class TypedFunctionsHelper {
    /**
     * A RuntimeException passes through unchanged, and any other Exception is rethrown wrapped in
     * RuntimeException.
     */
    private static final Function<String, String> TRY_CATCH_TEMPLATE = s -> String.format("try{%s}catch(RuntimeException e){throw e;}catch(Exception e){throw new RuntimeException(e);}", s);

    /**
     * The key is the input type, then the Method. The executable text is not part of the key, so a
     * later call with the same pair returns the first function, whatever snippet it passes.
     */
    private static final Map<Class<?>, Map<Method, TypedFunction<?, ?>>> F1_CACHE = new ConcurrentHashMap<>();

    /**
     * executable is the body of apply(Object v). It refers to the argument as v and must return an
     * Object, such as return golog.jit.TypesJIT.boxing(((java.lang.String) v).length());
     */
    public static <T, R> TypedFunction<T, R> compile(final Class<T> inputType, final Method method, final String executable) {
        return (TypedFunction<T, R>) F1_CACHE.computeIfAbsent(inputType, t -> new ConcurrentHashMap<>()).computeIfAbsent(method, m -> {
            try {
                String className;
                // Classes cannot be defined in java.* packages, so JDK methods are nested under
                // this helper. For example, String.length gives
                // golog.jit.TypedFunctionsHelper$String_length_<hash>_<millis>.
                if (method.getDeclaringClass().getName().startsWith("java.")) {
                    className = String.format("%s$%s_%s_%s_%s",
                            TypedFunctionsHelper.class.getName(),
                            method.getDeclaringClass().getSimpleName(),
                            method.getName(),
                            Math.abs(inputType.getName().hashCode()),
                            System.currentTimeMillis());
                } else {
                    className = String.format("%s$%s_%s_%s",
                            m.getDeclaringClass().getName(),
                            method.getName(),
                            Math.abs(inputType.getName().hashCode()),
                            System.currentTimeMillis());
                }

                ClassPool pool = MapBean.MapBeanCache.POOL;
                CtClass cc = pool.makeClass(className);
                cc.setInterfaces(new CtClass[]{pool.get(TypedFunction.class.getName())});

                cc.addMethod(CtNewMethod.make(String.format("public Object apply(Object v){%s}", TRY_CATCH_TEMPLATE.apply(executable)), cc));
                // Primitive input and return types are reported as their wrappers, so int gives
                // java.lang.Integer.
                cc.addMethod(CtNewMethod.make(String.format("public Class getInputType(){return %s.class;}", TypesJIT.boxType(inputType).getName()), cc));
                cc.addMethod(CtNewMethod.make(String.format("public Class getOutputType(){return %s.class;}", TypesJIT.boxType(method.getReturnType()).getName()), cc));
                // The label uses the source-form class name, such as java.lang.String::length.
                cc.addMethod(CtNewMethod.make(String.format("public String getLambda(){return \"%s::%s\";}",
                        TypesJIT.classSrcName(method.getDeclaringClass()), method.getName()), cc));

                return (TypedFunction<T, R>) cc.toClass().newInstance();
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The key is the list of both input types, compared element by element, then the Method. As in
     * F1_CACHE, the executable is not part of the key.
     */
    private static final Map<List<Class<?>>, Map<Method, TypedBiFunction<?, ?, ?>>> F2_CACHE = new ConcurrentHashMap<>();

    /**
     * executable becomes the body of apply(Object a, Object b) and must return an Object.
     */
    public static <T, U, R> TypedBiFunction<T, U, R> compile(final Class<T> inputType1, final Class<U> inputType2, final Method method, final String executable) {
        return (TypedBiFunction<T, U, R>) F2_CACHE.computeIfAbsent(Arrays.asList(inputType1, inputType2), t -> new ConcurrentHashMap<>()).computeIfAbsent(method, m -> {
            try {
                String className;
                if (method.getDeclaringClass().getName().startsWith("java.")) {
                    className = String.format("%s$%s_%s_%s_%s",
                            TypedFunctionsHelper.class.getName(),
                            method.getDeclaringClass().getSimpleName(),
                            method.getName(),
                            Math.abs(inputType1.hashCode() * 43 + inputType2.hashCode()),
                            System.currentTimeMillis());
                } else {
                    className = String.format("%s$%s_%s_%s",
                            m.getDeclaringClass().getName(),
                            method.getName(),
                            Math.abs(inputType1.hashCode() * 43 + inputType2.hashCode()),
                            System.currentTimeMillis());
                }

                ClassPool pool = MapBean.MapBeanCache.POOL;
                CtClass cc = pool.makeClass(className);
                cc.setInterfaces(new CtClass[]{pool.get(TypedBiFunction.class.getName())});

                cc.addMethod(CtNewMethod.make(String.format("public Object apply(Object a, Object b){%s}", TRY_CATCH_TEMPLATE.apply(executable)), cc));
                cc.addMethod(CtNewMethod.make(String.format("public Class getFirstInputType(){return %s.class;}", TypesJIT.boxType(inputType1).getName()), cc));
                cc.addMethod(CtNewMethod.make(String.format("public Class getSecondInputType(){return %s.class;}", TypesJIT.boxType(inputType2).getName()), cc));
                cc.addMethod(CtNewMethod.make(String.format("public Class getOutputType(){return %s.class;}", TypesJIT.boxType(method.getReturnType()).getName()), cc));
                cc.addMethod(CtNewMethod.make(String.format("public String getLambda(){return \"%s::%s\";}",
                        TypesJIT.classSrcName(method.getDeclaringClass()), method.getName()), cc));

                return (TypedBiFunction<T, U, R>) cc.toClass().newInstance();
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
    }
}
