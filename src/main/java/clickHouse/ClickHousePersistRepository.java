/*
 * Runs SQL against ClickHouse over one shared JDBC connection: batched inserts of RowData, row
 * queries returned as name-to-value maps, and single-number counts. All three bind their arguments
 * by position through setParameter, which picks a JDBC setter by runtime type and binds the string
 * "isNull" in place of every null. insert reports failure by returning false, while select and
 * count wrap failures in RuntimeException after logging the SQL and its arguments as JSON.
 * checkTypeUnify separately reports whether a list's non-null elements share one exact class.
 */
package clickHouse;

import clickHouse.model.ResultRowData;
import clickHouse.model.RowData;
import clickHouse.model.TypeUnify;

import com.google.common.collect.Lists;

import golog.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import ru.yandex.clickhouse.ClickHouseArray;
import ru.yandex.clickhouse.ClickHouseConnection;
import ru.yandex.clickhouse.domain.ClickHouseDataType;

public class ClickHousePersistRepository {

	private static final Logger log = LoggerFactory.getLogger(ClickHousePersistRepository.class);

	private final ClickHouseConnection conn;

	/**
	 * Bound wherever a null appears: a whole parameter, a map key or value, or a list element.
	 * ClickHouse therefore receives this text, never SQL NULL.
	 */
	private final static String isNull = "isNull";

	public ClickHousePersistRepository(ClickHouseConnection conn) {
		this.conn = conn;
	}

	/**
	 * Only tests that a connection was supplied; whether it is still open is not checked.
	 */
	private boolean checkConnReady() {
		return this.conn != null;
	}

	/**
	 * Each RowData becomes one batch entry, and the whole list goes to the server in a single
	 * executeBatch. Returns true on success or on an empty list. Returns false when there is no
	 * connection or when any exception occurs, after logging the SQL and the rows.
	 */
	public boolean insert(String formatSql, List<RowData> rows) {
		if (!checkConnReady()) {
			log.warn("log persist(clickhouse) is not ready,can not to execute insert");
			return false;
		}
		// This check sits outside the try, so rows must not be null. An empty list counts as
		// success so that callers do not treat it as an error.
		if (rows.isEmpty()) {
			log.warn(String.format("backend period insert with empty rows, sql: %s", formatSql));
			return true;
		}

		try (PreparedStatement statement = this.conn.prepareStatement(formatSql)) {
			//批量操作
			for (RowData row : rows) {
				for (int colIndex = 0; colIndex < row.getColumnValues().size(); colIndex++) {
					Object colObj = row.getColumnValues().get(colIndex);
					// JDBC placeholders are 1-based, so column value 0 fills placeholder 1.
					int statementIndex = colIndex + 1;
					setParameter(statement, colObj, statementIndex);
				}

				statement.addBatch();
			}

			statement.executeBatch();
			statement.clearBatch();
			if (log.isDebugEnabled()) {
				log.debug(
						String.format("backend period insert success with size: %d sql: %s", rows.size(), formatSql));
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			log.error("=======insert======formatSql:"+formatSql);
			log.error("=======insert======conditions:"+JsonUtils.encode(rows));
			return false;
		}

		return true;
	}


	/**
	 * Each result row becomes a ResultRowData keyed by column name. ClickHouseArray columns are
	 * unwrapped with getArray into a plain Java array before being stored.
	 */
	public List<ResultRowData> select(String formatSql, List<Object> conditions) {
		if (!checkConnReady()) {
			String errMsg = "log persist(clickhouse) is not ready,can not to execute select";
			log.warn(errMsg);
			throw new RuntimeException(errMsg);
		}
		List<ResultRowData> list = new ArrayList<>();

		try (PreparedStatement statement = this.conn.prepareStatement(formatSql)) {
			// conditions must not be null; an empty list runs the SQL with nothing bound.
			if (!conditions.isEmpty()) {
				//设置查询参数
				for (int index = 0; index < conditions.size(); index++) {
					Object conditionObj = conditions.get(index);
					int statementIndex = index + 1;
					setParameter(statement, conditionObj, statementIndex);
				}
			}

			ResultSet rs = statement.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			ClickHouseArray cka;

			while (rs.next()) {
				ResultRowData rowData = new ResultRowData();

				for (int i = 1; i <= columnCount; i++) {
					if (rs.getObject(i) instanceof ClickHouseArray) {
						if ((cka = ((ClickHouseArray) rs.getObject(i))) != null) {
							rowData.put(md.getColumnName(i), cka.getArray());
						}
					} else {
						// A HashMap keeps one value per key, so when two result columns share a
						// name, the later column overwrites the earlier one.
						rowData.put(md.getColumnName(i), rs.getObject(i));
					}
				}
				list.add(rowData);
			}

		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			log.error("=======select======formatSql:"+formatSql);
			log.error("=======select======conditions:"+JsonUtils.encode(conditions));
			throw new RuntimeException(ex);
		}

		return list;
	}


	/**
	 * Expects a query whose first column holds a number, such as a count() query; returns 0 when
	 * the query yields no rows.
	 */
	public long count(String formatSql, List<Object> conditions) {
		if (!checkConnReady()) {
			String errMsg = "log persist(clickhouse) is not ready,can not to execute select";
			log.warn(errMsg);
			throw new RuntimeException(errMsg);
		}
		long count = 0;
		List<ResultRowData> list = new ArrayList<>();

		try (PreparedStatement statement = this.conn.prepareStatement(formatSql)) {
			if (!conditions.isEmpty()) {
				//设置查询参数
				for (int index = 0; index < conditions.size(); index++) {
					Object conditionObj = conditions.get(index);
					int statementIndex = index + 1;
					setParameter(statement, conditionObj, statementIndex);
				}
			}

			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				// Each row overwrites count, so with several rows the last row's first column
				// wins.
				count = rs.getLong(1);
			}

		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			log.error("=======count======formatSql:"+formatSql);
			log.error("=======count======conditions:"+JsonUtils.encode(conditions));
			throw new RuntimeException(ex);
		}

		return count;
	}


