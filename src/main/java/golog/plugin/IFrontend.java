/*
 * Contract for running a SQL string against a named database and getting rows back as column maps.
 */
package golog.plugin;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IFrontend {

    List<Map<String, Object>> query(String database, String querySql) throws SQLException;

    class Helper {

        /**
         * frontend is package-private, so only code in golog.plugin can assign it. current()
         * returns null until that happens.
         */
        static volatile IFrontend frontend;

        public static IFrontend current() {
            return frontend;
        }

    }

}
