/*
 * Carries the driver class name, URL, user and password of one source as plain mutable fields with
 * no checks. The adapter copies them into its pool on init and hands them straight to
 * DriverManager in test.
 */
package zentazo.data.provider.jdbc;

/**
 * Connection settings of a JDBC source.
 */
public class JdbcProperties {

    private String driverClass;
    private String url;
    private String user;
    private String password;

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
