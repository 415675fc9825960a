/*
 * Lists the names of every database product declared in Calcite's SqlDialect.DatabaseProduct enum,
 * as strings in the enum's declaration order.
 */
package zentazo.data.provider.base;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlDialect;

public class DatabaseTypeMapping {
    public static List<String> calciteBuildInDBTypes() {
        SqlDialect.DatabaseProduct[] values = SqlDialect.DatabaseProduct.values();
        return Arrays.stream(values).map(v->v.name()).collect(Collectors.toList());
    }
}
