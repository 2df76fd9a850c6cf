/*
 * Runs a SQL query against one of several configured JDBC data sources and returns each row as a
 * map from column name to value. The query method first finds which data source serves the
 * requested database by comparing each source's connection catalog. It caches that choice per
 * database name, then runs the SQL on a fresh connection. The source list is volatile and replaced
 * as a whole by the setters, while the cache map lives across calls and neither setter clears it.
 */
package golog.plugin;

import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Eager instantiation makes the constructor run at startup, so the Helper registration is in place
 * before first use.
 */
@Lazy(false)
@Component
public class MysqlFrontend implements IFrontend{

    private volatile List<? extends DataSource> dataSources;
    
    private final Map<String, DataSource> databaseSources = new ConcurrentHashMap<>();
    
    public MysqlFrontend() {
        Helper.frontend = this;
    }
    
    public List<? extends DataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<? extends DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    public void setDataSource(DataSource dataSource) {
        dataSources = dataSource != null ? ImmutableList.of(dataSource) : null;
    }

    @Override
    public List<Map<String, Object>> query(String database, String querySql) throws SQLException {
        // Reads the volatile field once so a concurrent setter cannot swap the list between the
        // emptiness check and the lookup.
        List<? extends DataSource> dataSources = this.dataSources;
        if (CollectionUtils.isEmpty(dataSources)) {
            return Collections.emptyList();
        }
        // pick the data source whose catalog matches the database, falling back to the first one
        // (a fallback is not remembered when a data source failed to connect)
        boolean[] failed = {false};
        // Concatenation turns a null database into the key "null". Each candidate opens and closes
        // a connection just to read its catalog, and caching spares those connections on later
        // calls for the same name.
        DataSource dataSource = databaseSources.computeIfAbsent("" + database, catalog -> {
            for (DataSource ds: dataSources) {
                try (Connection candidate = ds.getConnection()) {
                    if (Objects.equals(candidate.getCatalog(), catalog)) {
                        return ds;
                    }
                } catch (Exception e) {
                    failed[0] = true;
                }
            }
            return failed[0] ? null : dataSources.get(0);
        });
        // A null here means at least one candidate failed, so the first source is used for this
        // call only and the lookup is retried next time.
        if (dataSource == null) {
            dataSource = dataSources.get(0);
        }
        
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(querySql);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> entity = new HashMap<>();
                // JDBC columns are 1-based, and rows go into a HashMap, so two columns with the
                // same name keep only the later value.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String columnName = meta.getColumnName(i);
                    Object value = rs.getObject(i);
                    entity.put(columnName, value);
                }
                result.add(entity);
            }
            return result;
        }
    }

}
