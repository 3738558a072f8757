package com.lorrevex.cloudjdbc.oracle;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;
import com.fenvenex.utilities.exception.RestException;
import com.fenvenex.utilities.parser.json.JsonTable;
import com.fenvenex.utilities.parser.rest.impl.RestBasicCredentials;
import com.fenvenex.utilities.parser.rest.impl.RestCallProperties;
import com.fenvenex.utilities.parser.rest.impl.RestParser;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.sqlparser.SqlStatementProcessor;
import com.fenvenex.utilities.sqlparser.SqlStatementTable;
import com.fenvenex.utilities.sqlparser.operations.SqlOperation;
import com.fenvenex.utilities.sqlparser.operations.SqlResult;
import com.fenvenex.utilities.sqlparser.operations.SqlTableCol;
import com.fenvenex.utilities.sqlparser.operations.SqlValues;
import com.fenvenex.utilities.sqlparser.operations.absSqlOperation;
import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.uuidGenerator;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.ReadFusionEndpoints;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Stack;

public class ProcessorOracleSaaS extends absJdbcProcessor {
    /**
     * Static cache from a service name such as SERVICES_FSCM to its endpoint tasks keyed by task
     * name, shared by every instance of this processor. It is filled on the first lookup of a
     * service by processServiceList or getTask; nothing in this class removes entries, so each
     * service's endpoint list is read once and then reused.
     */
    public static LinkedHashMap<String,LinkedHashMap<String, ReadFusionEndpoints.RestTask>> taskSets = new LinkedHashMap();
    /**
     * Background worker set by the chunking branch of processQuery; it stays null until then, and
     * a caller polls it with isComplete and getResult.
     */
    public queryThread thread = null;
    /**
     * Id generated for the most recent chunked query; processQuery stores it after starting the
     * thread and leaves it unchanged on every other path.
     */
    private String queryUUID;
    private boolean l_chunking=false;

    public long usage=0;
    /**
     * Cancellation flag shared between queryThread.cancel and runChunker; processQuery resets it
     * to false before each chunked run, and the chunk loop reads it after each chunk it keeps.
     */
    private Boolean stopChunker = false;

    public ProcessorOracleSaaS (boolean useHelper) {
        super (useHelper);
        this.dbType = "saas";
    }

    public ProcessorOracleSaaS (ConnectionBean connectionBean, String aQuery, boolean useHelper) {
        super (connectionBean, aQuery, useHelper);
        new SaasCatalog(connectionBean);
        this.dbType = "saas";
    }

    public ProcessorOracleSaaS (ConnectionBean connectionBean, String aQuery, String aRequestParms, boolean useHelper) {
        super (connectionBean, aQuery, aRequestParms, useHelper);
        new SaasCatalog(connectionBean);
        this.dbType = "saas";
    }

    /**
     * Builds a fresh SaasGenericQuery over the current sourceHost and delegates validation to it;
     * nothing from it is kept, so each call validates anew.
     */
    public void validate (boolean isRestricted) throws SQLException {
        SaasGenericQuery saasGenericQuery = new SaasGenericQuery(this.sourceHost);

        saasGenericQuery.validate (isRestricted);
    }

    /**
     * Reports the flag from the last processQuery call; when true, processQuery returned null and
     * the result has to be collected from thread instead.
     */
    public boolean checkChunking() {
        return l_chunking;
    }

    /**
     * Holds a value only after a chunked processQuery; before that it returns null.
     */
    @Override
    public String getQueryUUID() {
        return queryUUID;
    }

