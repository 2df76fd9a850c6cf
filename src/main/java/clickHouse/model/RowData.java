/*
 * Plain holder: the list is stored and returned as given, with no copy and no check.
 */
package clickHouse.model;

import java.util.List;

/**
 * 待插入的一行数据，列值顺序与插入语句的列顺序一致
 */
public class RowData {

    private List<Object> columnValues;

    public List<Object> getColumnValues() {
        return columnValues;
    }

    public void setColumnValues(List<Object> columnValues) {
        this.columnValues = columnValues;
    }

}
