/*
 * Creates one-argument Functions that also expose their input and output classes and a lambda
 * text. Two factories build Java source for a call on the argument v, box primitive results, and
 * pass the source with the method to TypedFunctionsHelper.compile. A third factory wraps a Map as
 * a lookup by string key.
 */
package golog.core;

import golog.jit.BeansJIT;
import golog.jit.TypedFunctionsHelper;
import golog.jit.TypesJIT;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * TypedFunction与Function的区别在于，它可以通过getLambda将动态的lambda字符串表达式取出来。
 * @param <T> input type
 * @param <R> return type
 */
public interface TypedFunction<T, R> extends Function<T, R> {

	Class<T> getInputType();

	Class<R> getOutputType();

	String getLambda();

	/**
	 * JIT方式动态创建
	 * @param method  Pojo or JavaBeans method
	 * @return wrapped function
	 */
	public static TypedFunction<Object, Object> of(Method method) {
		Objects.requireNonNull(method);
		Class<?>[] paramTypes = method.getParameterTypes();
		String expr;
		Class<?> inputType;
		// A static method must take exactly one parameter, which receives v, and an instance
		// method must take none and is called on v cast to its declaring class. Anything else
		// returns null rather than throwing.
		if (Modifier.isStatic(method.getModifiers()) && paramTypes.length == 1) {
			inputType = paramTypes[0];
			expr = String.format("%s.%s(%s)",
					method.getDeclaringClass().getName(),
					method.getName(),
					TypesJIT.classSrcCast(inputType, "v"));
		} else if (!Modifier.isStatic(method.getModifiers()) && paramTypes.length == 0) {
			inputType = method.getDeclaringClass();
			expr = String.format("(%s).%s()",
					TypesJIT.classSrcCast(inputType, "v"),
					method.getName());
		} else {
			return null;
		}

		//如果已经是Boxing类型, 不用转译. 如果是当基本类型, 需要转为boxing类型.
		String executable;
		if (method.getReturnType().isPrimitive()) {
			executable = String.format("return %s;", TypesJIT.classSrcBoxing(expr));
		} else {
			executable = String.format("return %s;", expr);
		}
		return TypedFunctionsHelper.compile((Class<Object>) inputType, method, executable);
	}

	/**
	 * JIT方式动态创建
	 * e.g. TypedFunction.of(Person.class, "age")
	 */
	public static <T> TypedFunction<T, Object> of(Class<T> inputType, String property) {
		Objects.requireNonNull(inputType);
		Objects.requireNonNull(property);
		// The first method from BeansJIT.recurMethods that BeansJIT.isGetter accepts for this
		// property is used. When none matches, the factory returns null instead of throwing.
		Method method = BeansJIT.recurMethods(inputType)
				.stream().filter(m -> BeansJIT.isGetter(m, property)).findFirst().orElse(null);
		if (method == null) {
			return null;
		}

		//get[Property] 或 is[Property]
		String expr = String.format("(%s).%s()",
				TypesJIT.classSrcCast(inputType, "v"),
				method.getName());
		String executable;
		if (method.getReturnType().isPrimitive()) {
			executable = String.format("return %s;", TypesJIT.classSrcBoxing(expr));
		} else {
			executable = String.format("return %s;", expr);
		}
		return TypedFunctionsHelper.compile(inputType, method, executable);
	}
	
	/**
	 * 把Map对象封装成TypedFunction
	 */
	public static TypedFunction<Object, Object> of(Map<?, ?> map) {
		Objects.requireNonNull(map);
		// Keys are copied once into a new HashMap by toString, so later changes to the source map
		// are not seen. Keys such as 1 and "1" collapse into one entry, and the one iterated last
		// wins.
		Map<String, Object> strMap = new HashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			strMap.put(entry.getKey().toString(), entry.getValue());
		}
		return new TypedFunction<Object, Object>() {

			@Override
			public Object apply(Object t) {
				// The argument is stringified as well, so apply(1) finds a value stored under "1";
				// a null argument gives null.
				return t == null ? null : strMap.get(t.toString());
			}

			@Override
			public Class<Object> getInputType() {
				return Object.class;
			}

			@Override
			public Class<Object> getOutputType() {
				return Object.class;
			}

			@Override
			public String getLambda() {
				return "<Map>";
			}
			
		};
	}
}
