/*
 * Checks that calciteBuildInDBTypes gives one name per Calcite SqlDialect.DatabaseProduct
 * constant, in declaration order, starting with ACCESS, BIG_QUERY and CALCITE.
 */
package zentazo.data.provider.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.calcite.sql.SqlDialect;
import org.junit.jupiter.api.Test;

class DatabaseTypeMappingTest {

    @Test
    void listsCalciteProductsInDeclarationOrder() {
        List<String> types = DatabaseTypeMapping.calciteBuildInDBTypes();
        assertEquals(List.of("ACCESS", "BIG_QUERY", "CALCITE"), types.subList(0, 3));
        assertEquals(SqlDialect.DatabaseProduct.values().length, types.size());
    }
}
