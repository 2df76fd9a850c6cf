/*
 * Builds short search tokens from an object. It is converted with fastjson, and each top-level
 * field holding an integer, long, big integer or text of at least four characters yields its
 * abbreviated name plus the value's last four characters. shortens feeds each entry to kv, kv
 * recurses into collections, and shorten memoizes abbreviations in a shared map.
 */
package golog.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadableIndexer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReadableIndexer.class);
	
	/**
	 * Null gives an immutable empty list. A value that does not convert to a JSON object gives an
	 * empty list, and a failure part way returns the tokens gathered so far.
	 */
	public static List<String> shortens(Object o) {
		if (o == null) {
			return Collections.emptyList();
		}
		List<String> list = new ArrayList<>();
		try {
			//不处理非JSON
			Object json = JSON.toJSON(o);
			if (json instanceof JSONObject) {
				Map<String, Object> entity = (JSONObject)json;
				for (Map.Entry<String, Object> e : entity.entrySet()) {
					kv(e.getKey(), e.getValue(), list);
				}
			}
		} catch (Exception e) {
			LOGGER.warn("为对象建立索引失败", e);
		}
		return list;
	}
	
	static void kv(String key, Object value, List<String> collector) {
		//减少索引条数
		if ("class".equals(key) || "stackTrace".equals(key)) {
			return;
		}
		if (value instanceof Integer 
				|| value instanceof Long
				|| value instanceof BigInteger
				|| value instanceof CharSequence) {
			String str = value.toString();
			// For key userId and value 123456 the token is ui3456; shorter values such as 42 add
			// nothing.
			if (str.length() >= 4) {
				collector.add(shorten(key) + str.substring(str.length() - 4, str.length()));
			}
		} else if (value instanceof Collection) {
			// Elements of a collection are indexed under the same key; nested JSON objects are not
			// collections and are skipped.
			for (Object v : (Collection<?>)value) {
				kv(key, v, collector);
			}
		}
	}
	
	//userId -> ui
	private static final Pattern SPLITTER = Pattern.compile("(-|_|[a-z][A-Z])");
	private static final Map<String, String> SHORTENS = new ConcurrentHashMap<>();
	
	public static String shorten(String propertyName) {
		Objects.requireNonNull(propertyName);
		return SHORTENS.computeIfAbsent(propertyName, k -> {
			Matcher m = SPLITTER.matcher(k);
			StringBuffer buf = new StringBuffer();
			// Hyphens and underscores become underscores and each lower-then-upper pair gets one
			// between its letters, so userId becomes user_Id, then the lowercased first letters
			// give ui.
			while (m.find()) {
				String splitter = m.group();
				if (splitter.length() == 2) {
					m.appendReplacement(buf, splitter.charAt(0)+"_"+splitter.charAt(1));
				} else {
					m.appendReplacement(buf, "_");
				}
			}
			m.appendTail(buf);
			return Stream.of(buf.toString().trim().toLowerCase().split("_"))
					.filter(w -> !w.isEmpty())
					.map(w -> w.substring(0, 1))
					.collect(Collectors.joining());
		});
	}
	
}
