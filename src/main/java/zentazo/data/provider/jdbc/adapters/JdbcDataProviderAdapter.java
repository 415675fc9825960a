/*
 * Runs metadata reads and SQL against one JDBC source through a Druid connection pool built in
 * init. Every call except test borrows connections from that pool, so init must come first. Each
 * public read takes its own connection in try-with-resources, so the connection, statement and
 * result set are released even when the query throws. Whether a catalog or a schema counts as a
 * database is decided on each call from supportsCatalogsInTableDefinitions. test instead opens one
 * unpooled connection from the properties it is given and reports the outcome as a boolean.
 */
package zentazo.data.provider.jdbc.adapters;

import com.alibaba.druid.pool.DruidDataSource;

import zentazo.core.base.PageInfo;
import zentazo.core.data.provider.Dataframe;
import zentazo.core.data.provider.ForeignKey;
import zentazo.data.provider.jdbc.JdbcDriverInfo;
import zentazo.data.provider.jdbc.JdbcProperties;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic JDBC adapter over a Druid pool; databases are the catalogs where the driver supports
 * catalogs in table definitions, else the schemas.
 */
public class JdbcDataProviderAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcDataProviderAdapter.class);

    protected volatile boolean init;
    protected JdbcProperties jdbcProperties;
    protected JdbcDriverInfo driverInfo;
    /**
     * Null until init runs, so getConn, close and every read that borrows a connection fail before
     * init.
     */
    protected DruidDataSource dataSource;

    /**
     * Only configures the pool and opens no connection, so a wrong URL or password shows up at the
     * first getConn, not here.
     */
    public void init(JdbcProperties jdbcProperties, JdbcDriverInfo driverInfo) {
        this.jdbcProperties = jdbcProperties;
        this.driverInfo = driverInfo;
        DruidDataSource druidDataSource = new DruidDataSource();
        druidDataSource.setUrl(jdbcProperties.getUrl());
        druidDataSource.setDriverClassName(jdbcProperties.getDriverClass());
        druidDataSource.setUsername(jdbcProperties.getUser());
        druidDataSource.setPassword(jdbcProperties.getPassword());
        this.dataSource = druidDataSource;
        init = true;
    }

    public boolean test(JdbcProperties properties) {
        try {
            // Loads the driver class so DriverManager can find it. Any failure here or in
            // getConnection, such as a missing class or an unknown URL, is logged and turned into
            // false.
            Class.forName(properties.getDriverClass());
            // The connection is opened only to prove the settings work, and try-with-resources
            // closes it at once.
            try (Connection conn = DriverManager.getConnection(properties.getUrl(), properties.getUser(), properties.getPassword())) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("测试数据源失败", e);
            return false;
        }
    }

    public void close() {
        dataSource.close();
    }

    public Set<String> readAllDatabases() throws SQLException {
        Set<String> databases = new LinkedHashSet<>();
        try (Connection conn = getConn()) {
            DatabaseMetaData metadata = conn.getMetaData();
            // Catalogs are read when the driver supports them in table definitions, otherwise
            // schemas. Column 1 holds the name in both result sets, and the LinkedHashSet keeps
            // the driver's order and drops repeats.
            try (ResultSet rs = metadata.supportsCatalogsInTableDefinitions() ? metadata.getCatalogs() : metadata.getSchemas()) {
                while (rs.next()) {
                    databases.add(rs.getString(1));
                }
            }
        }
        return databases;
    }

    /**
     * isCatalog must be chosen the same way as in the metadata calls, so the returned name fits
     * the catalog or the schema argument.
     */
    protected String readCurrDatabase(Connection conn, boolean isCatalog) throws SQLException {
        return isCatalog ? conn.getCatalog() : conn.getSchema();
    }

    public int executeCountSql(String countSql) throws SQLException {
        try (Connection conn = getConn()) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(countSql)) {
                    // Reads column 1 of the first row only, so countSql must put the count first.
                    // A query with no rows gives 0, and getInt also gives 0 for SQL NULL.
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }
    }

    public Dataframe executeScript(String script, PageInfo pageInfo) throws SQLException {
        // The script is passed through as written, with no rewriting.
        return execute(script, pageInfo);
    }

    protected Connection getConn() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Runs the script and keeps the rows after (pageNo-1)*pageSize, at most pageSize of them.
     */
    protected Dataframe execute(String script, PageInfo pageInfo) throws SQLException {
        Dataframe dataframe = new Dataframe();
        try (Connection conn = getConn()) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(script)) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        // Labels rather than names are used, so an alias given with AS becomes the
                        // column title.
                        columns.add(metaData.getColumnLabel(i));
                    }
                    List<List<Object>> rows = new ArrayList<>();
                    // Rows before the page are fetched and discarded one by one, because no LIMIT
                    // is added. For example, pageNo 2 with pageSize 2 skips 2 rows and keeps rows
                    // 3 and 4. A pageNo of 1 or less gives a skip of zero or below, so the page
                    // starts at the first row.
                    int skip = (pageInfo.getPageNo() - 1) * pageInfo.getPageSize();
                    // The size check comes before rs.next, so once the page is full no extra row
                    // is consumed. A pageSize of 0 or less returns no rows.
                    while (rows.size() < pageInfo.getPageSize() && rs.next()) {
                        if (skip > 0) {
                            skip--;
                            continue;
                        }
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            // getObject returns each value as the driver's Java object, in the
                            // same order as columns.
                            row.add(rs.getObject(i));
                        }
                        rows.add(row);
                    }
                    dataframe.setColumns(columns);
                    dataframe.setRows(rows);
                }
            }
        }
        return dataframe;
    }

    /**
     * A null database means the connection's current one.
     */
    public Map<String, List<ForeignKey>> readForeignKeys(String database, String table) throws SQLException {
        try (Connection conn = getConn()) {
            DatabaseMetaData metadata = conn.getMetaData();
            if (database == null) {
                // The default uses the same catalog-or-schema choice that getImportedKeys applies
                // next, so the name goes to the matching argument.
                database = readCurrDatabase(conn, metadata.supportsCatalogsInTableDefinitions());
            }
            return getImportedKeys(metadata, database, table);
        }
    }

    /**
     * For each column of the table that refers to another table, the keys it refers to.
     */
    protected Map<String, List<ForeignKey>> getImportedKeys(DatabaseMetaData metadata, String database, String table) throws SQLException {
        Map<String, List<ForeignKey>> foreignKeys = new HashMap<>();
        boolean isCatalog = metadata.supportsCatalogsInTableDefinitions();
        // The database goes into the catalog or the schema argument, depending on that capability.
        // The table name is passed as given, so it must match the case the driver stores.
        try (ResultSet rs = isCatalog ? metadata.getImportedKeys(database, null, table) : metadata.getImportedKeys(null, database, table)) {
            while (rs.next()) {
                String refDatabase = rs.getString(isCatalog ? "PKTABLE_CAT" : "PKTABLE_SCHEM");
                // Entries are keyed by the referring column, so a column that refers to several
                // keys collects several entries. A table with no foreign keys gives an empty map.
                foreignKeys.computeIfAbsent(rs.getString("FKCOLUMN_NAME"), k -> new ArrayList<>())
                        .add(new ForeignKey(refDatabase, rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        return foreignKeys;
    }
}
