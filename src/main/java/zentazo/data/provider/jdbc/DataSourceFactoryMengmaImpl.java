/*
 * Builds a Druid connection pool that performs a Kerberos login through Hadoop's
 * UserGroupInformation before it initializes, recycles a connection or closes. createDataSource
 * sets fixed pool settings and returns the pool without initializing it, so the first login
 * happens when the pool is initialized. All pools share one lazily created KerberosAuthorization.
 * That object holds the keytab, krb5.conf path and principal, and repeats the login only once more
 * than five hours have passed since the last success. destroy closes the pool, which logs in once
 * more first.
 */
package zentazo.data.provider.jdbc;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFactoryMengmaImpl implements DataSourceFactory<DruidDataSource> {

    private final static Logger log = LoggerFactory.getLogger(DataSourceFactoryMengmaImpl.class);

    /**
     * 创建druid数据源(kerbose认证)
     */
    @Override
    public DruidDataSource createDataSource(JdbcProperties jdbcProperties) {
        log.info("创建猛犸数据源，参数 {}", JSON.toJSONString(jdbcProperties));
        // The instance is process-wide, so every pool from this factory shares one login state and
        // one re-login clock.
        KerberosAuthorization kerberosAuthorization = KerberosAuthorization.createKerberosAuthorization();
        DruidDataSourceWithKerberos druidDataSourceWithKerberos = new DruidDataSourceWithKerberos(kerberosAuthorization);
        druidDataSourceWithKerberos.setUrl(jdbcProperties.getUrl());
        druidDataSourceWithKerberos.setDriverClassName(jdbcProperties.getDriverClass());
        // Idle connections are checked every 300000 ms (5 minutes), and those idle longer than
        // 1200000 ms (20 minutes) can be evicted.
        druidDataSourceWithKerberos.setTestWhileIdle(true);
        druidDataSourceWithKerberos.setTimeBetweenEvictionRunsMillis(300000);
        druidDataSourceWithKerberos.setMinEvictableIdleTimeMillis(1200000);
        // This query runs on every borrow and on idle checks, so that table must exist and be
        // readable on the target, or validation fails.
        druidDataSourceWithKerberos.setValidationQuery("select order_code from jk_ods.ods_oms_so limit 1");
        druidDataSourceWithKerberos.setTestOnBorrow(true);
        druidDataSourceWithKerberos.setTestOnReturn(false);
        // After a failed connection attempt, background creation stops instead of retrying; with
        // failFast, waiting borrowers get an error rather than waiting the full 10 s.
        druidDataSourceWithKerberos.setBreakAfterAcquireFailure(true);
        // Initialization opens 50 connections at once, right after the Kerberos login in the
        // subclass's init.
        druidDataSourceWithKerberos.setInitialSize(50);
        druidDataSourceWithKerberos.setMinIdle(50);//和initialSize配置相同
        druidDataSourceWithKerberos.setMaxActive(200);
        druidDataSourceWithKerberos.setName("猛犸");
        druidDataSourceWithKerberos.setMaxWait(10000);    // 配置获取连接等待超时的时间
        druidDataSourceWithKerberos.setFailFast(true); // 快速失败
        return druidDataSourceWithKerberos;
    }

    /**
     * Casts without checking, so any DataSource that is not a DruidDataSource fails with
     * ClassCastException; for the Kerberos subclass this runs its overridden close.
     */
    @Override
    public void destroy(DataSource dataSource) {
        ((DruidDataSource)dataSource).close();
    }

    /**
     * 支持kerbose认证的DruidDataSource
     */
    private static class DruidDataSourceWithKerberos extends DruidDataSource {

        private final KerberosAuthorization kerberosAuthorization;

        public DruidDataSourceWithKerberos(KerberosAuthorization kerberosAuthorization) {
            this.kerberosAuthorization = kerberosAuthorization;
        }

        /**
         * 初始化druid
         */
        @Override
        public void init() throws SQLException {
            //授权
            try {
                // The login must come before super.init, because init opens the initial
                // connections, and those need valid Kerberos credentials; on failure the pool is
                // never initialized.
                kerberosAuthorization.auth();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.init();
        }

        /**
         * 回收 connection
         */
        @Override
        protected void recycle(DruidPooledConnection pooledConnection) throws SQLException {
            //授权
            try {
                // The finally block returns the connection to the pool even when the login fails,
                // and the login error is rethrown afterwards; if recycle itself throws, that
                // exception replaces the login error.
                kerberosAuthorization.auth();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                super.recycle(pooledConnection);
            }
        }

        /**
         * 关闭数据源
         */
        @Override
        public void close() {
            //授权
            try {
                // A failed login here is rethrown after super.close() has run.
                kerberosAuthorization.auth();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                super.close();
            }
        }
    }


    /**
     * 配置kerberbos自动授权
     */
    public static class KerberosAuthorization {
        /**
         * Fixed paths and principal: every instance created by createKerberosAuthorization uses
         * these three values.
         */
        private static final String KEY_TAB_PATH = "/mengma/group_ds.keytab";
        private static final String CONFIG_PATH = "/mengma/krb5.conf";
        private static final String PRINCIPAL = "group_ds/dev@KRB.EXAMPLE";

        private static final Logger LOGGER = LoggerFactory.getLogger(KerberosAuthorization.class);

        /**
         * Written only while holding the class lock; once it is set, it is never replaced.
         */
        private static KerberosAuthorization kerberosAuthorization;

        /**
         * Double-checked creation: the first check skips the lock once the instance exists, and
         * the second stops two threads that both saw null from building two instances.
         */
        public static KerberosAuthorization createKerberosAuthorization() {
            if (kerberosAuthorization != null) {
                log.info("已存在授权实例，直接返回 id={},config={}", kerberosAuthorization, JSON.toJSONString(kerberosAuthorization));
                return kerberosAuthorization;
            }
            synchronized (KerberosAuthorization.class) {
                if (kerberosAuthorization != null) {
                    log.info("已存在授权实例，直接返回 {},config={}", kerberosAuthorization, JSON.toJSONString(kerberosAuthorization));
                    return kerberosAuthorization;
                } else {
                    log.info("创建kerberbos授权实例...");
                    kerberosAuthorization = new KerberosAuthorization(KEY_TAB_PATH, CONFIG_PATH, PRINCIPAL);
                    return kerberosAuthorization;
                }
            }
        }

        /**
         * 5 * 60 * 60 * 1000 = 18,000,000 ms, i.e. five hours; after a login at time t, a call at
         * t+4h skips the login, and a call at t+5h+1ms logs in again.
         */
        private final Long reAuthIntervalInMils = 5 * 60 * 60 * 1000L;
        /**
         * Starting at -1 makes now minus -1 far larger than the interval, so the first auth() call
         * always logs in.
         */
        private final AtomicLong lastAuthTime = new AtomicLong(-1);
        private final String keyTabPath;
        private final String confPath;
        private final String principal;

        /*
         * 私有化构造方法
         */
        private KerberosAuthorization(String keyTabPath, String confPath, String principal) {
            this.keyTabPath = keyTabPath;
            this.confPath = confPath;
            this.principal = principal;
        }

        public void auth() throws Exception {
            // Locking on the instance serializes callers, so threads that arrive together log in
            // once; later threads see the updated lastAuthTime and skip the login.
            synchronized (this) {
                long lastAuthInterval = System.currentTimeMillis() - lastAuthTime.get();
                if (lastAuthInterval > reAuthIntervalInMils) {//超过配置时间，需要更新授权
                    LOGGER.info("距离上次授权时间{}超过{}秒，需重新授权", lastAuthTime, reAuthIntervalInMils);
                    LOGGER.info("授权配置信息，{}", JSON.toJSONString(this));
                    // These are JVM-wide system properties, so Kerberos debug output and the
                    // krb5.conf location change for the whole process.
                    System.setProperty("sun.security.krb5.debug", "true");
                    System.setProperty("java.security.krb5.conf", confPath);
                    // A new Hadoop Configuration with kerberos authentication is installed
                    // globally in UserGroupInformation before the keytab login.
                    Configuration conf = new Configuration();
                    conf.set("hadoop.security.authentication", "kerberos");
                    UserGroupInformation.setConfiguration(conf);
                    try {
                        // On failure, the error is rethrown before lastAuthTime is updated, so the
                        // next call tries the login again.
                        UserGroupInformation.loginUserFromKeytab(principal, keyTabPath);
                    } catch (Exception e) {
                        LOGGER.error("kerberbos授权失败", e);
                        throw e;
                    }
                    //修改最后授权时间
                    lastAuthTime.set(System.currentTimeMillis());
                }
            }
        }

        /**
         * These getters are what fastjson serializes when this object is logged as JSON;
         * getLastAuthTime returns the live AtomicLong, so setting it changes when the next
         * re-login happens.
         */
        public Long getReAuthIntervalInMils() {
            return reAuthIntervalInMils;
        }

        public AtomicLong getLastAuthTime() {
            return lastAuthTime;
        }

        public String getKeyTabPath() {
            return keyTabPath;
        }

        public String getConfPath() {
            return confPath;
        }

        public String getPrincipal() {
            return principal;
        }
    }
}
