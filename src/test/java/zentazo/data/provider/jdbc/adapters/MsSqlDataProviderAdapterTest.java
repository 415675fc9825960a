/*
 * Tests the MsSql adapter on an H2 database in MSSQLServer mode whose URL contains
 * databaseName=Sales. Table item, holding ids 1 to 3, is created through the adapter's own pool.
 * The tests cover reading the current database, counting the rows of a plain query, running a WITH
 * inside a subquery, and the text rewrite done by rebuildSqlWithFragment.
 */
package zentazo.data.provider.jdbc.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static zentazo.data.provider.jdbc.adapters.JdbcDataProviderAdapterTest.page;
import static zentazo.data.provider.jdbc.adapters.JdbcDataProviderAdapterTest.properties;
import static zentazo.data.provider.script.SqlStringUtils.rebuildSqlWithFragment;

import zentazo.data.provider.jdbc.JdbcDriverInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SQL Server stands in as H2 in MSSQLServer mode.
 */
class MsSqlDataProviderAdapterTest {

    private static final MsSqlDataProviderAdapter adapter = new MsSqlDataProviderAdapter();

    @BeforeAll
    static void setUp() throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps item alive between pooled connections.
        adapter.init(properties("jdbc:h2:mem:databaseName=Sales;MODE=MSSQLServer;DB_CLOSE_DELAY=-1"), new JdbcDriverInfo());
        try (Connection conn = adapter.getConn()) {
            conn.createStatement().execute("CREATE TABLE item (id INT)");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO item VALUES (?)")) {
                for (int id = 1; id <= 3; id++) {
                    insert.setInt(1, id);
                    insert.executeUpdate();
                }
            }
        }
    }

    @AfterAll
    static void tearDown() {
        adapter.close();
    }

    @Test
    void readCurrDatabaseNeedsDatabaseNameInUrl() throws SQLException {
        try (Connection conn = adapter.getConn()) {
            // The test expects the connection's catalog when the URL names a database, and null
            // from an adapter whose URL does not, even on the same connection.
            assertEquals(conn.getCatalog(), adapter.readCurrDatabase(conn, true));
            MsSqlDataProviderAdapter noName = new MsSqlDataProviderAdapter();
            noName.init(properties("jdbc:h2:mem:plain;MODE=MSSQLServer"), new JdbcDriverInfo());
            assertNull(noName.readCurrDatabase(conn, true));
        }
    }

    @Test
    void executeCountSqlCountsRows() throws SQLException {
        // The test expects this adapter to count the rows a plain SELECT returns: 3, then 0 when
        // no row matches.
        assertEquals(3, adapter.executeCountSql("SELECT id FROM item"));
        assertEquals(0, adapter.executeCountSql("SELECT id FROM item WHERE id > 3"));
    }

    @Test
    void executeScriptRunsNestedWith() throws SQLException {
        String script = "SELECT * FROM (WITH t AS (SELECT id FROM item WHERE id > 1) SELECT id FROM t) V ORDER BY id";
        // The query is expected to run even though its WITH sits inside a subquery; ids above 1
        // give 2 and 3.
        assertEquals(List.of(List.of(2), List.of(3)), adapter.executeScript(script, page(1, 10)).getRows());
    }

    @Test
    void rebuildSqlWithFragmentMovesNestedWithFirst() {
        assertEquals("WITH t AS (SELECT 1 AS a) SELECT * FROM (SELECT a FROM t) V",
                rebuildSqlWithFragment("SELECT * FROM (WITH t AS (SELECT 1 AS a) SELECT a FROM t) V"));
        // With a leading WITH, the nested definitions b and c are appended after a's, joined by a
        // comma. Brackets inside a body, as in (x), are balanced, so b ends at its own closing
        // bracket.
        assertEquals("with a AS (SELECT 1 AS x), b AS (SELECT (x) FROM a), c as (SELECT x FROM b) select * from (select x from c) V",
                rebuildSqlWithFragment("with a AS (SELECT 1 AS x) select * from (with b AS (SELECT (x) FROM a), c as (SELECT x FROM b) select x from c) V"));
        String plain = "SELECT * FROM (SELECT 1 AS a) V";
        // There is no nested WITH, so the text comes back unchanged.
        assertEquals(plain, rebuildSqlWithFragment(plain));
    }
}
