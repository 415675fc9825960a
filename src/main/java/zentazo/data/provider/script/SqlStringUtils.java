package zentazo.data.provider.script;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server refuses a WITH clause inside a subquery; its definitions are moved to the front.
 */
public class SqlStringUtils {

    private static final Pattern LEADING_WITH = Pattern.compile("^\\s*WITH\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern NESTED_WITH = Pattern.compile("\\(\\s*(WITH)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFINITION_BODY = Pattern.compile("\\bAS\\s*\\(", Pattern.CASE_INSENSITIVE);

    /**
     * Moves each WITH fragment of a subquery to the front of the statement, after the
     * definitions of a leading WITH when there is one; SQL with no nested WITH is unchanged.
     */
    public static String rebuildSqlWithFragment(String sql) {
        Matcher nested = NESTED_WITH.matcher(sql);
        while (nested.find()) {
            int end = endOfDefinitions(sql, nested.end());
            String definitions = sql.substring(nested.end(), end).trim();
            sql = sql.substring(0, nested.start(1)) + sql.substring(end).stripLeading();
            Matcher leading = LEADING_WITH.matcher(sql);
            if (leading.find()) {
                int listEnd = endOfDefinitions(sql, leading.end());
                sql = sql.substring(0, listEnd) + ", " + definitions + sql.substring(listEnd);
            } else {
                sql = "WITH " + definitions + " " + sql;
            }
            nested = NESTED_WITH.matcher(sql);
        }
        return sql;
    }

    /**
     * The index after the last of the comma-separated "name AS (...)" definitions from start.
     */
    private static int endOfDefinitions(String sql, int start) {
        int end = start;
        Matcher body = DEFINITION_BODY.matcher(sql);
        while (body.find(end)) {
            int depth = 0;
            end = body.end() - 1;
            do {
                char c = sql.charAt(end++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            } while (depth > 0 && end < sql.length());
            int next = end;
            while (next < sql.length() && Character.isWhitespace(sql.charAt(next))) {
                next++;
            }
            if (next == sql.length() || sql.charAt(next) != ',') {
                break;
            }
            end = next + 1;
        }
        return end;
    }
}
