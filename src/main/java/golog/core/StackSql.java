/*
 * Immutable record of one executed SQL: its parameters, generated keys, sequence, start time,
 * duration, database and the Java stack at execution. splitMultiStatements turns a multi-statement
 * string into one record per statement, sharing every other value.
 */
package golog.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 一次执行的SQL语句及其参数、生成键、库名、耗时和执行时的Java堆栈
 */
public class StackSql {

	private final String sql;
	private final Object[] parameters;
	private final Object[] generatedKeys;
	private final long sequence;
	private final long timestamp;
	private final Long mills;
	private final String databaseName;
	private final List<String> fullStackTrace;

	public StackSql(String sql, Object[] parameters, Object[] generatedKeys, long sequence, long timestamp,
					Long mills, String databaseName, List<String> fullStackTrace) {
		this.sql = sql;
		this.parameters = parameters;
		this.generatedKeys = generatedKeys;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.mills = mills;
		this.databaseName = databaseName;
		this.fullStackTrace = fullStackTrace;
	}

	/**
	 * 把<code>a; b</code>拆成每条语句一个StackSql, 参数按各语句的<code>?</code>个数分配, 生成键归第一条
	 */
	public List<StackSql> splitMultiStatements() {
		List<StackSql> ret = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int paramFrom = 0;
		int paramCount = 0;
		char quote = 0;
		// The loop runs one position past the end and treats it as ';', so a last statement with
		// no trailing semicolon is still emitted.
		for (int i = 0; i <= sql.length(); i++) {
			char c = i < sql.length() ? sql.charAt(i) : ';';
			// A semicolon inside ', " or ` quotes is text; a quote closes only on its own
			// character, so 'it''s' leaves and re-enters the quote and stays one literal.
			if (quote == 0 && c == ';') {
				// Blank segments, as in "a;;b" or a trailing ";", give no record; their
				// placeholder count is zero, so the parameter offset does not move.
				if (!current.toString().trim().isEmpty()) {
					// The bounds are clamped, so a short parameter array gives short or empty
					// slices instead of an exception. Example: "update a set x=?; update b set
					// y=?, z=?" with [1,2,3] gives [1] and [2,3].
					Object[] params = parameters == null ? null
							: Arrays.copyOfRange(parameters, Math.min(paramFrom, parameters.length), Math.min(paramFrom + paramCount, parameters.length));
					// Only the first emitted statement receives the generated keys. All pieces
					// share the same sequence, time, duration, database and stack.
					ret.add(new StackSql(current.toString().trim(), params, ret.isEmpty() ? generatedKeys : null,
							sequence, timestamp, mills, databaseName, fullStackTrace));
				}
				current.setLength(0);
				paramFrom += paramCount;
				paramCount = 0;
				continue;
			}
			if (quote == 0 && (c == '\'' || c == '"' || c == '`')) {
				quote = c;
			} else if (quote == c) {
				quote = 0;
			} else if (quote == 0 && c == '?') {
				paramCount++;
			}
			current.append(c);
		}
		return ret;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public Object[] getGeneratedKeys() {
		return generatedKeys;
	}

	public long getSequence() {
		return sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Long getMills() {
		return mills;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public List<String> getFullStackTrace() {
		return fullStackTrace;
	}

	@Override
	public String toString() {
		// Example: "select ?" with [1] prints "select ? [1]"; null parameters print "null".
		return String.format("%s %s", sql, Arrays.toString(parameters));
	}

}
