/*
 * Contract for building a pooled DataSource from JDBC properties and releasing it again when it is
 * no longer needed.
 */
package zentazo.data.provider.jdbc;

import javax.sql.DataSource;

public interface DataSourceFactory<T extends DataSource> {

    T createDataSource(JdbcProperties jdbcProperties) throws Exception;

    void destroy(DataSource dataSource);

}
