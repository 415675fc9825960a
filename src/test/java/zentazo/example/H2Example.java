/*
 * Walks through the adapter's public calls on an in-memory H2 database. It creates author with
 * three rows and book referring to it, checks the settings with test, then initialises the
 * adapter. Finally it prints the databases, a first page of two authors, the count and each
 * foreign key of BOOK.
 */
package zentazo.example;

import zentazo.core.base.PageInfo;
import zentazo.data.provider.jdbc.JdbcDriverInfo;
import zentazo.data.provider.jdbc.JdbcProperties;
import zentazo.data.provider.jdbc.adapters.H2DataProviderAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * The README's example: the generic adapter on an in-memory H2 database.
 */
public class H2Example {

    public static void main(String[] args) throws Exception {
        String url = "jdbc:h2:mem:example";
        // Without DB_CLOSE_DELAY, H2 drops an in-memory database when its last connection closes,
        // so keepOpen stays open until the adapter is closed.
        try (Connection keepOpen = DriverManager.getConnection(url)) {
            keepOpen.createStatement().execute("CREATE TABLE author (id INT PRIMARY KEY, name VARCHAR(20))");
            keepOpen.createStatement().execute("CREATE TABLE book (id INT PRIMARY KEY, author_id INT REFERENCES author(id))");
            try (PreparedStatement insert = keepOpen.prepareStatement("INSERT INTO author VALUES (?, ?)")) {
                for (int id = 1; id <= 3; id++) {
                    insert.setInt(1, id);
                    insert.setString(2, "author " + id);
                    insert.executeUpdate();
                }
            }

            JdbcProperties properties = new JdbcProperties();
            properties.setDriverClass("org.h2.Driver");
            properties.setUrl(url);
            H2DataProviderAdapter adapter = new H2DataProviderAdapter();
            // test runs before init because it needs only the driver and URL, not the pool.
            System.out.println("test: " + adapter.test(properties));
            adapter.init(properties, new JdbcDriverInfo());

            PageInfo page = new PageInfo();
            page.setPageNo(1);
            page.setPageSize(2);
            System.out.println("databases: " + adapter.readAllDatabases());
            System.out.println("page 1: " + adapter.executeScript("SELECT * FROM author ORDER BY id", page).getRows());
            System.out.println("count: " + adapter.executeCountSql("SELECT COUNT(*) FROM author"));
            // null reads from the current catalog, and the upper-case name matches how H2 stores
            // the table book.
            adapter.readForeignKeys(null, "BOOK").forEach((column, keys) -> keys.forEach(key ->
                    System.out.println("foreign key: BOOK." + column + " -> " + key.getTable() + "." + key.getColumn())));
            adapter.close();
        }
    }
}
