/*
 * Creates a ClickHouseBackend for one database, connects a balanced data source from the URL and
 * properties, and runs init on it.
 */
package clickHouse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

public class ClickHouseBackendFacotry {
    private static Logger LOGGER = LoggerFactory.getLogger(ClickHouseBackendFacotry.class);

    public static ClickHouseBackend get(String url,
                                        ClickHouseProperties props,
                                        String databaseName) {
        ClickHouseBackend backend = new ClickHouseBackend(databaseName);
        try {
            BalancedClickhouseDataSource dataSource = new BalancedClickhouseDataSource(url, props);
            backend.setDataSource(dataSource);
            backend.init();
        } catch (Exception e) {
            // Any failure is logged and the backend is still returned, with its stores left unset
            // if init did not finish.
            LOGGER.error("初始化ClickHouseBackend失败，", e);
        }
        return backend;
    }
}
