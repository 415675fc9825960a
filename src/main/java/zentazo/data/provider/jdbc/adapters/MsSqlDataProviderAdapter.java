/*
 * SQL Server adapter with three changes. It reports no current database unless the JDBC URL names
 * one, it counts rows by scrolling to the end of the result set, and it rewrites scripts through
 * SqlStringUtils before running them.
 */
package zentazo.data.provider.jdbc.adapters;

import zentazo.core.base.PageInfo;
import zentazo.core.data.provider.Dataframe;
import zentazo.data.provider.script.SqlStringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

public class MsSqlDataProviderAdapter extends JdbcDataProviderAdapter {

    @Override
    protected String readCurrDatabase(Connection conn, boolean isCatalog) throws SQLException {
        // The URL is lowercased, so the key matches in any case; for example,
        // ";databaseName=Sales;user=x" yields "sales". A URL without the key yields an empty
        // string, and the method then returns null.
        String db = jdbcProperties.getUrl().toLowerCase();
        // 解析database
        String databaseName = StringUtils.substringAfterLast(db, "databasename=");
        databaseName = StringUtils.substringBefore(databaseName, ";");
        if (StringUtils.isBlank(databaseName)) {
            return null;
        }
        return super.readCurrDatabase(conn, isCatalog);
    }

    @Override
    public int executeCountSql(String countSql) throws SQLException {
        // 使用可滚动结果集，定位到最后一行得到行数
        try (Connection conn = getConn()) {
            try (Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                try (ResultSet rs = stmt.executeQuery(countSql)) {
                    // last() moves to the final row, and getRow() returns its 1-based number,
                    // which equals the number of rows in countSql's result; an empty result gives
                    // 0.
                    rs.last();
                    return rs.getRow();
                }
            }
        }
    }

    @Override
    protected Dataframe execute(String script, PageInfo pageInfo) throws SQLException {
        script = SqlStringUtils.rebuildSqlWithFragment(script);
        return super.execute(script, pageInfo);
    }
}
