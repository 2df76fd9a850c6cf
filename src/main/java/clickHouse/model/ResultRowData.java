/*
 * Holds one result row as a map from column name to value.
 */
package clickHouse.model;

import java.util.HashMap;

public class ResultRowData extends HashMap<String,Object> {

    public ResultRowData() {
        super();
    }



}
