/*
 * JDBC adapter for H2 that inherits all behaviour from JdbcDataProviderAdapter unchanged.
 */
package zentazo.data.provider.jdbc.adapters;

public class H2DataProviderAdapter extends JdbcDataProviderAdapter {

}
