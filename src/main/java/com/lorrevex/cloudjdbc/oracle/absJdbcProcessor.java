/*
 * Defines the base for database request processors. Subclasses receive a connection, SQL text and
 * an optional parameter string through the constructors, and they implement validate and the four
 * process methods. This class supplies the default no-chunking hooks, a write guard and helpers
 * that turn errors into result files. isStatmentAllowed finds the earliest UPDATE, INSERT or
 * DELETE keyword and passes the text after it to isProtectedTable, which refuses any table whose
 * unqualified name begins with CC.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Locale;

public abstract class absJdbcProcessor {
    protected String dbType = null;
    protected ConnectionBean sourceHost;
    protected String query;
    protected String requestParms;
    /**
     * JdbcProcessor passes the connection's isLimited flag here.
     */
    protected boolean isRestricted = false;

    /**
     * Leaves sourceHost, query and requestParms null, so isOpenAccess sees a null query unless it
     * is set later.
     */
    public absJdbcProcessor(boolean isRestricted) {
        this.isRestricted = isRestricted;
    }

    /**
     * The parameter string is null in this form; the four-argument constructor supplies
     * parameters.
     */
    public absJdbcProcessor(ConnectionBean sourceHost, String query, boolean isRestricted) {
        this.sourceHost = sourceHost;
        this.query = query;
        this.requestParms = null;
        this.isRestricted = isRestricted;
    }
    
    public absJdbcProcessor(ConnectionBean sourceHost, String query, String requestParms, boolean isRestricted) {
        this.sourceHost = sourceHost;
        this.query = query;
        this.requestParms = requestParms;
        this.isRestricted = isRestricted;
    }


    public String getProcessorType() { return dbType;}

    /**
     * JdbcProcessor calls this with true for a RESET request.
     */
    public abstract void validate(boolean reset) throws SQLException;
    
    /**
     *  This is a stub for chunking
     * @return - always false here
     */
    public boolean checkChunking() { return false; }   // stub for checking chunking

    /**
     * Returns the UUID of running query if there is one
     * @return - empty string if no query
     */
    public String getQueryUUID() { return "";}

    /**
     * JdbcProcessor replaces a null return with a generic error file unless checkChunking reports
     * true, in which case the null is kept and the query UUID is reported instead.
     */
    public abstract File processQuery() throws SQLException;

    public abstract int processUpdate() throws SQLException;

    public abstract int processPreparedStatement() throws SQLException;

    public abstract String processExecute() throws SQLException;

    /**
     * Check to see if the statment is allowed to proceeed (to modify the schema)
     * 
     * @param statement - the SQL input from the asker
     * @return - true if allowed (or no modification done) or false if denied
     */
    protected boolean isStatmentAllowed(String statement) {
        // limit updates
        int uindex = statement.toUpperCase(Locale.ROOT).indexOf("UPDATE");
        // Each index is the first position of the keyword anywhere in the upper-cased text, not
        // only at the start, or -1 when the keyword is absent.
        int iindex = statement.toUpperCase(Locale.ROOT).indexOf("INSERT");
        int dindex = statement.toUpperCase(Locale.ROOT).indexOf("DELETE");

        String remainder;

        // The earliest keyword picks the branch. For "insert into cc_x select ... update" the
        // INSERT index is the smallest, so only cc_x is checked and the later UPDATE is never
        // examined.
        if (uindex >= 0 && (iindex < 0 || uindex < iindex) && (dindex < 0 || uindex < dindex)) {

            // Get the remainder of the string
            // remainder now starts with the destination table/alias
            remainder = statement.substring(uindex + "UPDATE".length()).trim();

            System.out.println(remainder);

            // For "UPDATE \"app\".cc_log SET a = 1" the remainder is "\"app\".cc_log SET a = 1".
            // isProtectedTable reduces that to CC_LOG, so the statement is refused.
            if (isProtectedTable(remainder)) {
                return false;
            } else {
                return true;
            }
        } else if (iindex >= 0 && (dindex < 0 || iindex < dindex)) {

            // Get the remainder of the string
            remainder = statement.substring(iindex + "INSERT".length()).trim();

            // Skip the INTO keyword
            if (remainder.toUpperCase(Locale.ROOT).startsWith("INTO")) {
                // Only one leading INTO is removed, and the trim below drops the space that
                // followed it.
                remainder = remainder.substring("INTO".length());
            }

            // remainder now starts with the destination table/alias
            remainder = remainder.trim();

            System.out.println(remainder);

            if (isProtectedTable(remainder)) {
                return false;
            } else {
                return true;
            }
        } else if (dindex >= 0) {

            // Get the remainder of the string
            remainder = statement.substring(dindex + "DELETE".length()).trim();

            // Skip the FROM keyword
            if (remainder.toUpperCase(Locale.ROOT).startsWith("FROM")) {
                // Handles the optional FROM after DELETE the same way, so "DELETE FROM cc_a" and
                // "DELETE cc_a" both reach isProtectedTable as "cc_a".
                remainder = remainder.substring("FROM".length());
            }

            remainder = remainder.trim();

            System.out.println(remainder);

            if (isProtectedTable(remainder)) {
                return false;
            } else {
                return true;
            }
        } else {
            // No match
            return true;
        }
    }

    /**
     * Upper-cases the text, strips double quotes, keeps the first token (stopping at whitespace or
     * an opening parenthesis), then keeps the part after the last dot and tests for the CC prefix.
     * For "SCH.CCX(A,B) VALUES" the name is CCX and is protected. An empty remainder gives an
     * empty name and is allowed.
     */
    private static boolean isProtectedTable(String remainder) {
        String target = remainder.toUpperCase(Locale.ROOT).replace("\"", "");
        int end = 0;
        while (end < target.length() && !Character.isWhitespace(target.charAt(end)) && target.charAt(end) != '(') {
            end++;
        }
        target = target.substring(0, end);
        int dot = target.lastIndexOf('.');
        if (dot >= 0) {
            target = target.substring(dot + 1);
        }
        return target.startsWith("CC");
    }

    /**
     * Writes <ROWSET><ROW><ERROR>name</ERROR><MESSAGE>message</MESSAGE></ROW></ROWSET> to a new
     * temp file, escaping both values. If any file step throws IOException, the error is logged
     * and null is returned, so callers must handle null.
     */
    public static File makeExceptionFile(String name, String errorMessage) {
        File retF;
        try {
            retF = FileUtil.createTempFile("error", ".xml");
            FileUtil.writeBytesToFile(retF, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(retF, ("<ROW><ERROR>" + StringUtil.xmlEscape(name) + "</ERROR><MESSAGE>" + StringUtil.xmlEscape(errorMessage) + "</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(retF, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
            return retF;
        } catch (IOException e1) {
            absCcLogging.error(new String("absJdbcProcessor").getClass().getSimpleName(), e1);
        }
        return null;

    }

    /**
     * Uses the same layout, with the exception's simple class name (unescaped) as ERROR and its
     * escaped message. Java picks this overload for Exception arguments and the Throwable one for
     * others, such as an Error.
     */
    public static File makeExceptionFile(Exception e) {
        File retF;
        try {
            retF = FileUtil.createTempFile("error", ".xml");
            FileUtil.writeBytesToFile(retF, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(retF, ("<ROW><ERROR>" + e.getClass().getSimpleName() + "</ERROR><MESSAGE>" + StringUtil.xmlEscape(e.getMessage()) + "</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(retF, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
            return retF;
        } catch (IOException e1) {
            absCcLogging.error(new String("absJdbcProcessor").getClass().getSimpleName(), e1);
        }
        return null;

    }

    public static File makeExceptionFile(Throwable e) {
        File retF;
        try {
            retF = FileUtil.createTempFile("error", ".xml");
            FileUtil.writeBytesToFile(retF, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(retF, ("<ROW><ERROR>" + e.getClass().getSimpleName() + "</ERROR><MESSAGE>" + StringUtil.xmlEscape(e.getMessage()) + "</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(retF, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
            return retF;
        } catch (IOException e1) {
            absCcLogging.error(new String("absJdbcProcessor").getClass().getSimpleName(), e1);
        }
        return null;

    }

    /**
     * Returns true only for the fixed DOC_DOCUMENTS select: either the whole query equals it
     * ignoring case, or the query starts with its text through the FROM line in exact case. A null
     * query throws NullPointerException, which is caught and gives false.
     */
    public boolean isOpenAccess() {
        boolean retVal = false;
        try {
            if (query.equalsIgnoreCase("SELECT UUID\n" +
                            "     , VIEW_ORDER\n" +
                            "     , INDENT_SIZE\n" +
                            "     , NAME\n" +
                            "     , TYPE\n" +
                            "     , HTML\n" +
                            "  FROM DOC_DOCUMENTS\n" +
                            "ORDER BY VIEW_ORDER")) {
                retVal = true;
            } else if (query.startsWith("SELECT UUID\n" +
                                        "     , VIEW_ORDER\n" +
                                        "     , INDENT_SIZE\n" +
                                        "     , NAME\n" +
                                        "     , TYPE\n" +
                                        "     , HTML\n" +
                                        "  FROM DOC_DOCUMENTS\n")) {
                retVal = true;
            } else {
                retVal = false;
            }
        } catch (Exception e) {
            retVal = false;
        } catch (Throwable e) {
            // keep the current value
        }
        return retVal;
    }
}
