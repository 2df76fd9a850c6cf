/*
 * Presents an arbitrary delegate as a Map by routing each operation to an optional function field.
 * Where a function is missing, the method falls back to AbstractMap or throws
 * UnsupportedOperationException. viewOf sets only the getter, so its views answer get and
 * containsKey, while put, entrySet and size throw.
 */
package golog.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * 通过函数把任意对象视为Map
 *
 * @param <K> key
 * @param <V> value
 * @param <W> delegate
 */
public class ViewAsMap<K, V, W> extends AbstractMap<K, V> {
	
	/**
	 * Subclasses can fill these protected fields to enable more operations.
	 */
	protected W delegate;
	protected Function<W, Integer> fSize;
	protected TriConsumer<W, K, V> cPut;
	protected TriFunction<W, K, V> fPut;
	protected BiFunction<W, K, V> fGet;
	protected Function<W, Set<Entry<K, V>>> fEntrySet;
	
	protected ViewAsMap() {
		//no construction
	}
	
	public static <K, V, W> Map<K, V> viewOf(W delegate, final BiFunction<W, K, V> fGet) {
		ViewAsMap<K, V, W> ret = new ViewAsMap<>();
		ret.delegate = delegate;
		ret.fGet = fGet;
		return ret;
	}
	
	@Override
	public int size() {
		return fSize != null ? fSize.apply(delegate) : super.size();
	}

	@Override
	public boolean containsKey(Object key) {
		// A key whose lookup result is null counts as absent.
		return get(key) != null;
	}
	
	@Override
	public V get(Object key) {
		return fGet != null ? fGet.apply(delegate, (K)key) : super.get(key);
	}

	@Override
	public V put(K key, V value) {
		// fPut wins when both put functions are set, since only it can return the previous value.
		if (fPut != null) {
			return fPut.apply(delegate, key, value);
		} else if (cPut != null) {
			cPut.accept(delegate, key, value);
			//无法得到旧值
			return null;
		} else {
			throw new UnsupportedOperationException();
		}
	}


	
	@Override
	public Set<Entry<K, V>> entrySet() {
		if (fEntrySet != null) {
			return fEntrySet.apply(delegate);
		} else {
			throw new UnsupportedOperationException();
		}
	}


	@FunctionalInterface
	public interface TriFunction<W, K, V> {
		V apply(W w, K k, V v);
	}


	@FunctionalInterface
	public interface TriConsumer<W, K, V> {
		void accept(W w, K k, V v);
	}
}