    /**
     * Answers an ALL_TABLES listing for one service by loading (or reusing from taskSets) the
     * service's tasks and writing one ROW per task, holding its table name, into a temp XML file
     * in the map's order. Example: tasks whose table names are A and B yield
     * <ROWSET><ROW><TABLE_NAME>A</TABLE_NAME></ROW><ROW><TABLE_NAME>B</TABLE_NAME></ROW></ROWSET>.
     * An IOException is turned into an exception file rather than thrown.
     */
    private File processServiceList (String service) {
        try {
            LinkedHashMap<String, ReadFusionEndpoints.RestTask> restTasks = null;
            // On the first call for a service, the endpoint definitions are read through
            // ReadFusionEndpoints.go and stored; later calls reuse the stored map.
            if (taskSets.containsKey(service)) {
                restTasks = taskSets.get(service);
            } else {
                ReadFusionEndpoints readFusionEndpoints = new ReadFusionEndpoints();
                restTasks = readFusionEndpoints.go(service);
                taskSets.put(service,restTasks);
            }
            File tempFile = FileUtil.createTempFile("endpoints",".xml");
            FileUtil.writeBytesToFile(tempFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            for (String key: restTasks.keySet()) {
                ReadFusionEndpoints.RestTask task = restTasks.get(key);
                FileUtil.appendBytesToFile(tempFile, ("<ROW><TABLE_NAME>" + task.getTableName() + "</TABLE_NAME></ROW>").getBytes(StandardCharsets.UTF_8));
            }
            FileUtil.appendBytesToFile(tempFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

            return tempFile;
        } catch (IOException e) {
            return makeExceptionFile (e);
        }
    }

    /**
     * Finds a task in one service from a SQL-style table name. The '#' markers are dropped and
     * underscores become spaces before an exact key lookup; if that misses, a case-insensitive
     * pass compares against each key with '/' read as a space. Example: options "#invoices_lines#"
     * becomes "invoices lines", which misses an exact key "Invoices/Lines" but matches it in the
     * second pass. Returns null when neither step finds a task.
     */
    private ReadFusionEndpoints.RestTask getTask (String service, String options) {
        LinkedHashMap<String, ReadFusionEndpoints.RestTask> restTasks = null;
        if (taskSets.containsKey(service)) {
            restTasks = taskSets.get(service);
        } else {
            ReadFusionEndpoints readFusionEndpoints = new ReadFusionEndpoints();
            restTasks = readFusionEndpoints.go(service);
            taskSets.put(service,restTasks);
        }

        ReadFusionEndpoints.RestTask task = restTasks.get(options.replace("#", "").replace("_", " "));

        if (task==null) {
            for (String key: restTasks.keySet()) {
                if (options.replace("#", "").replace("_", " ").equalsIgnoreCase(key.replace("/"," "))) {
                    task=restTasks.get(key);
                    break;
                }
            }
        }
        return task;
    }

    /**
     * Searches the six known services in the fixed order FSCM, HCM, SCM, CRM, P2P, PPM and returns
     * the first match. A name present in more than one service therefore resolves to the earliest
     * in that order, and each probe may load and cache that service's endpoints.
     */
    private ReadFusionEndpoints.RestTask getTask (String options) {
        ReadFusionEndpoints.RestTask task = getTask("SERVICES_FSCM", options);

        if (task==null) {
            task = getTask("SERVICES_HCM", options);
        }

        if (task==null) {
            task = getTask("SERVICES_SCM", options);
        }

        if (task==null) {
            task = getTask("SERVICES_CRM", options);
        }

        if (task==null) {
            task = getTask("SERVICES_P2P", options);
        }
        if (task==null) {
            task = getTask("SERVICES_PPM", options);
        }

        return task;
    }

    /**
     * Resolves the task within the given service and builds its describe URL; returns null when no
     * task matches, which the callers turn into a "No supporting task" exception file.
     */
    public String getDescribeUri(String service, String options) throws RestException {
        ReadFusionEndpoints.RestTask task = getTask(service, options);
        if (task != null) {
            return getDescribeUri(task,options);
        }
        return null;
    }

    /**
     * Builds the describe URL from the task's first endpoint whose upper-cased method "GET" ends
     * with, so a method of "get" qualifies. A trailing "{...}" parameter and the outer slashes are
     * removed, and any remaining "{...}" is resolved by following a link from the parent
     * collection. The result is then made absolute and suffixed with "/describe", and null comes
     * back when no endpoint qualifies. A failed lookup call throws RestException, and a malformed
     * URL is rethrown unchecked.
     */
    public String getDescribeUri(ReadFusionEndpoints.RestTask task, String options) throws RestException {
        String endpoint = null;
        for (ReadFusionEndpoints.RestEndpoint thisendpoint : task.endpointList) {
            if ("GET".endsWith(thisendpoint.method.toUpperCase())) {
                // Only a parameter closing the path is cut, from its last "{": "/invoices/{id}"
                // becomes "/invoices/", while "/invoices/{id}/child/lines" keeps its inner
                // parameter for the loop below.
                endpoint = thisendpoint.path.substring(0, (thisendpoint.path.endsWith("}")) ? thisendpoint.path.lastIndexOf("{") : thisendpoint.path.length());

                // Strips one trailing and then one leading slash, so "/invoices/" ends up as
                // "invoices".
                if (endpoint.endsWith("/")) {
                    endpoint = endpoint.substring(0, endpoint.length() - 1);
                }

                if (endpoint.startsWith("/")) {
                    endpoint = endpoint.substring(1);
                }

                // Resolve parent path parameters by looking up the matching child link
                while (endpoint.contains("{")) {
                    String host = "https://" + this.sourceHost.getHost() + "/" + endpoint.substring(0, endpoint.indexOf("{") - 1);
                    String remainder = endpoint.substring(endpoint.indexOf("}") + 1);
                    if (remainder.startsWith("/")) {
                        remainder = remainder.substring(1);
                    }
                    String desiredName = remainder.substring(remainder.indexOf("/") + 1);
                    if (desiredName.indexOf("/") > 0) {
                        desiredName = desiredName.substring(0, desiredName.indexOf("/"));
                    }

                    try {
                        // Only the first ten parent items are requested; the link name is then
                        // searched in the items_links table of the JSON reply.
                        URL url = new URL(host + "?limit=10");
                        RestBasicCredentials credentials = new RestBasicCredentials(0, this.sourceHost.getUser(), this.sourceHost.getPass());
                        RestParser restParser = new RestParser(url, credentials);
                        RestCallProperties properties = new RestCallProperties();
                        properties.put("Accept", "application/json");
                        properties.put("Content-Type", "application/json");
                        absParserEngine respValue = restParser.makeCall("GET", properties);

                        // A null reply means the call failed; its status code and message become
                        // the RestException text.
                        if (respValue == null) {
                            throw new RestException(Integer.toString(restParser.getLastCode()) + " - " + restParser.getLastMessage());
                        }

                        // The whole endpoint is replaced by the href of the first link whose name
                        // matches case-insensitively. If that href still contains "{", the loop
                        // runs again on it; if no link matches, the RestException ends the
                        // resolution.
                        JsonTable jsonTable = (JsonTable) respValue.getTables().get("items_links");
                        boolean found = false;
                        for (absRow row : jsonTable.getRows()) {
                            if (desiredName.equalsIgnoreCase((String) row.get("name"))) {
                                endpoint = (String) row.get("href");
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            throw new RestException("No link found for " + desiredName);
                        }
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }


                }
                if (endpoint.startsWith("https")) {
                    endpoint = endpoint + "/describe";
                } else {
                    // Trims one trailing slash from the stored host itself, so the change persists
                    // on sourceHost for every later URL built from it.
                    if (this.sourceHost.getHost().endsWith("/")) {
                        this.sourceHost.setHost(this.sourceHost.getHost().substring(0, this.sourceHost.getHost().length() - 1));
                    }
                    endpoint = "https://" + this.sourceHost.getHost() + "/" + endpoint + "/describe";
                }
                // Stops at the first qualifying endpoint; later GET-like endpoints of the task are
                // ignored.
                break;
            }
        }
        return endpoint;
    }

    /**
     * Answers a column listing for one REST table by fetching the describe document, reading its
     * "attributes" table and writing one ROW per attribute with information-schema style column
     * tags. ORDINAL_POSITION counts from 1 in attribute order, and NUMERIC_SCALE is left empty. A
     * missing task yields an exception file, and so does an IOException, while a failed describe
     * call throws RestException to the caller.
     */
    public File processColumnList (String service, String options) throws RestException {
        try {
            String endpoint = getDescribeUri(service, options);
            if (endpoint==null) {
                return makeExceptionFile("Invalid", "No supporting task");
            }

            hackLog.write (getClass().getSimpleName()+".column describe: " + endpoint);

            URL url = new URL(endpoint);
            RestBasicCredentials credentials = new RestBasicCredentials(0, this.sourceHost.getUser(), this.sourceHost.getPass());
            RestParser restParser = new RestParser(url, credentials);
            RestCallProperties properties = new RestCallProperties();
            properties.put("Accept","application/json");
            properties.put("Content-Type", "application/json");
            absParserEngine respValue = restParser.makeCall("GET",properties);
            if (respValue == null) {
                throw new RestException(Integer.toString(restParser.getLastCode()) + " - " + restParser.getLastMessage());
            }
            JsonTable jsonTable = (JsonTable) respValue.getTables().get("attributes");
            File tempFile = FileUtil.createTempFile("endcolumns",".xml");
            FileUtil.writeBytesToFile(tempFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            int i=1;
            for (absRow row : jsonTable.getRows()) {
                FileUtil.appendBytesToFile(tempFile, "<ROW>".getBytes(StandardCharsets.UTF_8));
                // Values from the describe document go through StringUtil.xmlEscape before being
                // placed between tags.
                FileUtil.appendBytesToFile(tempFile, ("<COLUMN_NAME>" + StringUtil.xmlEscape(row.get("name")) + "</COLUMN_NAME>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<ORDINAL_POSITION>" + i++ + "</ORDINAL_POSITION>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<COLUMN_DEFAULT>" + StringUtil.xmlEscape(row.get("defaultValue")) + "</COLUMN_DEFAULT>").getBytes(StandardCharsets.UTF_8));
                // Example: a mandatory value of "1" gives NO, while "0", a missing value or any
                // other text gives YES.
                FileUtil.appendBytesToFile(tempFile, ("<IS_NULLABLE>" + ("1".equals(row.get("mandatory")) ? "NO" : "YES") + "</IS_NULLABLE>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<DATA_TYPE>" + StringUtil.xmlEscape(row.get("type")) + "</DATA_TYPE>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<NUMERIC_PRECISION>" + StringUtil.xmlEscape(row.get("precision")) + "</NUMERIC_PRECISION>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "<NUMERIC_SCALE></NUMERIC_SCALE>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<COLUMN_COMMENT>" + StringUtil.xmlEscape(row.get("title")) + "</COLUMN_COMMENT>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "</ROW>".getBytes(StandardCharsets.UTF_8));
            }
            FileUtil.appendBytesToFile(tempFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

            return tempFile;
        } catch (IOException e) {
            return makeExceptionFile (e);
        }
    }


    /**
     * Answers an index listing by treating every describe attribute as a one-column index.
     * INDEX_NAME and COLUMN_NAME both carry the attribute name, SEQ_IN_INDEX counts from 1 in
     * attribute order, and NULLABLE holds the raw mandatory value. The remaining statistics
     * columns stay empty, and the describe URL is found as in processColumnList.
     */
    public File processIndexList (String service, String options) throws RestException {
        try {
            String endpoint = getDescribeUri(service,options);
            if (endpoint==null) {
                return makeExceptionFile("Invalid", "No supporting task");
            }

            hackLog.write (getClass().getSimpleName()+".index describe: " + endpoint);

            URL url = new URL(endpoint);
            RestBasicCredentials credentials = new RestBasicCredentials(0, this.sourceHost.getUser(), this.sourceHost.getPass());
            RestParser restParser = new RestParser(url, credentials);
            RestCallProperties properties = new RestCallProperties();
            properties.put("Accept","application/json");
            properties.put("Content-Type", "application/json");
            absParserEngine respValue = restParser.makeCall("GET",properties);
            JsonTable jsonTable = (JsonTable) respValue.getTables().get("attributes");
            File tempFile = FileUtil.createTempFile("endcolumns",".xml");
            FileUtil.writeBytesToFile(tempFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            int i=1;
            for (absRow row : jsonTable.getRows()) {
                FileUtil.appendBytesToFile(tempFile, "<ROW>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<INDEX_NAME>" + row.get("name") + "</INDEX_NAME>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<COLUMN_NAME>" + row.get("name") + "</COLUMN_NAME>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<SEQ_IN_INDEX>" + i++ + "</SEQ_IN_INDEX>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "<NON_UNIQUE></NON_UNIQUE>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "<COLLATION></COLLATION>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "<CARDINALITY></CARDINALITY>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "<SUB_PART></SUB_PART>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "<PACKED></PACKED>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<NULLABLE>" + row.get("mandatory") + "</NULLABLE>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<COMMENT>" + row.get("title") + "</COMMENT>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "</ROW>".getBytes(StandardCharsets.UTF_8));
            }
            FileUtil.appendBytesToFile(tempFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

            return tempFile;
        } catch (IOException e) {
            return makeExceptionFile (e);
        }
    }

    /**
     * Answers a constraint listing from the describe attributes, emitting up to three ROWs per
     * attribute: "<name> Mandatory" of type R when mandatory is "1", "<name> Read Only" of type P
     * when updatable is "0", and "<name> Queryable" of type O when queryable is "1". Comparisons
     * ignore case, and a missing flag skips its row. Example: an attribute "Amount" with mandatory
     * 1, updatable 1 and queryable 1 yields the Mandatory and Queryable rows only.
     */
    public File processConstraintListList (String service, String options) throws RestException {
        try {
            String endpoint = getDescribeUri(service,options);
            if (endpoint==null) {
                return makeExceptionFile("Invalid", "No supporting task");
            }

            hackLog.write (getClass().getSimpleName()+".constraint describe: " + endpoint);

            URL url = new URL(endpoint);
            RestBasicCredentials credentials = new RestBasicCredentials(0, this.sourceHost.getUser(), this.sourceHost.getPass());
            RestParser restParser = new RestParser(url, credentials);
            RestCallProperties properties = new RestCallProperties();
            properties.put("Accept","application/json");
            properties.put("Content-Type", "application/json");
            absParserEngine respValue = restParser.makeCall("GET",properties);
            JsonTable jsonTable = (JsonTable) respValue.getTables().get("attributes");
            File tempFile = FileUtil.createTempFile("endcolumns",".xml");
            FileUtil.writeBytesToFile(tempFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            int i=1;
            for (absRow row : jsonTable.getRows()) {
                if (row.get("mandatory") != null && ((String) row.get("mandatory")).equalsIgnoreCase("1")) {
                    FileUtil.appendBytesToFile(tempFile, "<ROW>".getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, ("<CONSTRAINT_NAME>" + row.get("name") + " Mandatory</CONSTRAINT_NAME>").getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, ("<CONSTRAINT_TYPE>R</CONSTRAINT_TYPE>").getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, "</ROW>".getBytes(StandardCharsets.UTF_8));
                }

                if (row.get("updatable") != null && ((String) row.get("updatable")).equalsIgnoreCase("0")) {
                    FileUtil.appendBytesToFile(tempFile, "<ROW>".getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, ("<CONSTRAINT_NAME>" + row.get("name") + " Read Only</CONSTRAINT_NAME>").getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, ("<CONSTRAINT_TYPE>P</CONSTRAINT_TYPE>").getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, "</ROW>".getBytes(StandardCharsets.UTF_8));
                }

                if (row.get("queryable") != null && ((String) row.get("queryable")).equalsIgnoreCase("1")) {
                    FileUtil.appendBytesToFile(tempFile, "<ROW>".getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, ("<CONSTRAINT_NAME>" + row.get("name") + " Queryable</CONSTRAINT_NAME>").getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, ("<CONSTRAINT_TYPE>O</CONSTRAINT_TYPE>").getBytes(StandardCharsets.UTF_8));
                    FileUtil.appendBytesToFile(tempFile, "</ROW>".getBytes(StandardCharsets.UTF_8));
                }
            }
            FileUtil.appendBytesToFile(tempFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

            return tempFile;
        } catch (IOException e) {
            return makeExceptionFile (e);
        }
    }


    /**
     * Lists every endpoint of the task that matches a '#' table name across all six services, one
     * ROW each with NAME, METHOD and PATH in the task's list order; no match yields a "No
     * supporting task" exception file.
     */
    public File processEndpointRequest (String service) {
        try {
            ReadFusionEndpoints.RestTask task = getTask(service);
            if (task==null) {
                return makeExceptionFile ("Invalid", "No supporting task");
            }

            File tempFile = FileUtil.createTempFile("endcolumns",".xml");
            FileUtil.writeBytesToFile(tempFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            int i=1;
            for (ReadFusionEndpoints.RestEndpoint restEndpoint : task.endpointList) {
                FileUtil.appendBytesToFile(tempFile, "<ROW>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<NAME>" + restEndpoint.name + "</NAME>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<METHOD>" + restEndpoint.method + "</METHOD>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, ("<PATH>" + restEndpoint.path + "</PATH>").getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(tempFile, "</ROW>".getBytes(StandardCharsets.UTF_8));
            }
            FileUtil.appendBytesToFile(tempFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

            return tempFile;
        } catch (IOException e) {
            return makeExceptionFile (e);
        }

    }


    /**
     * Entry point for queries, which routes each SQL text by its shape in a fixed order. Chunked
     * queries go to a background thread and exact catalog queries are answered from endpoint
     * metadata. SELECT ENDPOINTS lists a task's endpoints, column, index and constraint queries
     * use describe calls, and parsed selects over '#' tables run as REST statements. Anything else
     * goes to SaasGenericQuery.runReport. IOException, XMLException, OracleSaasException and
     * JSQLParserException from the later branches come back as exception files.
     */
    public File processQuery() throws SQLException {
        hackLog.write (getClass().getSimpleName()+".processQuery: " + sourceHost);

        // Output format passed to every runReport call in this method.
        String runFor = "xml";

        SaasGenericQuery saasGenericQuery = new SaasGenericQuery(this.sourceHost);
        // The incoming SQL is first mapped through SqlMap.checkQuery and, when request parameters
        // are present, merged with them by SqlMap.makeSql; every later check sees that result.
        String realSql = SqlMap.checkQuery("saas",this.query);
        if (StringUtil.isValid(this.requestParms)) {
            realSql = SqlMap.makeSql (realSql, this.requestParms);
        }
        // Drops each "SERVICES_xxx." qualifier so REST table names appear bare: "select * from
        // SERVICES_FSCM.#Invoices#" becomes "select * from #Invoices#". Only the dotted form is
        // removed, so quoted owner literals such as 'SERVICES_FSCM' survive for the catalog checks
        // below.
        String newQuery = realSql.replace("SERVICES_FSCM.","").replace("SERVICES_HCM.","").replace("SERVICES_SCM.","").replace("SERVICES_CRM.","").replace("SERVICES_P2P.","").replace("SERVICES_PPM.","");
        hackLog.write (getClass().getSimpleName()+".processQuery: ["+newQuery+"]");
        l_chunking = isChunking (newQuery);
        if (l_chunking) {
            if (isRestricted) {
                newQuery = "select * from ( " + newQuery + " ) where rownum<11";
            }
            String id = uuidGenerator.getUUID();
            saasGenericQuery.validate (false);
            // The flag is reset before the thread starts so that a cancel from an earlier run does
            // not end this one at once.
            stopChunker = false;
            thread = new queryThread (id, newQuery, saasGenericQuery);
            // As a daemon the worker does not keep the JVM alive; processQuery returns null right
            // away, and callers collect the result through checkChunking, getQueryUUID and thread.
            thread.setDaemon (true);
            thread.start();
            queryUUID = id;
            return null;
        }
        // Exact, case-insensitive matches of an ALL_TABLES owner query list that service's table
        // names; any extra whitespace or clause makes the text fall through to the later checks.
        if ("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_FSCM'".equalsIgnoreCase (newQuery)) {
            hackLog.write (getClass().getSimpleName()+".processQuery: service list SERVICES_FSCM");
            return processServiceList("SERVICES_FSCM");
        }
        if ("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_HCM'".equalsIgnoreCase (newQuery)) {
            hackLog.write (getClass().getSimpleName()+".processQuery: service list SERVICES_HCM");
            return processServiceList("SERVICES_HCM");
        }
        if ("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_SCM'".equalsIgnoreCase (newQuery)) {
            hackLog.write (getClass().getSimpleName()+".processQuery: service list SERVICES_SCM");
            return processServiceList("SERVICES_SCM");
        }
        if ("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_CRM'".equalsIgnoreCase (newQuery)) {
            hackLog.write (getClass().getSimpleName()+".processQuery: service list SERVICES_CRM");
            return processServiceList("SERVICES_CRM");
        }
        if ("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_P2P'".equalsIgnoreCase (newQuery)) {
            hackLog.write(getClass().getSimpleName() + ".processQuery: service list SERVICES_P2P");
            return processServiceList("SERVICES_P2P");
        }
        if ("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_PPM'".equalsIgnoreCase (newQuery)) {
                    hackLog.write(getClass().getSimpleName() + ".processQuery: service list SERVICES_PPM");
            return processServiceList("SERVICES_PPM");
        }

        // Example: "select endpoints from #Invoices# where 1=1" takes the text after the first
        // "FROM" up to the next space, giving "#Invoices#". The query must contain '#' somewhere
        // for this branch to apply.
        if (newQuery.toUpperCase().trim().startsWith("SELECT ENDPOINTS") && newQuery.toUpperCase().contains("#")) {
            hackLog.write (getClass().getSimpleName()+".processQuery: end;oint list ");
            String temp = "FROM";
            String serviceName = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase())+temp.length()).trim();
            if (serviceName.contains(" ")) {
                serviceName = serviceName.substring(0,serviceName.indexOf(" "));
            }
            return processEndpointRequest (serviceName);
        }

        // Prefix of the column-listing query that this method recognises; the incoming text must
        // start with it exactly, including case, spacing and line breaks, for the branch below to
        // fire.
        String columnListQueryPrefix = "SELECT A.COLUMN_NAME \n" +
                "     , A.COLUMN_ID ORDINAL_POSITION\n" +
                "     , '' COLUMN_DEFAULT\n" +
                "     , decode(A.NULLABLE,'N','NO','YES') IS_NULLABLE\n" +
                "     , A.DATA_TYPE\n" +
                "     , A.DATA_PRECISION NUMERIC_PRECISION \n" +
                "     , A.DATA_SCALE NUMERIC_SCALE \n" +
                "     , C.COMMENTS COLUMN_COMMENT\n" +
                "  FROM ALL_TAB_COLS A";


        // The owner literal is still present after the qualifier removal, so the service names can
        // be tested here. The table is the text between "AND UPPER(A.TABLE_NAME) = UPPER('" and
        // the next quote, and the service is the text after "AND A.owner='" up to its quote.
        // Example: owner 'SERVICES_FSCM' and table 'INVOICES' lead to
        // processColumnList("SERVICES_FSCM", "INVOICES").
        if (newQuery.startsWith(columnListQueryPrefix) && (newQuery.contains("SERVICES_FSCM") || newQuery.contains("SERVICES_HCM") || newQuery.contains("SERVICES_SCM") || newQuery.contains("SERVICES_CRM") || newQuery.contains("SERVICES_P2P") || newQuery.contains("SERVICES_PPM"))) {
            hackLog.write (getClass().getSimpleName()+".processQuery: column list");
            String temp = "AND UPPER(A.TABLE_NAME) = UPPER('";
            String serviceName = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase())+temp.length());
            serviceName = serviceName.substring(0,serviceName.indexOf("'"));

            temp = "AND A.owner='";
            String servicePrefix = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase())+temp.length());
            servicePrefix = servicePrefix.substring(0,servicePrefix.indexOf("'"));
            hackLog.write (getClass().getSimpleName()+".processQuery: column list " + servicePrefix + "." + serviceName);

            try {
                return processColumnList (servicePrefix, serviceName);
            } catch (RestException e) {
                return makeExceptionFile (e);
            }
        }

        // Recognises an INFORMATION_SCHEMA.STATISTICS index query by its exact opening text. The
        // table name is the first quoted value after "WHERE (COLLATION('", and the service is the
        // quoted value after "cast(TABLE_SCHEMA as binary) = '".
        if (newQuery.startsWith("select INDEX_NAME, INDEX_TYPE, COLUMN_NAME, SEQ_IN_INDEX, NON_UNIQUE, COLLATION, CARDINALITY, SUB_PART, \n" +
                "PACKED, NULLABLE, COMMENT FROM INFORMATION_SCHEMA.STATISTICS \n" +
                "WHERE (COLLATION(")) {
            hackLog.write(getClass().getSimpleName() + ".processQuery: indexes list");
            String temp = "WHERE (COLLATION('";
            String serviceName = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase()) + temp.length());
            serviceName = serviceName.substring(0, serviceName.indexOf("'"));

            temp = "cast(TABLE_SCHEMA as binary) = '";
            String servicePrefix = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase()) + temp.length());
            servicePrefix = servicePrefix.substring(0, servicePrefix.indexOf("'"));
            hackLog.write(getClass().getSimpleName() + ".processQuery: index list " + servicePrefix + "." + serviceName);

            try {
                return processIndexList(servicePrefix, serviceName);
            } catch (RestException e) {
                return makeExceptionFile(e);
            }
        }

        // Same pattern for TABLE_CONSTRAINTS: the table comes from "WHERE TABLE_NAME = '" and the
        // service from "AND cast(TABLE_SCHEMA as binary) = '", each up to the closing quote.
        if (newQuery.startsWith("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS")){
            hackLog.write(getClass().getSimpleName() + ".processQuery: constraint list");
            String temp = "WHERE TABLE_NAME = '";
            String serviceName = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase()) + temp.length());
            serviceName = serviceName.substring(0, serviceName.indexOf("'"));

            temp = "AND cast(TABLE_SCHEMA as binary) = '";
            String servicePrefix = newQuery.substring(newQuery.toUpperCase().indexOf(temp.toUpperCase()) + temp.length());
            servicePrefix = servicePrefix.substring(0, servicePrefix.indexOf("'"));
            hackLog.write(getClass().getSimpleName() + ".processQuery: constraint list " + servicePrefix + "." + serviceName);

            try {
                return processConstraintListList(servicePrefix, serviceName);
            } catch (RestException e) {
                return makeExceptionFile(e);
            }
        }



        try {
            // Restricted sessions wrap the query so that rownum<11 returns at most 10 rows; the
            // wrapped form is logged here and recomputed below after any table rewriting.
            if (isRestricted) {
                realSql = "select * from ( " + newQuery + " ) where rownum<11";
            } else {
                realSql = newQuery;
            }
            hackLog.write (getClass().getSimpleName()+".processQuery: statement " + realSql);

            SqlStatementProcessor sqlStatementProcessor = new SqlStatementProcessor();
            // Only SQL containing '#' is parsed; everything else goes straight to the report path
            // at the end of the method. Text the parser rejects raises JSQLParserException, which
            // becomes an exception file.
            Object parser = newQuery.contains("#") ? CCJSqlParserUtil.parse(newQuery) : null;
            if (parser != null && parser instanceof PlainSelect) {
                sqlStatementProcessor.parseSelect((PlainSelect) parser);
                LinkedHashMap<String,SqlStatementTable> tables = sqlStatementProcessor.getFromTables();
                boolean foundTable=false;
                ReadFusionEndpoints.RestTask task = null;
                // Only FROM tables whose key or name ends with '#' count as REST tables. For each
                // one, the task is looked up by the key first and then by the table name, and the
                // text that matched is what gets replaced in the query.
                for (String key : tables.keySet()) {
                    if ((!key.endsWith("#")) && (!tables.get(key).getName().endsWith("#"))) {
                        continue;
                    }
                    foundTable = true;
                    String replaceThis=key;
                    task = getTask(key);
                    if (task==null) {
                        replaceThis = tables.get(key).getName();
                        task = getTask(tables.get(key).getName());
                    }
                    if (task!=null) {
                        String endpoint = null;
                        for (ReadFusionEndpoints.RestEndpoint thisendpoint : task.endpointList) {
                            if ("GET".endsWith(thisendpoint.method.toUpperCase())) {
                                // The first GET-like endpoint path is cut before its first "{" and
                                // loses a trailing slash, then its slashes become underscores
                                // under a "REST_" prefix. Example: "/api/items/{id}" becomes
                                // "/api/items/", then "/api/items", then "REST__api_items". That
                                // name is passed through StringUtil.swapVersionLatest, and the
                                // result replaces every occurrence of the matched table text in
                                // the query.
                                endpoint = thisendpoint.path.substring(0, (thisendpoint.path.indexOf("{") > 0) ? thisendpoint.path.indexOf("{") : thisendpoint.path.length());

                                if (endpoint.endsWith("/")) {
                                    endpoint = endpoint.substring(0, endpoint.length() - 1);
                                }
                                String restEndpoint = "REST_" + endpoint.replace("/","_");
                                newQuery = newQuery.replace(replaceThis, com.fenvenex.utilities.StringUtil.swapVersionLatest(restEndpoint,"_"));
                                break;
                            }
                        }
                    }
                }
                // task holds whatever the last '#' table's lookup returned, so the REST statement
                // runs only when that last table resolved. It runs with basic credentials against
                // https plus the host, and its result table is written to an XML file; otherwise a
                // "No supporting task" exception file comes back.
                if (foundTable) {
                    if (task!=null) {
                        RestBasicCredentials credentials = new RestBasicCredentials(0, this.sourceHost.getUser(), this.sourceHost.getPass());
                        SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                        File fileref = sqlStatementProcessor1.runStatement(newQuery, "https://" + this.sourceHost.getHost(), credentials).toXmlFile();
                        return fileref;
                    } else {
                        return makeExceptionFile ("Invalid", "No supporting task");
                    }
                }

                // Reached when a parsed select named no '#' table; it is then run as a report like
                // any other query.
                if (isRestricted) {
                    realSql = "select * from ( " + newQuery + " ) where rownum<11";
                } else {
                    realSql = newQuery;
                }
                hackLog.write (getClass().getSimpleName()+".runreport: [" + realSql + "]");
                // Without a certificate id, a blank host or "localhost" is replaced by the
                // connection's database value, and any other host leads to validation first; with
                // a certificate id neither step runs.
                if (!StringUtil.isValid(this.sourceHost.getCertUUID())) {
                    if (!StringUtil.isValid(sourceHost.getHost())) {
                        sourceHost.setHost(sourceHost.getDatabase());
                    } else if (sourceHost.getHost().equalsIgnoreCase("localhost")) {
                        sourceHost.setHost(sourceHost.getDatabase());
                    } else if (!StringUtil.isValid(this.sourceHost.getCertUUID())){
                        saasGenericQuery.validate (false);
                    }
                }
                // The SQL is passed to runReport Base64-encoded, and runReport returns the result
                // file.
                File fileref = saasGenericQuery.runReport (null, runFor, Base64Util.encode64(realSql));
                hackLog.write (getClass().getSimpleName()+".processQuery: [" + fileref.getAbsolutePath() + "]");
                return fileref;
            }

            // Path for queries without '#', or that did not parse to a plain select: validate,
            // then run the possibly restricted SQL as a report.
            if (isRestricted) {
                realSql = "select * from ( " + newQuery + " ) where rownum<11";
            } else {
                realSql = newQuery;
            }
            hackLog.write (getClass().getSimpleName()+".runreport: [" + realSql + "]");
            saasGenericQuery.validate (false);
            File fileref = saasGenericQuery.runReport (null, runFor, Base64Util.encode64(realSql));
            hackLog.write (getClass().getSimpleName()+".processQuery: [" + fileref.getAbsolutePath() + "]");
            return fileref;
        } catch (IOException e) {
            return makeExceptionFile (e);
        } catch (XMLException e) {
            return makeExceptionFile (e);
        } catch (OracleSaasException e) {
            return makeExceptionFile (e);
        } catch (JSQLParserException e) {
            return makeExceptionFile (e);
        }
    }

    /**
     * Builds the REST path for a task. With an empty stack it returns the task's first GET-like
     * endpoint as a "REST_" name, the way checkService does. Otherwise it collects column names
     * (SqlResult) and their values (SqlValues) from a copy of the operation stack. It then fills
     * the placeholders of the first GET-like endpoint whose count of "{" equals the number of
     * columns found. Returns "" when nothing matches.
     */
    public String resolveRestEndpoint (String aNameIn, ReadFusionEndpoints.RestTask task, Stack<absSqlOperation> stack) {
        LinkedHashMap<String,String> columns = new LinkedHashMap();

        LinkedList<String> keys = new LinkedList();
        String returned = "";
        if (stack.isEmpty()) {
            for (ReadFusionEndpoints.RestEndpoint endpoint : task.endpointList) {
                if ("GET".endsWith(endpoint.method.toUpperCase())) {
                    returned = endpoint.path.substring(0, (endpoint.path.indexOf("{") > 0) ? endpoint.path.indexOf("{") : endpoint.path.length());

                    if (returned.endsWith("/")) {
                        returned = returned.substring(0, returned.length() - 1);
                    }
                    returned = "REST_" + returned.replace("/","_");
                    // Example: "REST_x_1.0_items" keeps "REST_x_" from before the first dot, adds
                    // "latest", then adds "_items" from after the last dot, giving
                    // "REST_x_latest_items".
                    if (returned.indexOf(".") > 0) {
                        String temp = returned.substring(0,returned.indexOf("."));
                        String ext = returned.substring(returned.lastIndexOf("."));
                        temp = temp.substring(0,temp.lastIndexOf("_")+1) + "latest" + ext.substring(ext.indexOf("_"));
                        returned = temp;
                    }
                    break;
                }
            }
        } else {
            // Works on a clone so popping leaves the caller's stack intact; the pops run from the
            // top, so the most recently pushed operation is read first.
            Stack<absSqlOperation> ops = (Stack<absSqlOperation>) stack.clone();
            String lastKey = null;
            while (!ops.isEmpty()) {
                absSqlOperation op = ops.pop();
                if (op instanceof SqlOperation) {
                    continue;
                } else if (op instanceof SqlValues) {
                    // Every value is stored under the column read most recently before it, so with
                    // several values for one column the last one popped wins; SqlOperation entries
                    // are skipped.
                    for (String val : ((SqlValues) op).getValues()) {
                        columns.put(lastKey, val);
                    }
                } else if (op instanceof SqlResult) {
                    lastKey = ((SqlResult) op).getColumn();
                    keys.add(lastKey);
                } else if (op instanceof SqlTableCol) {

                }
            }
            for (ReadFusionEndpoints.RestEndpoint endpoint : task.endpointList) {
                if ("GET".endsWith(endpoint.method.toUpperCase())) {
                    String tempStr = endpoint.path;
                    int count=0;
                    // Counts the "{" occurrences to find an endpoint with exactly one placeholder
                    // per collected column. Placeholders are filled left to right in the order the
                    // keys were popped. Example: path "/orders/{id}/lines/{lineId}" with keys
                    // OrderId then LineId, valued 7 and 3, becomes "/orders/7/lines/3".
                    while (tempStr.indexOf("{")>=0) {
                        count++;
                        tempStr = tempStr.substring(tempStr.indexOf("{")+1);
                    }
                    if (count==keys.size()) {
                        System.out.println(endpoint.path);
                        returned = endpoint.path;
                        for (int i=0;i<count;i++) {
                            String key = keys.get(i);
                            returned = returned.substring(0,returned.indexOf("{")) + columns.get(key) + returned.substring(returned.indexOf("}")+1);
                        }
                        break;
                    }
                }
            }
        }
        return returned;
    }

    /**
     * Background runner for a chunked query: run calls threadMain, which stores runChunker's file,
     * or an exception file for a failure, in fileResult. Callers poll isComplete, which is true
     * once the thread has ended, and then read getResult. cancel sets the shared stopChunker so
     * the chunk loop stops after its current chunk.
     */
    public class queryThread extends Thread {
        /**
         * Set true when run starts and false by kill; keepRunning reads it.
         */
        private Boolean m_keepRunning = true;
        private String uuid;
        private String sql;
        private SaasGenericQuery runner;
        private File fileResult;
        /**
         * True while threadMain is executing, reset in its finally block.
         */
        private Boolean m_isRunning = false;

        public queryThread (String aUUID, String aSql, SaasGenericQuery aRunner) {
            uuid = aUUID;
            sql = aSql;
            runner = aRunner;
        }

        /**
         * Null until threadMain finishes; read it only after isComplete reports true.
         */
        public File getResult() {
            return fileResult;
        }

        public boolean isComplete() {
            return !isAlive();
        }

        /**
         * Calls kill, clears the running flag and sets stopChunker, which runChunker checks after
         * each chunk it keeps. Nothing here interrupts the worker, so a report call already in
         * progress finishes first.
         */
        public void cancel() {
            kill();
            synchronized (m_isRunning) {
                this.m_isRunning = false;
            }
            synchronized (stopChunker) {
                stopChunker = true;
            }
        }

        /**
         * Runs the threadStop hook and then clears m_keepRunning; any exception is logged rather
         * than thrown.
         */
        public void kill() {
            try {
                synchronized (m_keepRunning) {
                    // To stop the thread a value of false can be set
                    // atomically for the variable that the thread checks
                    // to determine if it should continue on running.
                    absCcLogging.trace (this, "CcThread: [" + this.toString() + "] completed.");
                    threadStop();
                    m_keepRunning = false;
                }
            } catch (Exception e) {
                absCcLogging.error(this, e);
            }
        }

        /**
         * Marks the thread as wanted to keep running, then runs threadMain; an exception that
         * escapes is logged and printed.
         */
        public void run() {
            try {
                synchronized (m_keepRunning) {
                    m_keepRunning = true;
                }
                absCcLogging.trace (this, "CcThread: [" + this.toString() + "] started.");
                threadMain();
            } catch (Exception e) {
                absCcLogging.error(this, e);
                e.printStackTrace();
            }
        }

        /**
         * The finally block clears m_isRunning whether runChunker returns or fails. Any Throwable,
         * errors included, is turned into an exception file, so a failed run still leaves a result
         * to read.
         */
        public void threadMain() {
            try {
                synchronized (m_isRunning) {
                    m_isRunning = true;
                }
                fileResult = runChunker (sql, runner);
            } catch (Exception e) {
                absCcLogging.error(this, e);
                fileResult = absJdbcProcessor.makeExceptionFile (e);
            } catch (Throwable th) {
                absCcLogging.error(this, th);
                fileResult = absJdbcProcessor.makeExceptionFile (th);
            } finally {
                synchronized (m_isRunning) {
                    m_isRunning = false;
                }
            }
        }

        /**
         * Empty hook that kill calls; subclasses can override it.
         */
        protected void threadStop() {
        }

        /**
         * Reads m_keepRunning; an exception while reading counts as false.
         */
        protected boolean keepRunning() {
            try {
                synchronized (m_keepRunning) {
                    return m_keepRunning;
                }
            } catch (Exception e) {
                absCcLogging.error(this, e);
                return false;
            }
        }
    }

    /**
     * Runs INSERT, UPDATE or DELETE against a '#' REST table by swapping the table name for the
     * PATCH endpoint name from checkService, then running the statement through
     * SqlStatementProcessor with basic credentials. It returns 1 after a call that reports no
     * error, and 0 when the table has no such endpoint or the statement is of another kind. A
     * "top" reply whose first row carries XXERRORXX becomes an SQLException holding that row's
     * Message, as does an "exception" reply to an insert. Parse errors are rethrown as
     * SQLException.
     */
    @Override
    public int processUpdate() throws SQLException {
        hackLog.write (getClass().getSimpleName()+".processUpdate: "+ sourceHost);
        int returned=0;
        try {
            String realSql = query;
            SqlStatementProcessor sqlStatementProcessor = new SqlStatementProcessor();
            Statement parser = CCJSqlParserUtil.parse(this.query);
            hackLog.write (getClass().getName()+".processUpdate, parsed [" + parser.getClass().getName() + "]");
            if (parser instanceof Update) {
                hackLog.write (getClass().getSimpleName()+".processUpdate: is Update");
                String table = ((Update) parser).getTable().getName();
                Expression where = ((Update) parser).getWhere();
                String key = "";
                String val = "";
                if (where instanceof AndExpression) {
                    AndExpression and = (AndExpression)where;
                    if (and.getLeftExpression() instanceof Column) {
                        key = ((Column) and.getLeftExpression()).getColumnName();
                    } else if (and.getLeftExpression() instanceof LongValue) {
                        key = ((LongValue) and.getLeftExpression()).getStringValue();
                    } else if (and.getLeftExpression() instanceof StringValue) {
                        key = ((StringValue) and.getLeftExpression()).getValue();
                    }
                    if (and.getRightExpression() instanceof Column) {
                        val = ((Column) and.getRightExpression()).getColumnName();
                    } else if (and.getRightExpression() instanceof LongValue) {
                        val = ((LongValue) and.getRightExpression()).getStringValue();
                    } else if (and.getRightExpression() instanceof StringValue) {
                        val = ((StringValue) and.getRightExpression()).getValue();
                    }
                } else if (where instanceof InExpression) {

                } else if (where instanceof EqualsTo) {

                } else if (where instanceof NotEqualsTo) {

                } else if (where instanceof ParenthesedSelect) {

                } else if (where instanceof ParenthesedExpressionList) {

                } else if (where instanceof Function) {

                } else {

                }
                // checkService returns null for names without a trailing '#' or without a
                // PATCH-like endpoint; the method then reports 0 rows without calling the service.
                String patch = checkService(table,"PATCH");
                if (!StringUtil.isValid(patch)) {
                    return returned;
                }
                // String.replace swaps every occurrence of the table text in the statement, not
                // only the table reference. Example: "UPDATE #Items# SET ..." with PATCH path
                // "/api/items/{id}" becomes "UPDATE REST__api_items SET ...".
                realSql = query.replace(table,patch);

                RestBasicCredentials credentials = new RestBasicCredentials (0, this.sourceHost.getUser(), this.sourceHost.getPass());
                SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                hackLog.write (getClass().getSimpleName()+".processUpdate: 1145");
                absTable absTable = sqlStatementProcessor1.runStatement (realSql, "https://"+this.sourceHost.getHost(), credentials);
                // The reply is only checked for errors; returned becomes 1 whatever number of rows
                // the service changed.
                if (absTable!=null && (absTable.getTableName().equalsIgnoreCase("top")) && (absTable.getRows().size()>0)) {
                    absRow row = absTable.getRows().get(0);
                    if (row.containsKey("XXERRORXX")) {
                        String error = (String) row.get("Message");
                        hackLog.write (getClass().getSimpleName()+".processUpdate: " + error);
                        throw new SQLException(error);
                    }
                }
                returned=1;
            } else if (parser instanceof Delete) {
                hackLog.write (getClass().getSimpleName()+".processUpdate: is Delete");

                String table = ((Delete) parser).getTable().getName();

                // Deletes also go through the PATCH endpoint lookup.
                String patch = checkService(table,"PATCH");
                if (!StringUtil.isValid(patch)) {
                    return returned;
                }
                realSql = query.replace(table,patch);

                RestBasicCredentials credentials = new RestBasicCredentials (0, this.sourceHost.getUser(), this.sourceHost.getPass());
                SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                absTable absTable = sqlStatementProcessor1.runStatement (realSql, "https://"+this.sourceHost.getHost(), credentials);
                if (absTable!=null && (absTable.getTableName().equalsIgnoreCase("top")) && (absTable.getRows().size()>0)) {
                    absRow row = absTable.getRows().get(0);
                    if (row.containsKey("XXERRORXX")) {
                        String error = (String) row.get("Message");
                        hackLog.write (getClass().getSimpleName()+".processUpdate: " + error);
                        throw new SQLException(error);
                    }
                }
                returned=1;

            } else if (parser instanceof Insert) {
                hackLog.write (getClass().getSimpleName()+".processUpdate: is Insert");
                String table = ((Insert) parser).getTable().getName();
                String patch = checkService(table,"PATCH");
                if (!StringUtil.isValid(patch)) {
                    return returned;
                }
                realSql = query.replace(table,patch);

                RestBasicCredentials credentials = new RestBasicCredentials (0, this.sourceHost.getUser(), this.sourceHost.getPass());
                SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                absTable absTable = sqlStatementProcessor1.runStatement (realSql, "https://"+this.sourceHost.getHost(), credentials);
                // Inserts additionally treat a reply table named "exception" as a failure, taking
                // the message from its first row.
                if (absTable!=null && "exception".equalsIgnoreCase(absTable.getTableName())) {
                    hackLog.write (getClass().getSimpleName()+".processUpdate: " + absTable.getRows().get(0).get("Message"));
                    throw new SQLException((String) absTable.getRows().get(0).get("Message"));
                } else if (absTable!=null && (absTable.getTableName().equalsIgnoreCase("top")) && (absTable.getRows().size()>0)) {
                    absRow row = absTable.getRows().get(0);
                    if (row.containsKey("XXERRORXX")) {
                        String error = (String) row.get("Message");
                        hackLog.write (getClass().getSimpleName()+".processUpdate: " + error);
                        throw new SQLException(error);
                    }
                }

                returned=1;

            } else {
                returned=0;
            }

        } catch (JSQLParserException e) {
            hackLog.write (getClass().getSimpleName()+".processUpdate: JSQLParserException");
            hackLog.write(e);
            // Keeps only the text after the first colon of the parser message, trimmed, so "Parse
            // failed: unexpected token" becomes "unexpected token".
            if (e.getMessage().contains(":")) {
                throw new SQLException (e.getMessage().substring(e.getMessage().indexOf(":")+1).trim());
            } else {
                throw new SQLException(e.getMessage());
            }
        }
        return returned;
    }

    /**
     * Reports 1 without running anything.
     */
    @Override
    public int processPreparedStatement () throws SQLException {
        return 1;
    }

    /**
     * Maps a '#' table name to a "REST_" name built from the first endpoint whose upper-cased
     * method is a suffix of type; with "PATCH", that is a PATCH endpoint. The path is cut before
     * its first "{" and loses a trailing slash, its slashes become underscores, and a dotted
     * segment is rewritten so "REST_x_1.0_items" becomes "REST_x_latest_items". Returns null for
     * names without a trailing '#' or without a matching endpoint.
     */
    private String checkService(String table, String type) {
        String returned=null;
        if (table.endsWith("#")) {
            ReadFusionEndpoints.RestTask task = getTask(table);
            if (task!=null) {
                for (ReadFusionEndpoints.RestEndpoint endpoint : task.endpointList) {
                    if (type.endsWith(endpoint.method.toUpperCase())) {
                        String patchpoint = endpoint.path.substring(0, (endpoint.path.indexOf("{") > 0) ? endpoint.path.indexOf("{") : endpoint.path.length());

                        if (patchpoint.endsWith("/")) {
                            patchpoint = patchpoint.substring(0, patchpoint.length() - 1);
                        }
                        String restEndpoint = "REST_" + patchpoint.replace("/","_");
                        if (restEndpoint.indexOf(".")>0) {
                            String temp = restEndpoint.substring(0,restEndpoint.indexOf("."));
                            String ext = restEndpoint.substring(restEndpoint.lastIndexOf("."));
                            temp = temp.substring(0,temp.lastIndexOf("_")+1) + "latest" + ext.substring(ext.indexOf("_"));
                            restEndpoint = temp;
                        }

                        returned = restEndpoint;
                        break;
                    }
                }
            }
        }
        return returned;
    }

    /**
     * Performs the same rewriting as processUpdate but reports the outcome as a string. Deletes
     * give "1" or "0", inserts and updates give "true" or "false", and any other statement gives
     * "0". Parser failures come back as message text instead of being thrown.
     */
    public String processExecute() throws SQLException {
        hackLog.write (getClass().getSimpleName()+".processExecute: "+ sourceHost);
        int returned=0;
        try {
            String realSql = query;
            SqlStatementProcessor sqlStatementProcessor = new SqlStatementProcessor();
            Statement parser = CCJSqlParserUtil.parse(this.query);
            if (parser instanceof Delete) {
                String table = ((Delete) parser).getTable().getName();

                String patch = checkService(table,"PATCH");
                if (!StringUtil.isValid(patch)) {
                    // A delete with no PATCH-like endpoint returns "0" rather than "false".
                    return returned + "";
                }
                realSql = query.replace(table,patch);

                RestBasicCredentials credentials = new RestBasicCredentials (0, this.sourceHost.getUser(), this.sourceHost.getPass());
                SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                absTable absTable = sqlStatementProcessor1.runStatement (realSql, "https://"+this.sourceHost.getHost(), credentials);
                if (absTable!=null && (absTable.getTableName().equalsIgnoreCase("top")) && (absTable.getRows().size()>0)) {
                    absRow row = absTable.getRows().get(0);
                    if (row.containsKey("XXERRORXX")) {
                        String error = (String) row.get("Message");
                        hackLog.write (getClass().getSimpleName()+".processUpdate: " + error);
                        throw new SQLException(error);
                    }
                }
                returned=1;
            } else if (parser instanceof Insert) {
                String table = ((Insert) parser).getTable().getName();
                String patch = checkService(table,"PATCH");
                if (!StringUtil.isValid(patch)) {
                    return "false";
                }
                realSql = query.replace(table,patch);

                RestBasicCredentials credentials = new RestBasicCredentials (0, this.sourceHost.getUser(), this.sourceHost.getPass());
                SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                absTable absTable = sqlStatementProcessor1.runStatement (realSql, "https://"+this.sourceHost.getHost(), credentials);
                if (absTable!=null && "exception".equalsIgnoreCase(absTable.getTableName())) {
                    throw new SQLException((String) absTable.getRows().get(0).get("Message"));
                } else if (absTable!=null && (absTable.getTableName().equalsIgnoreCase("top")) && (absTable.getRows().size()>0)) {
                    absRow row = absTable.getRows().get(0);
                    if (row.containsKey("XXERRORXX")) {
                        String error = (String) row.get("Message");
                        hackLog.write (getClass().getSimpleName()+".processUpdate: " + error);
                        throw new SQLException(error);
                    }
                }
                return "true";
            } else if (parser instanceof Update) {
                String table = ((Update) parser).getTable().getName();
                String patch = checkService(table,"PATCH");
                if (!StringUtil.isValid(patch)) {
                    return "false";
                }
                realSql = query.replace(table,patch);

                RestBasicCredentials credentials = new RestBasicCredentials (0, this.sourceHost.getUser(), this.sourceHost.getPass());
                SqlStatementProcessor sqlStatementProcessor1 = new SqlStatementProcessor();
                absTable absTable = sqlStatementProcessor1.runStatement (realSql, "https://"+this.sourceHost.getHost(), credentials);
                if (absTable!=null && "exception".equalsIgnoreCase(absTable.getTableName())) {
                    throw new SQLException((String) absTable.getRows().get(0).get("Message"));
                } else if (absTable!=null && (absTable.getTableName().equalsIgnoreCase("top")) && (absTable.getRows().size()>0)) {
                    absRow row = absTable.getRows().get(0);
                    if (row.containsKey("XXERRORXX")) {
                        String error = (String) row.get("Message");
                        hackLog.write (getClass().getSimpleName()+".processUpdate: " + error);
                        throw new SQLException(error);
                    }
                }
                return "true";
            } else {
                returned=0;
            }

        } catch (JSQLParserException e) {
            // Returns the text after the first colon instead of throwing, so callers receive the
            // parser message as the result string.
            if (e.getMessage().contains(":")) {
                return e.getMessage().substring(e.getMessage().indexOf(":")+1).trim();
            } else {
                return e.getMessage();
            }
        }
        return returned+"";
    }

    /**
     * Case-insensitive test for the chunk marker; Locale.ROOT keeps the upper-casing independent
     * of the default locale.
     */
    private boolean isChunking (String sql) {
        if (sql.toUpperCase(Locale.ROOT).contains("/*CHUNK")) {
            return true;
        }
        return false;
    }

    private File validChunkQuery (String sql) throws IOException {
        File returned=null;
        int next = sql.indexOf("*",0);
        while (next>=0) {
            if (next==0) {
                File errorFile = FileUtil.createTempFile("error",".xml");
                FileUtil.writeBytesToFile(errorFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile (errorFile,"<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(errorFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
                return errorFile;
            }
            // A '*' is allowed only when qualified (x.*) or part of a comment marker
            if (sql.charAt(next-1)=='.' || sql.charAt(next-1)=='/' || sql.charAt(next+1)=='/' ) {
               next = sql.indexOf("*",next+1);
            } else {
                File errorFile = FileUtil.createTempFile("error",".xml");
                FileUtil.writeBytesToFile(errorFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile (errorFile,"<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>".getBytes(StandardCharsets.UTF_8));
                FileUtil.appendBytesToFile(errorFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
                return errorFile;
            }
        }
        String chunkOptions = sql.substring(sql.toUpperCase(Locale.ROOT).indexOf("/*CHUNK"));
        int commentEnd = chunkOptions.lastIndexOf("*/");
        String chunkSpec = chunkOptions.substring("/*CHUNK".length(),commentEnd).trim().replaceAll("\\s+",":");
        ArrayList<String> chunkArgs = StringSplitter.split (chunkSpec, ':');
        if (chunkArgs.size()<2) {
            File errorFile = FileUtil.createTempFile("error",".xml");
            FileUtil.writeBytesToFile(errorFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(errorFile, ("<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query must be of the form /*CHUNK [qual].[field] [chunk size]*/</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(errorFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
            return errorFile;
        }

        return returned;
    }

    /**
     * Runs a chunked query one page at a time and merges the pages into one ROWSET file. A
     * validation error returns its error file, and any exception after validation becomes an
     * exception file.
     */
    private File runChunker (String sql, SaasGenericQuery runner) throws SQLException, IOException {
        ArrayList<File> fileChunks=null;
        File returned=null;
        File validCheck = validChunkQuery(sql);
        if (validCheck!=null) {
            return validCheck;
        }

        try {
            // Validates through this processor's own validate, which builds its own
            // SaasGenericQuery, before any report runs.
            validate (false);

            String chunkOptions = sql.substring(sql.toUpperCase(Locale.ROOT).indexOf("/*CHUNK"));
            int commentEnd = chunkOptions.lastIndexOf("*/");
            String chunkSpec = chunkOptions.substring("/*CHUNK".length(),commentEnd).trim().replaceAll("\\s+",":");
            ArrayList<String> chunkArgs = StringSplitter.split (chunkSpec, ':');
            String realSql = "SELECT * FROM (";
            int startVal = sql.toUpperCase(Locale.ROOT).indexOf("SELECT");
            realSql += "SELECT CEIL((dense_rank() OVER(order by " + chunkArgs.get(0) + ")) / " + chunkArgs.get(1) + ") BRIDGE_CHUNK, ";
            realSql += sql.substring(startVal+"SELECT".length()).replaceAll(";","");
            realSql += " ) WHERE BRIDGE_CHUNK=<<chunk>>";
            int count=1;
            fileChunks = new ArrayList();
            // Requests chunk 1, 2, 3 and so on; each raw reply is cut down to the content between
            // the ROWSET tags and then deleted. A remainder of 20 bytes or fewer counts as an
            // empty chunk and ends the loop, so the loop finishes only once a chunk number returns
            // no rows.
            while (true) {
               File temp = runner.runReport (null, "xml", Base64Util.encode64(realSql.replaceAll("<<chunk>>", Integer.toString(count))));
               File cleaned = FileUtil.contentBetween("<ROWSET>","</ROWSET>",temp);
               FileUtil.delete(temp);
               if (cleaned.length()>20) {
                   fileChunks.add(cleaned);
                   count++;
                   // After each kept chunk the cancel flag is checked; when it is set, the chunk
                   // files collected so far are deleted and the loop stops.
                   synchronized (stopChunker) {
                       if (stopChunker) {
                           for (File chunk : fileChunks) {
                               FileUtil.delete(chunk);
                           }
                           break;
                       }
                   }
               } else {
                   break;
               }
            }
            return mergeFiles (fileChunks);
        } catch (IOException e) {
            returned = makeExceptionFile (e);
        } catch (XMLException e) {
            returned = makeExceptionFile (e);
        } catch (OracleSaasException e) {
            returned = makeExceptionFile (e);
        } catch (Exception e) {
            returned = makeExceptionFile (e);
        } catch (Throwable th) {
            returned = makeExceptionFile (th);
        }
        return returned;
    }

    /**
     * Wraps the chunk files in a single ROWSET in list order, deleting each chunk once
     * FileUtil.mergeFiles has taken it in; an empty list yields just "<ROWSET></ROWSET>".
     */
    private File mergeFiles (ArrayList<File> files) throws IOException {
        File returned = FileUtil.createTempFile("data",".xml");
        FileUtil.writeBytesToFile(returned, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
        for (File fileX : files) {
            FileUtil.mergeFiles(returned, fileX);
            FileUtil.delete(fileX);
        }
        FileUtil.appendBytesToFile (returned,"</ROWSET>".getBytes(StandardCharsets.UTF_8));
        return returned;
    }
}
