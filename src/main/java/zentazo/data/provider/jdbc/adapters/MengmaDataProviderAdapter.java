/*
 * Backs the JDBC adapter with the Kerberos-authenticated Druid pool from
 * DataSourceFactoryMengmaImpl. init builds the pool once per adapter, test only checks the shared
 * Kerberos login, close hands the pool back to the factory, and database listing returns nothing.
 */
package zentazo.data.provider.jdbc.adapters;

import com.alibaba.druid.pool.DruidDataSource;

import zentazo.data.provider.jdbc.DataSourceFactory;
import zentazo.data.provider.jdbc.DataSourceFactoryMengmaImpl;
import zentazo.data.provider.jdbc.JdbcDriverInfo;
import zentazo.data.provider.jdbc.JdbcProperties;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MengmaDataProviderAdapter extends JdbcDataProviderAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MengmaDataProviderAdapter.class);

    private final DataSourceFactory<DruidDataSource> dataSourceDataSourceFactory = new DataSourceFactoryMengmaImpl();

    @Override
    public void init(JdbcProperties jdbcProperties, JdbcDriverInfo driverInfo) {
        // Checks the inherited flag without the lock for a fast return, then again under a lock on
        // the class object, which serializes init across all instances.
        if (init) { //防止防重复初始化
            return;
        }
        synchronized (MengmaDataProviderAdapter.class) {
            if (init) {
                return;
            }
            this.jdbcProperties = jdbcProperties;
            this.driverInfo = driverInfo;
            try {
                // If creation throws, init stays false, so a later init call tries again.
                this.dataSource = dataSourceDataSourceFactory.createDataSource(jdbcProperties);
            } catch (Exception e) {
                LOGGER.error("初始化猛犸数据源失败", e);
                throw new RuntimeException(e);
            }
            init = true;
        }
    }

    /**
     * 测试连接时重新授权
     * @param properties 配置
     */
    @Override
    public boolean test(JdbcProperties properties) {
        // Ignores the given properties and opens no connection; returns true when the login
        // succeeds or is not yet due within the five-hour window.
        boolean flag = true;
        // kerberbos授权
        DataSourceFactoryMengmaImpl.KerberosAuthorization kerberosAuthorization = DataSourceFactoryMengmaImpl.KerberosAuthorization.createKerberosAuthorization();
        try {
            kerberosAuthorization.auth();
        } catch (Exception e) {
            flag = false;
            LOGGER.error("测试猛犸数据源失败", e);
        }
        return flag;
    }

    @Override
    public void close() {
        // Goes through the factory's destroy, which logs in to Kerberos before closing the pool.
        dataSourceDataSourceFactory.destroy(dataSource);
    }

    @Override
    public Set<String> readAllDatabases() throws SQLException {
        // Always returns an empty set; no database names are read from the connection.
        return new LinkedHashSet<>(0);
    }
}
