/*
 * Wraps a JDBC DataSource in dynamic proxies that pass every call through to the real object and
 * report each data-changing statement to StackTraceSession.onSql. The DataSource proxy turns each
 * returned Connection into a proxy, and each Connection proxy turns the Statements it creates into
 * proxies; every level holds its own handler instance with its own target. A statement handler
 * gathers ? parameters and batch entries as the application sets them, then on execution reports
 * the SQL, parameters, generated keys, catalog, start time and elapsed time.
 */
package golog.plugin;

import golog.core.StackTraceSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * SQL采集: 包装应用的DataSource, 把执行的每条语句(SQL、?参数、生成键、库名、耗时、堆栈)记入当前跟踪会话
 */
public class TracingDataSource implements InvocationHandler {

	private final Object target;

	private final String sql;

	private final boolean generatedKeys;

	/**
	 * 按序号记录的?参数, 及addBatch积累的各条语句(SQL, 参数)
	 */
	private final TreeMap<Integer, Object> parameters = new TreeMap<>();

	private final List<Object[]> batches = new ArrayList<>();

	/**
	 * 读出的生成键, 缓存后仍可由应用读取
	 */
	private CachedRowSet keys;

	private TracingDataSource(Object target, String sql, boolean generatedKeys) {
		this.target = target;
		this.sql = sql;
		this.generatedKeys = generatedKeys;
	}

	public static DataSource wrap(DataSource dataSource) {
		return proxy(DataSource.class, new TracingDataSource(dataSource, null, false));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<?> type, TracingDataSource handler) {
		return (T) Proxy.newProxyInstance(TracingDataSource.class.getClassLoader(), new Class<?>[]{type}, handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Keys already read by readKeys consumed the driver's result set, so the cached copy is
		// rewound and handed back instead.
		if (method.getName().equals("getGeneratedKeys") && keys != null) {
			keys.beforeFirst();
			return keys;
		}
		if (method.getName().startsWith("execute")) {
			// A new execution drops keys cached from the previous one, so getGeneratedKeys cannot
			// return them.
			keys = null;
		}
		long timestamp = System.currentTimeMillis();
		Object ret;
		try {
			ret = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the driver's own exception.
			throw e.getCause();
		}
		String name = method.getName();
		if (ret instanceof Connection) {
			return proxy(Connection.class, new TracingDataSource(ret, null, false));
		} else if (ret instanceof Statement && target instanceof Connection) {
			// Proxies the most specific statement interface the result implements; the SQL is the
			// first argument when it is a String (null for createStatement), and wantsKeys checks
			// whether key generation was requested.
			Class<?> type = ret instanceof CallableStatement ? CallableStatement.class : ret instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
			return proxy(type,
					new TracingDataSource(ret, args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null, wantsKeys(args)));
		} else if (target instanceof PreparedStatement && name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
			// The TreeMap orders by parameter index: setString(2, "b") then setInt(1, 5) yields
			// [5, "b"]; setNull stores null because its second argument is the SQL type.
			parameters.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
		} else if (target instanceof PreparedStatement && name.equals("clearParameters")) {
			parameters.clear();
		} else if (name.equals("addBatch")) {
			// addBatch(String) on a plain statement stores its SQL without parameters; addBatch()
			// on a prepared one snapshots the current parameters with the prepared SQL.
			batches.add(args != null && args.length > 0 ? new Object[]{args[0], null} : new Object[]{sql, parameters.values().toArray()});
		} else if (name.equals("clearBatch")) {
			batches.clear();
		} else if (name.equals("executeBatch") || name.equals("executeLargeBatch")) {
			for (Object[] batch : batches) {
				// Each batch entry is reported with the batch start time and no generated keys.
				record((String) batch[0], (Object[]) batch[1], null, timestamp);
			}
			batches.clear();
		} else if (name.startsWith("execute") && !name.equals("executeQuery")) {
			// executeQuery is not reported; other executes take the SQL argument when given, else
			// the prepared SQL, and read keys when the statement was prepared for them or the call
			// asks for them.
			record(args != null && args.length > 0 ? (String) args[0] : sql, parameters.values().toArray(),
					generatedKeys || wantsKeys(args) ? readKeys() : null, timestamp);
		}
		return ret;
	}

	private void record(String sql, Object[] params, Object[] keys, long timestamp) throws Exception {
		// The elapsed time is taken here, so it includes reading the generated keys.
		StackTraceSession.onSql(sql, params, keys, ((Statement) target).getConnection().getCatalog(),
				timestamp, System.currentTimeMillis() - timestamp);
	}

	private static boolean wantsKeys(Object[] args) {
		return args != null && args.length > 1 && (Integer.valueOf(Statement.RETURN_GENERATED_KEYS).equals(args[1])
				|| args[1] instanceof int[] || args[1] instanceof String[]);
	}

	private Object[] readKeys() throws Exception {
		keys = RowSetProvider.newFactory().createCachedRowSet();
		keys.populate(((Statement) target).getGeneratedKeys());
		List<Object> ret = new ArrayList<>();
		while (keys.next()) {
			// Only the first column of each key row is collected.
			ret.add(keys.getObject(1));
		}
		return ret.toArray();
	}

}
