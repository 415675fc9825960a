package zentazo.data.provider.jdbc;

/**
 * The driver a JDBC source was set up with; the adapters only keep it.
 */
public class JdbcDriverInfo {

}
