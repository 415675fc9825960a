/*
 * Runs the Mengma adapter against a MiniKdc Kerberos server and an in-memory H2 database that
 * holds schema jk_ods with two order codes. setUp writes the KDC's krb5.conf into the fixed
 * directory /mengma, and the first test creates the group_ds/dev keytab there, so the adapter's
 * login finds both at those paths. The tests share one adapter and one authorization, so @Order
 * fixes their sequence, and each test relies on the state the one before it leaves.
 */
package zentazo.data.provider.jdbc.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zentazo.data.provider.jdbc.adapters.JdbcDataProviderAdapterTest.page;
import static zentazo.data.provider.jdbc.adapters.JdbcDataProviderAdapterTest.properties;

import zentazo.data.provider.jdbc.DataSourceFactoryMengmaImpl.KerberosAuthorization;
import zentazo.data.provider.jdbc.JdbcDriverInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * MiniKdc stands in for the KDC and in-memory H2 for the Hive service. The authorization is one
 * instance per process, so the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MengmaDataProviderAdapterTest {

    private static final String URL = "jdbc:h2:mem:mengma;DB_CLOSE_DELAY=-1";
    /**
     * A fixed absolute path, so the run needs write access at the filesystem root; tearDown
     * removes it again.
     */
    private static final Path DIR = Path.of("/mengma");
    private static final MengmaDataProviderAdapter adapter = new MengmaDataProviderAdapter();
    private static MiniKdc kdc;

    @BeforeAll
    static void setUp(@TempDir File workDir) throws Exception {
        Properties conf = MiniKdc.createConf();
        // MiniKdc builds the realm from these two values as KRB.EXAMPLE, and that realm is written
        // into the generated krb5.conf.
        conf.setProperty(MiniKdc.ORG_NAME, "KRB");
        conf.setProperty(MiniKdc.ORG_DOMAIN, "EXAMPLE");
        kdc = new MiniKdc(conf, workDir);
        kdc.start();
        Files.createDirectories(DIR);
        Files.copy(kdc.getKrb5conf().toPath(), DIR.resolve("krb5.conf"));
        try (Connection conn = DriverManager.getConnection(URL)) {
            conn.createStatement().execute("CREATE SCHEMA jk_ods");
            conn.createStatement().execute("CREATE TABLE jk_ods.ods_oms_so (order_code VARCHAR(20))");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO jk_ods.ods_oms_so VALUES (?)")) {
                for (String code : List.of("SO1", "SO2")) {
                    insert.setString(1, code);
                    insert.executeUpdate();
                }
            }
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        Files.deleteIfExists(DIR.resolve("group_ds.keytab"));
        Files.deleteIfExists(DIR.resolve("krb5.conf"));
        // The directory can only be deleted once both files inside it are gone, hence this order.
        Files.deleteIfExists(DIR);
        kdc.stop();
    }

    @Test
    @Order(1)
    void testIsTheKerberosLogin() throws Exception {
        // Before the keytab exists the login fails and test returns false. Once createPrincipal
        // writes the keytab, the same call succeeds.
        assertFalse(adapter.test(properties(URL)));
        kdc.createPrincipal(DIR.resolve("group_ds.keytab").toFile(), "group_ds/dev");
        assertTrue(adapter.test(properties(URL)));
    }

    @Test
    @Order(2)
    void initOnceAndExecuteThroughKerberosPool() throws Exception {
        adapter.init(properties(URL), new JdbcDriverInfo());
        // The test expects this second init to be ignored, so jdbcProperties keeps the first URL
        // and the pool still reaches H2.
        adapter.init(properties("jdbc:none:other"), new JdbcDriverInfo());
        assertEquals(URL, adapter.jdbcProperties.getUrl());
        String script = "select order_code from jk_ods.ods_oms_so order by order_code";
        assertEquals(List.of(List.of("SO1"), List.of("SO2")), adapter.executeScript(script, page(1, 10)).getRows());
    }

    @Test
    @Order(3)
    void connectionReturnsToPoolWhenReLoginFails() throws Exception {
        Connection conn = adapter.getConn();
        Path keytab = DIR.resolve("group_ds.keytab");
        Files.move(keytab, DIR.resolve("aside"));
        // The test expects that a last auth time of -1 makes close attempt a new login. With the
        // keytab moved away that login fails and close throws, yet the connection must still go
        // back to the pool, leaving zero active.
        KerberosAuthorization.createKerberosAuthorization().getLastAuthTime().set(-1);
        assertThrows(RuntimeException.class, conn::close);
        Files.move(DIR.resolve("aside"), keytab);
        assertEquals(0, adapter.dataSource.getActiveCount());
    }

    @Test
    @Order(4)
    void readAllDatabasesIsEmptyAndCloseDestroysPool() throws Exception {
        // The test expects no databases from this adapter, and it then closes the pool, so this
        // test has to run last.
        assertTrue(adapter.readAllDatabases().isEmpty());
        adapter.close();
        assertTrue(adapter.dataSource.isClosed());
    }
}
