package zentazo.core.data.provider;

import java.util.List;

/**
 * The column labels of a result and its rows, each a list of values in column order.
 */
public class Dataframe {

    private List<String> columns;
    private List<List<Object>> rows;

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public void setRows(List<List<Object>> rows) {
        this.rows = rows;
    }
}
