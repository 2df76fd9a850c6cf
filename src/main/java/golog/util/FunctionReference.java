/*
 * Resolves a "ClassName::methodName" expression to the methods declared in that class with that
 * name, filtered by parameter count and return type. The filter methods then wrap the matches as
 * TypedFunction, TypedBiFunction or TypedSupplier. The class name is tried as given first, then
 * under the supplied base package.
 */
package golog.util;

import golog.core.TypedBiFunction;
import golog.core.TypedFunction;
import golog.core.TypedSupplier;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 函数引用扫描解析器
 */
public class FunctionReference {

    /**
     * Group 1 is a dotted class name and group 2 is the method name. Whitespace is stripped before
     * matching, so "Foo :: bar" matches.
     */
    private static final Pattern EXPR = Pattern.compile("([\\w\\.]+)::(\\w+)");

    /**
     * 解析表达式，并召回一组 Method
     *
     * @param expr 类名::方法名
     * @return 一组派遣方法
     */
    public static List<Method> listMethods(String basePackage, String expr, Predicate<Integer> argsNum, boolean requireReturn) {
        Matcher matcher = EXPR.matcher(expr.replaceAll("\\s+", ""));
        // An expression that is not in this form yields an empty list, not an error.
        if (matcher.matches()) {
            String className = matcher.group(1);
            String methodName = matcher.group(2);
            Class<?> belongingClass;
            try {
                belongingClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                try {
                    // For example, basePackage "a.b" with class "Foo" tries "Foo" and then
                    // "a.b.Foo". If both fail, the RuntimeException names both.
                    belongingClass = Class.forName(basePackage + "." + className);
                } catch (ClassNotFoundException ee) {
                    throw new RuntimeException(String.format("函数定义的类 %s 或 %s 未找到", className, basePackage + "." + className));
                }
            }
            // getDeclaredMethods returns this class's own methods, including private ones and
            // every overload, but not inherited ones.
            return Stream.of(belongingClass.getDeclaredMethods())
                    .filter(m -> m.getName().equals(methodName))
                    .filter(m -> !requireReturn || !(void.class.equals(m.getReturnType()) || Void.class.equals(m.getReturnType())))
                    .filter(m -> argsNum.test(m.getParameterTypes().length))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * @return 最多需要一个输入对象的 function 列表
     */
    public static List<TypedFunction<Object, ?>> filterFunctions(List<Method> methods) {
        // Methods with at most one parameter are kept, and any for which TypedFunction.of returns
        // null are dropped.
        return methods.stream()
                .filter(m -> m.getParameterTypes().length <= 1)
                .map(TypedFunction::of)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * @return 需要一个或两个输入对象的 function 列表
     */
    public static List<TypedBiFunction<Object, Object, ?>> filterBiFunctions(List<Method> methods) {
        return methods.stream()
                .filter(m -> m.getParameterTypes().length == 2 || m.getParameterTypes().length == 1)
                .map(TypedBiFunction::of)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * @return 只需要无入参只有出参的 supplier 列表
     */
    public static List<TypedSupplier<?>> filterSuppliers(List<Method> methods) {
        return methods.stream()
                .filter(m -> m.getParameterTypes().length == 0)
                .filter(m -> Modifier.isStatic(m.getModifiers()))
                .map(TypedSupplier::of)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
