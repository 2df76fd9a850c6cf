/*
 * Adapts two-argument calls into BiFunctions that also report their input and output classes and a
 * readable lambda text. The of factory builds a Java return statement for a method and hands it,
 * with both input classes, to TypedFunctionsHelper.compile. partialApplyStr and partialApply then
 * fix the first argument and yield a one-argument TypedFunction whose calls forward to this
 * object.
 */
package golog.core;

import com.alibaba.fastjson.JSON;

import golog.jit.TypedFunctionsHelper;
import golog.jit.TypesJIT;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface TypedBiFunction<T, U, R> extends BiFunction<T, U, R> {
	
	Class<T> getFirstInputType();
	
	Class<U> getSecondInputType();
	
	Class<R> getOutputType();
	
	String getLambda();
	
	@SuppressWarnings("unchecked")
	default TypedFunction<U, R> partialApplyStr(String firstInput) {
		// The text is trimmed first, so braces and the word null are still recognised with spaces
		// around them. Braced text is decoded by JSON into the first input type, and other text
		// goes to that type's TypesJIT parser. When no parser exists, a RuntimeException naming
		// the type is thrown.
		firstInput = firstInput.trim();
		Object obj;
		if (firstInput.startsWith("{") && firstInput.endsWith("}")) {
			obj = JSON.parseObject(firstInput, this.getFirstInputType());
		} else if ("null".equals(firstInput)) {
			obj = null;
		} else {
			Function<String, ?> f = TypesJIT.parserOf(this.getFirstInputType());
			if (f == null) {
				throw new RuntimeException(String.format("不支持的解析类型 %s，可以尝试使用JSON",
						this.getFirstInputType().getName()));
			}
			obj = f.apply(firstInput);
		}
		return this.partialApply((T) obj);
	}
	
	default TypedFunction<U, R> partialApply(T firstInput) {
		TypedBiFunction<T, U, R> me = this;
		return new TypedFunction<U, R>() {

			@Override
			public R apply(U t) {
				return me.apply(firstInput, t);
			}

			@Override
			public Class<U> getInputType() {
				return me.getSecondInputType();
			}

			@Override
			public Class<R> getOutputType() {
				return me.getOutputType();
			}

			@Override
			public String getLambda() {
				// The fixed argument is appended through its toString, so a function whose lambda
				// is "f" with 42 fixed reports "f(42)".
				return String.format("%s(%s)", me.getLambda(), firstInput);
			}
			
		};
	}
	
	public static TypedBiFunction<Object, Object, Object> of(Method method) {
		Objects.requireNonNull(method);
		Class<?>[] paramTypes = method.getParameterTypes();
		String expr;
		Class<?> inputType1, inputType2;
		// Only two shapes are accepted: a static method with two parameters, called with a and b,
		// or an instance method with one parameter, invoked on a cast to its declaring class with
		// b. Any other method yields null.
		if (Modifier.isStatic(method.getModifiers()) && paramTypes.length == 2) {
			inputType1 = paramTypes[0];
			inputType2 = paramTypes[1];
			expr = String.format("%s.%s(%s, %s)",
					method.getDeclaringClass().getName(),
					method.getName(),
					TypesJIT.classSrcCast(inputType1, "a"),
					TypesJIT.classSrcCast(inputType2, "b"));
		} else if (!Modifier.isStatic(method.getModifiers()) && paramTypes.length == 1) {
			inputType1 = method.getDeclaringClass();
			inputType2 = paramTypes[0];
			expr = String.format("((%s) a).%s(%s)",
					inputType1.getName(),
					method.getName(),
					TypesJIT.classSrcCast(inputType2, "b"));
		} else {
			return null;
		}
		String executable;
		// Primitive results go through classSrcBoxing so the generated return statement yields a
		// boxed value.
		if (method.getReturnType().isPrimitive()) {
			executable = String.format("return %s;", TypesJIT.classSrcBoxing(expr));
		} else {
			executable = String.format("return %s;", expr);
		}
		return TypedFunctionsHelper
				.compile((Class<Object>) inputType1, (Class<Object>) inputType2, method, executable);
	}

}
