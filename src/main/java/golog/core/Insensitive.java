/*
 * Name key that treats spellings differing only in case, underscores or surrounding quote marks as
 * equal, and converts entity maps between plain String keys and such keys. Equality and hashing
 * use only the folded form, so it works as a HashMap key, while the stripped name is kept for
 * reading back.
 */
package golog.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 不区分大小写和下划线的名称, 如cache_ops与CacheOps、user_id与userId相等; SQL名称两侧的反引号或引号会被去掉
 */
public final class Insensitive {

	private final String name;

	private final String folded;

	private Insensitive(String name) {
		Objects.requireNonNull(name);
		// Strips only leading and trailing runs of backticks, double or single quotes: "`userId`"
		// becomes userId, which folds to userid, the same as user_id.
		this.name = name.replaceAll("^[`\"']+|[`\"']+$", "");
		this.folded = this.name.replace("_", "").toLowerCase(Locale.ROOT);
	}

	public static Insensitive ofField(String name) {
		return new Insensitive(name);
	}

	public static Insensitive ofModel(String name) {
		return new Insensitive(name);
	}

	/**
	 * 原始写法的名称
	 */
	public String sensitive() {
		return name;
	}

	public static Map<Insensitive, Object> encodeEntity(Map<String, Object> entity) {
		if (entity == null) {
			return null;
		}
		Map<Insensitive, Object> ret = new HashMap<>();
		// Keys that fold alike collapse: user_id and userId in one input leave a single entry,
		// whichever the input map iterates last.
		entity.forEach((k, v) -> ret.put(ofField(k), v));
		return ret;
	}

	public static Map<String, Object> decodeEntity(Map<Insensitive, Object> entity) {
		if (entity == null) {
			return null;
		}
		Map<String, Object> ret = new HashMap<>();
		entity.forEach((k, v) -> ret.put(k.sensitive(), v));
		return ret;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Insensitive && folded.equals(((Insensitive) o).folded);
	}

	@Override
	public int hashCode() {
		return folded.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

}
