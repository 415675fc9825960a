/*
 * JDBC adapter for Dm that inherits all behaviour from JdbcDataProviderAdapter unchanged.
 */
package zentazo.data.provider.jdbc.adapters;

public class DmDataProviderAdapter extends JdbcDataProviderAdapter {

}
