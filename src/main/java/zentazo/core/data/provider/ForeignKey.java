/*
 * Holds the referenced side of one imported key: the catalog or schema named as database, plus the
 * table and the column. JdbcDataProviderAdapter fills all three from one metadata row and groups
 * them by the referring column.
 */
package zentazo.core.data.provider;

/**
 * The database, table and column that a foreign key column refers to.
 */
public class ForeignKey {

    private String database;
    private String table;
    private String column;

    public ForeignKey(String database, String table, String column) {
        this.database = database;
        this.table = table;
        this.column = column;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
