/*
 * Wraps a static method with no parameters as a Supplier that also reports the method's return
 * class and a "Class::method" lambda text; for any other method, of returns null.
 */
package golog.core;

import golog.jit.TypesJIT;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.function.Supplier;

public interface TypedSupplier<T> extends Supplier<T> {
	
	Class<T> getOutputType();
	
	public static TypedSupplier<Object> of(Method method) {
		Objects.requireNonNull(method);
		String lambda = String.format("%s::%s",
				TypesJIT.classSrcName(method.getDeclaringClass()), method.getName());
		if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0) {
			return new TypedSupplier<Object>() {

				@Override
				public Object get() {
					try {
						// Method.invoke wraps whatever the target throws in
						// InvocationTargetException, which is checked and so ends up wrapped in a
						// RuntimeException. Only reflection's own runtime errors are rethrown
						// unchanged.
						return method.invoke(null);
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}

				@Override
				public Class<Object> getOutputType() {
					return (Class<Object>) method.getReturnType();
				}

				@Override
				public String getLambda() {
					return lambda;
				}
				
			};
		} else {
			return null;
		}
	}
	
	String getLambda();

}
