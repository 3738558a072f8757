/*
 * Routes one request through a processor chosen by connection type. processRequest has
 * getProcessor build a processor from the shared ConnectionBean and the request's query and
 * parameters, then dispatches on the request type to a helper. Each helper runs the processor and
 * writes the outcome back into the same JdbcRequestBean. Query output goes into the result file,
 * counts and execute output go into the statement result, and QUERYDATA output is converted from
 * the XML file to JSON text.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleBI;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleSaaS;
import com.lorrevex.cloudjdbc.oracle.SaasCatalog;
import com.lorrevex.cloudjdbc.oracle.SaasGenericQuery;
import com.lorrevex.cloudjdbc.oracle.absJdbcProcessor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Performs actions locally on jdbc object/s
 */

public class JdbcProcessor {

    /**
     * Set by the one-argument constructor and left null by the no-argument one; getProcessor reads
     * its type on every request.
     */
    private ConnectionBean connectionBean;

    public JdbcProcessor() {
    }

    public JdbcProcessor(ConnectionBean connectionBean){
        this.connectionBean = connectionBean;
    }

    /**
     * Builds a catalog and a generic query for the current connection, marks the query invalidated
     * and sets isVersion2 on the catalog. Both objects are local and are dropped when the method
     * returns.
     */
    public void close() throws SQLException {
        // for catalogs
        SaasCatalog sc = new SaasCatalog(connectionBean);
        SaasGenericQuery gq = new SaasGenericQuery(connectionBean);
        gq.setInvalidated();
        sc.isVersion2 = true;
    }

    /**
     * This method routes the processing of a jdbc request
     * to the processor for the connection type
     *
     * @param jdbcRequestBean - the request
     * @return - the same request bean with the results set
     */
    public JdbcRequestBean processRequest(JdbcRequestBean jdbcRequestBean) throws SQLException {
        hackLog.write(getClass().getSimpleName() + ".processRequest: processing request type [" + jdbcRequestBean.getRequestType() + "]");
        // The processor is built before the type is checked, so it is created even for RESULT and
        // RESULTCANCEL requests, which never use it.
        absJdbcProcessor jdbcProcessor = getProcessor(connectionBean, jdbcRequestBean);
        // Type matching ignores case; an unrecognised type falls through every branch and the bean
        // is returned unchanged.
        if ("RESULTCANCEL".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            // do nothing with this because resultcancel is ignored
            // need to return the bean

        } else if ("RESULT".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            // do nothing with this because result is ignored
            // need to return the bean

        } else if ("RESET".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            jdbcProcessor.validate(true);
        } else if ("QUERY".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {

            processQuery(jdbcProcessor, jdbcRequestBean);

            // For a chunked query the bean carries the status "running", with the processor's
            // query UUID as its statement string.
            if (jdbcProcessor.checkChunking()) {
                jdbcRequestBean.setStatementResult("running");
                jdbcRequestBean.setStatementString(jdbcProcessor.getQueryUUID());
            }
        } else if ("UPDATE".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            processUpdate(jdbcProcessor, jdbcRequestBean);

        } else if ("PSTMNT".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            processPreparedStatement(jdbcProcessor, jdbcRequestBean);
        } else if ("EXECUTE".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            processExecute(jdbcProcessor, jdbcRequestBean);
        } else if ("QUERYDATA".equalsIgnoreCase(jdbcRequestBean.getRequestType())) {
            // requires IOException also
            try {
                // The JSON text becomes the statement result, and an IOException from reading the
                // file is wrapped in SQLException so the method throws only SQLException.
                jdbcRequestBean.setStatementResult(processQueryData(jdbcProcessor, jdbcRequestBean));
            } catch (IOException ioe) {
                throw new SQLException(ioe);
            }
        }

        return jdbcRequestBean;
    }

    /**
     * Without chunking a null file becomes the generic error file; with chunking a null file is
     * stored as it is.
     */
    private void processQuery(absJdbcProcessor jdbcProcessor, JdbcRequestBean jdbcRequestBean) throws SQLException {
        hackLog.write(getClass().getSimpleName() + ".processQuery: processor [" + jdbcProcessor.getProcessorType() + "]");

        // Process the query and resultset
        File outputFile = jdbcProcessor.processQuery();

        // if no response we need to send a bad news file
        if (!jdbcProcessor.checkChunking() && outputFile == null) {
            outputFile = absJdbcProcessor.makeExceptionFile("Error", "The request completed with an error.");
        }

        jdbcRequestBean.setResultFile(outputFile);
    }

    /**
     * Unlike processQuery, this ignores chunking, so a null file always becomes the error file.
     * The XML is read with the platform default charset and the temp file is deleted before the
     * text is converted to JSON.
     */
    private String processQueryData(absJdbcProcessor jdbcProcessor, JdbcRequestBean jdbcRequestBean) throws SQLException, IOException {
        // Process the query and resultset
        File outputFile = jdbcProcessor.processQuery();

        if (outputFile == null) {
            outputFile = absJdbcProcessor.makeExceptionFile("Error", "The request completed with an error.");
        }

        String xmlData = new String(FileUtil.fileToBytes(outputFile));
        FileUtil.delete(outputFile);
        String jsonData = JsonUtil.xmlToSimpleJson(xmlData);

        return jsonData;
    }

    private void processUpdate(absJdbcProcessor jdbcProcessor, JdbcRequestBean jdbcRequestBean) throws SQLException {
        hackLog.write(getClass().getName() + ".processUpdate [" + (jdbcProcessor==null?"null processor":"READY") + "]");
        int response = jdbcProcessor.processUpdate();
        // A count of 3 is stored as the string "3".
        jdbcRequestBean.setStatementResult(Integer.toString(response));
    }

    private void processPreparedStatement(absJdbcProcessor jdbcProcessor, JdbcRequestBean jdbcRequestBean) throws SQLException {
        int response = jdbcProcessor.processPreparedStatement();
        jdbcRequestBean.setStatementResult(Integer.toString(response));
    }

    private void processExecute(absJdbcProcessor jdbcProcessor, JdbcRequestBean jdbcRequestBean) throws SQLException {
        String response = jdbcProcessor.processExecute();
        jdbcRequestBean.setStatementResult(response);
    }

    /**
     * Only the "saas" and "saas2" types, compared ignoring case, map to processors, and every
     * other type yields null. Each processor gets the connection, the request's query and
     * parameters, and the connection's isLimited flag as its restriction flag.
     */
    private absJdbcProcessor getProcessor(ConnectionBean connectionBean, JdbcRequestBean jdbcRequestBean) throws SQLException {
        // null if the connection type is unknown
        absJdbcProcessor jdbcProcessor = null;
        hackLog.write(getClass().getSimpleName() + ".getProcessor: connect type [" + connectionBean.getType() + "]");
        if ("saas".equalsIgnoreCase(connectionBean.getType())) {
            jdbcProcessor = new ProcessorOracleSaaS(connectionBean, jdbcRequestBean.getQuery(), jdbcRequestBean.getParameters(), connectionBean.isLimited());
        } else if ("saas2".equalsIgnoreCase(connectionBean.getType())) {
            jdbcProcessor = new ProcessorOracleBI(connectionBean, jdbcRequestBean.getQuery(), jdbcRequestBean.getParameters(), connectionBean.isLimited());
        }

        return jdbcProcessor;
    }
}
