/*
 * Exercises the H2 adapter end to end against one in-memory database named shop. setUp creates
 * customer with five rows and orders referring to it, then initialises the shared adapter that
 * most tests use. DB_CLOSE_DELAY=-1 keeps the database alive after setUp's own connection closes,
 * so the pooled connections see the same tables. The static helpers properties and page are also
 * imported by the other adapter tests.
 */
package zentazo.data.provider.jdbc.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zentazo.core.base.PageInfo;
import zentazo.core.data.provider.Dataframe;
import zentazo.core.data.provider.ForeignKey;
import zentazo.data.provider.jdbc.JdbcDriverInfo;
import zentazo.data.provider.jdbc.JdbcProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The generic path on in-memory H2, which stands in for the database servers.
 */
class JdbcDataProviderAdapterTest {

    private static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
    private static final H2DataProviderAdapter adapter = new H2DataProviderAdapter();

    static JdbcProperties properties(String url) {
        JdbcProperties properties = new JdbcProperties();
        properties.setDriverClass("org.h2.Driver");
        properties.setUrl(url);
        return properties;
    }

    static PageInfo page(int pageNo, int pageSize) {
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageNo(pageNo);
        pageInfo.setPageSize(pageSize);
        return pageInfo;
    }

    @BeforeAll
    static void setUp() throws SQLException {
        try (Connection conn = DriverManager.getConnection(URL)) {
            conn.createStatement().execute("CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(20))");
            conn.createStatement().execute("CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT REFERENCES customer(id))");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO customer VALUES (?, ?)")) {
                for (int id = 1; id <= 5; id++) {
                    insert.setInt(1, id);
                    insert.setString(2, "c" + id);
                    insert.executeUpdate();
                }
            }
        }
        // init comes after the tables exist, and the pool opens no connection until the first
        // read.
        adapter.init(properties(URL), new JdbcDriverInfo());
    }

    @AfterAll
    static void tearDown() {
        adapter.close();
    }

    @Test
    void testOpensOneConnection() {
        assertTrue(adapter.test(properties(URL)));
        // DriverManager finds no driver for the jdbc:none URL and throws, which test turns into
        // false.
        assertFalse(adapter.test(properties("jdbc:none:shop")));
    }

    @Test
    void readsCatalogsAsDatabases() throws SQLException {
        // H2 supports catalogs in table definitions, so the catalog list is read, and it holds the
        // upper-cased name from the URL.
        assertEquals(Set.of("SHOP"), adapter.readAllDatabases());
    }

    @Test
    void executeScriptReturnsThePageAskedFor() throws SQLException {
        String script = "SELECT id, name FROM customer ORDER BY id";
        // Page 2 of size 2 skips ids 1 and 2 and keeps 3 and 4. Page 3 holds only id 5 because the
        // result ends there.
        Dataframe second = adapter.executeScript(script, page(2, 2));
        assertEquals(List.of("ID", "NAME"), second.getColumns());
        assertEquals(List.of(List.of(3, "c3"), List.of(4, "c4")), second.getRows());
        assertEquals(List.of(List.of(5, "c5")), adapter.executeScript(script, page(3, 2)).getRows());
    }

    @Test
    void executeCountSqlReadsTheCount() throws SQLException {
        // Only the first column of the first row is read, so COUNT(*) gives 5.
        assertEquals(5, adapter.executeCountSql("SELECT COUNT(*) FROM customer WHERE id > 0"));
    }

    @Test
    void readForeignKeysOfCurrentOrNamedDatabase() throws SQLException {
        // Table and column names are upper-case because H2 stores unquoted names that way. A null
        // database resolves to the current catalog, SHOP, which is why the named call finds the
        // same keys.
        Map<String, List<ForeignKey>> keys = adapter.readForeignKeys(null, "ORDERS");
        ForeignKey key = keys.get("CUSTOMER_ID").get(0);
        assertEquals(List.of("SHOP", "CUSTOMER", "ID"), List.of(key.getDatabase(), key.getTable(), key.getColumn()));
        assertEquals(keys.keySet(), adapter.readForeignKeys("SHOP", "ORDERS").keySet());
        // customer refers to no other table, so its map is empty.
        assertTrue(adapter.readForeignKeys(null, "CUSTOMER").isEmpty());
    }

    @Test
    void prestoReadsNoForeignKeys() throws SQLException {
        PrestoDataProviderAdapter presto = new PrestoDataProviderAdapter();
        presto.init(properties(URL), new JdbcDriverInfo());
        // The test expects the Presto adapter to return no foreign keys, even though orders has
        // one in this database.
        assertTrue(presto.readForeignKeys(null, "ORDERS").isEmpty());
        presto.close();
    }

    @Test
    void closeClosesThePool() throws SQLException {
        H2DataProviderAdapter closing = new H2DataProviderAdapter();
        closing.init(properties(URL), new JdbcDriverInfo());
        // Borrowing a connection first makes the pool start up before close runs.
        closing.readAllDatabases();
        closing.close();
        assertTrue(closing.dataSource.isClosed());
    }
}