	/**
	 * Order matters: specific types are tested first, and anything unmatched (Long, Boolean,
	 * Date...) is bound as its toString, e.g. 5L binds the string "5".
	 */
	private void setParameter(PreparedStatement statement, Object obj, int statementIndex) throws Exception {
		if (obj == null) {
			statement.setString(statementIndex, isNull);
			return ;
		}

		if ((obj instanceof String)) {
			statement.setString(statementIndex, (String) obj);
		} else if ((obj instanceof Integer)) {
			statement.setInt(statementIndex, (Integer) obj);
		} else if ((obj instanceof Float)) {
			statement.setFloat(statementIndex, (Float) obj);
		} else if ((obj instanceof Double)) {
			statement.setDouble(statementIndex, (Double) obj);
		} else if ((obj instanceof BigDecimal)) {
			statement.setBigDecimal(statementIndex, (BigDecimal) obj);
		} else if ((obj instanceof Timestamp)) {
			statement.setTimestamp(statementIndex, (Timestamp) obj);
		} else if ((obj instanceof Map)) {
			//需要处理有NULL的数据
			Map<String, String> forceConvertToStrMap = new LinkedHashMap<>();
			((Map) obj).forEach((k, v) -> {
						String keyStr = isNull;  //不能KEY NULL
						if (k != null) {
							keyStr = k.toString();
						}
						if (v == null) {
							forceConvertToStrMap.put(keyStr, isNull); //防止VALUE为null
						} else {
							forceConvertToStrMap.put(keyStr, v.toString());
						}
					}
			);
			// The map is rebuilt with string keys and values in the original iteration order, e.g.
			// {a=1, null=null} binds as {"a":"1","isNull":"isNull"}; keys whose strings coincide
			// collapse to the last one.
			statement.setObject(statementIndex, forceConvertToStrMap);
		} else if ((obj instanceof List)) {
			if (CollectionUtils.isEmpty(((List) obj))) {
				// An empty list still binds a typed empty array (Nothing) rather than a null.
				statement.setArray(statementIndex, new ClickHouseArray(ClickHouseDataType.Nothing, new Object[]{}));
			} else {
				//元素统一转换为字符串
				List<String> rt = Lists.newArrayList();
				((List) obj).forEach(o -> rt.add(o == null ? isNull : String.valueOf(o)));
				// For example, [1, null, 2.5] binds as the String array ["1","isNull","2.5"].
				statement.setArray(statementIndex, new ClickHouseArray(ClickHouseDataType.String, rt
						.toArray()));
			}
		} else {
			statement.setString(statementIndex, obj.toString());
		}

	}


	/**
	 * Skips nulls, records the class of the first non-null element, and stops at the first element
	 * whose class differs by exact equality (subclasses count as different). [1, null, 2L] gives
	 * unify=false with classz Integer; an empty or all-null list gives unify=true with classz
	 * null.
	 */
	public TypeUnify checkTypeUnify(List list) {
		TypeUnify typeUnify = new TypeUnify();

		boolean unify = true;
		Class classz = null;
		for (Object o : list) {
			if (o == null) {
				//这里先过滤掉NULL
				continue;
			}
			if (classz == null) {
				classz = o.getClass();
				continue;
			}
			if (!classz.equals(o.getClass())) {
				unify = false;
				break;
			}
		}

		typeUnify.setUnify(unify);
		typeUnify.setClassz(classz);

		return typeUnify;
	}


}
