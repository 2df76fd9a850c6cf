/*
 * Adapts lambdas that may throw checked exceptions to the standard functional types. Each Dirty
 * interface's safe method returns a wrapper that rethrows unchecked exceptions unchanged and wraps
 * checked ones in DirtyException. The static factories only call safe, so a call like
 * stream.map(function(Files::readAllLines)) compiles.
 */
package golog.util;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 对标准接口添加可能会抛出异常的版本
 *
 */
public class SafeFunction {
	
	private SafeFunction() {
		//no construction
	}
	
	/**
	 * Unchecked carrier for a checked exception; causeMessage is read once at construction and may
	 * be null.
	 */
	public static class DirtyException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final String causeMessage;
		
		public DirtyException(Exception cause) {
			super(cause);
			this.causeMessage = cause.getMessage();
		}
	}
	
	//将受检异常包装为非受检异常
	public static <T,R> Function<T,R> function(DirtyFunction<T,R> dirtyFunction) {
		return dirtyFunction.safe();
	}
	
	public static <A,B,R> BiFunction<A,B,R> biFunction(DirtyBiFunction<A,B,R> dirtyBiFunction) {
		return dirtyBiFunction.safe();
	}
	
	public static <T> Consumer<T> consumer(DirtyConsumer<T> dirtyConsumer) {
		return dirtyConsumer.safe();
	}
	
	public static <A,B> BiConsumer<A,B> biConsumer(DirtyBiConsumer<A,B> dirtyBiConsumer) {
		return dirtyBiConsumer.safe();
	}
	
	
	public static Runnable runnable(DirtyRunnable dirtyRunnable) {
		return dirtyRunnable.safe();
	}
	
	
	@FunctionalInterface
	public interface DirtyFunction<T,R> {
		
		R apply(T t) throws Exception;
		
		/**
		 * The RuntimeException clause comes first so unchecked exceptions are not wrapped a second
		 * time; Errors are not caught at all and propagate as they are.
		 */
		default Function<T,R> safe() {
			return t -> {
				try {
					return apply(t);
				} catch(RuntimeException e) {
					throw e;
				} catch(Exception e) {
					throw new DirtyException(e);
				}
			};
		}
	}
	
	@FunctionalInterface
	public interface DirtyBiFunction<A,B,R> {

		R apply(A a, B b) throws Exception;
		
		/**
		 * Same wrapping as DirtyFunction.safe, for two arguments.
		 */
		default BiFunction<A,B,R> safe() {
			return (a, b) -> {
				try {
					return apply(a, b);
				} catch(RuntimeException e) {
					throw e;
				} catch(Exception e) {
					throw new DirtyException(e);
				}
			};
		}
	}

	@FunctionalInterface
	public interface DirtyConsumer<T> {
		
		void accept(T t) throws Exception;
		
		/**
		 * Same wrapping for a void one-argument action; the returned Consumer fits forEach.
		 */
		default Consumer<T> safe() {
			return t -> {
				try {
					accept(t);
				} catch(RuntimeException e) {
					throw e;
				} catch(Exception e) {
					throw new DirtyException(e);
				}
			};
		}
	}
	
	@FunctionalInterface
	public interface DirtyBiConsumer<A,B> {
		
		void accept(A a, B b) throws Exception;

		/**
		 * Same wrapping for a void two-argument action, usable with Map.forEach.
		 */
		default BiConsumer<A,B> safe() {
			return (a, b) -> {
				try {
					accept(a, b);
				} catch(RuntimeException e) {
					throw e;
				} catch(Exception e) {
					throw new DirtyException(e);
				}
			};
		}
	}
	
	@FunctionalInterface
	public interface DirtyRunnable {
		
		void run() throws Exception;
		
		/**
		 * Same wrapping for a no-argument task, so it can be handed to a Thread or an executor.
		 */
		default Runnable safe() {
			return () -> {
				try {
					run();
				} catch(RuntimeException e) {
					throw e;
				} catch(Exception e) {
					throw new DirtyException(e);
				}
			};
		}
		
	}
}
