/*
 * Presto adapter that reports no foreign keys: getImportedKeys returns a new empty map for every
 * table without reading metadata.
 */
package zentazo.data.provider.jdbc.adapters;

import zentazo.core.data.provider.ForeignKey;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrestoDataProviderAdapter extends JdbcDataProviderAdapter {

    @Override
    protected Map<String, List<ForeignKey>> getImportedKeys(DatabaseMetaData metadata, String database, String table) throws SQLException {
        return new HashMap<>();
    }
}
