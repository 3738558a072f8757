package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the database of an Oracle Fusion pod: an in-memory H2 database in Oracle mode, seeded from
 * {@code fusion.sql}. BI Publisher runs report queries on it and Fusion REST reads and writes its tables.
 * Public only so that the database can call {@link #sysContext}.
 */
public final class FusionDb {

    private static final String URL = "jdbc:h2:mem:fusion;MODE=Oracle;DB_CLOSE_DELAY=-1";
    private static final String USER = "FUSION_RUNTIME";
    /** A division, or what a statement quotes or comments out (left as it is). */
    private static final Pattern DIVISION = Pattern.compile("'[^']*'|\"[^\"]*\"|/\\*.*?\\*/|--[^\n]*|/", Pattern.DOTALL);
    private static final DateTimeFormatter BIP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private FusionDb() {
    }

    /** Drops everything and loads the seed again. */
    static synchronized void seed() throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, USER, ""); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("RUNSCRIPT FROM 'classpath:standin/fusion.sql'");
        }
    }

    /** A session as a Fusion user has it: unqualified names resolve to FUSION's tables, then to the dictionary. */
    static Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(URL, USER, "");
        try (Statement s = c.createStatement()) {
            s.execute("SET SCHEMA FUSION");
            s.execute("SET SCHEMA_SEARCH_PATH FUSION, SYS");
            s.execute("SET NON_KEYWORDS KEY");   // not reserved in Oracle: "'' KEY" names a column
        }
        return c;
    }

    /**
     * Runs one query as the report's data model does and answers its data as BI Publisher writes it: a ROWSET of
     * ROW elements, tags in upper case, null columns left out. A failing statement gives the data model's error row.
     */
    static byte[] rowset(String sql) {
        StringBuilder xml = new StringBuilder("<ROWSET>\n");
        try (Connection c = open(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(exactDivision(sql))) {
            ResultSetMetaData m = r.getMetaData();
            String[] tags = new String[m.getColumnCount() + 1];
            for (int i = 1; i < tags.length; i++) {
                tags[i] = tag(m.getColumnLabel(i));
            }
            while (r.next()) {
                xml.append("<ROW>\n");
                for (int i = 1; i < tags.length; i++) {
                    String value = text(r, i, m.getColumnType(i));
                    if (value != null) {
                        xml.append('<').append(tags[i]).append('>').append(escape(value))
                                .append("</").append(tags[i]).append(">\n");
                    }
                }
                xml.append("</ROW>\n");
            }
        } catch (SQLException e) {
            String[] ora = oracleError(e);
            xml.setLength(0);
            xml.append("<ROWSET>\n<ROW>\n<ERROR_CODE>").append(ora[0]).append("</ERROR_CODE>\n<ERROR_MESSAGE>")
                    .append(escape(ora[1])).append("</ERROR_MESSAGE>\n</ROW>\n");
        }
        return xml.append("</ROWSET>\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Oracle divides numbers exactly where H2 divides integers as integers: each division is made decimal. */
    static String exactDivision(String sql) {
        return DIVISION.matcher(sql).replaceAll(m -> m.group().equals("/") ? "* 1.0 /" : Matcher.quoteReplacement(m.group()));
    }

    /** A column's value as BI Publisher writes it, or null. */
    static String text(ResultSet r, int i, int type) throws SQLException {
        switch (type) {
            case Types.DATE:
            case Types.TIMESTAMP:
                LocalDateTime local = r.getObject(i, LocalDateTime.class);
                return local == null ? null : local.atOffset(ZoneOffset.UTC).format(BIP_DATE);
            case Types.TIMESTAMP_WITH_TIMEZONE:
                OffsetDateTime zoned = r.getObject(i, OffsetDateTime.class);
                return zoned == null ? null : zoned.format(BIP_DATE);
            case Types.NUMERIC:
            case Types.DECIMAL:
                BigDecimal number = r.getBigDecimal(i);
                return number == null ? null : number.stripTrailingZeros().toPlainString();
            default:
                return r.getString(i);
        }
    }

    /** SQLCODE and SQLERRM as Oracle would give them for the statement H2 refused. */
    static String[] oracleError(SQLException e) {
        String h2 = message(e);
        Matcher quoted = Pattern.compile("\"([^\"]*)\"").matcher(h2);
        String name = quoted.find() ? quoted.group(1) : "";
        switch (e.getErrorCode()) {
            case 42102: // table not found
            case 42103:
            case 42104:
                return new String[]{"-942", "ORA-00942: table or view does not exist"};
            case 42122: // column not found
                return new String[]{"-904", "ORA-00904: \"" + name + "\": invalid identifier"};
            case 42000: // syntax error
            case 42001:
                return new String[]{"-900", "ORA-00900: invalid SQL statement"};
            case 90002: // not a query: the data model opens a cursor, which only a query can be
                return new String[]{"-900", "ORA-00900: invalid SQL statement"};
            case 90059: // ambiguous column
                return new String[]{"-918", "ORA-00918: column ambiguously defined"};
            case 22012:
                return new String[]{"-1476", "ORA-01476: divisor is equal to zero"};
            case 22018: // data conversion
                return new String[]{"-1722", "ORA-01722: invalid number"};
            case 90022: // function not found
                return new String[]{"-904", "ORA-00904: \"" + name + "\": invalid identifier"};
            default:
                return new String[]{"-20000", "ORA-20000: " + h2};
        }
    }

    /** H2's message without the statement it quotes. */
    static String message(SQLException e) {
        String h2 = e.getMessage() == null ? "" : e.getMessage();
        int cut = h2.indexOf("; SQL statement:");
        return cut < 0 ? h2 : h2.substring(0, cut);
    }

    /** SYS_CONTEXT('USERENV', name) for the names a client asks for. */
    public static String sysContext(Connection c, String namespace, String name) throws SQLException {
        if (!"USERENV".equalsIgnoreCase(namespace)) {
            return null;
        }
        switch (name.toUpperCase()) {
            case "DB_NAME":
                return "FUSION";
            case "CURRENT_SCHEMA":
                return c.getSchema();
            case "CURRENT_USER":
            case "SESSION_USER":
                return c.getMetaData().getUserName();
            default:
                return null;
        }
    }

    /** A column label as an element name: upper case, characters an XML name cannot hold become '_'. */
    private static String tag(String label) {
        String tag = label.toUpperCase().replaceAll("[^A-Z0-9_.\\-]", "_");
        return tag.isEmpty() || !Character.isLetter(tag.charAt(0)) && tag.charAt(0) != '_' ? "_" + tag : tag;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
