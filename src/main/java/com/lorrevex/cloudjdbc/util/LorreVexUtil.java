/*
 * Wraps each database action as a request bean tagged with a request type string (RESET, QUERY,
 * UPDATE or EXECUTE) and hands it to a new JdbcProcessor built from the given connection bean. The
 * response bean is then turned into a result file, a row count or a flag. The prepared variants
 * first serialise their numbered parameters into an XML fragment that is set on the request. Each
 * database call builds its own processor, so this object holds no connection state. Failures
 * surface as SecurityAccessException, except in the prepared update and prepared execute paths,
 * which rethrow SQLException.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.SecurityAccessException;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

public class LorreVexUtil {
    private String nonce = null;
    private Boolean stopProcessing = false;
    public String getVersion(){
        return tuImplConstants.TE_UTIL_VERSION;
    }

    /**
     * Builds a processor for the connection bean only to close it. An SQLException is logged with
     * its message and stack trace and is not rethrown, so the caller gets no signal that the close
     * failed.
     */
    public void close(ConnectionBean connBean){
        try {
            JdbcProcessor proc = new JdbcProcessor(connBean);
            proc.close();
        } catch (SQLException ex) {
            hackLog.write(this.getClass().getSimpleName() + ".close: " + ex.getMessage());
            hackLog.write(ex);
        }
    }
    public void cancel(){
        synchronized (this.stopProcessing){
            stopProcessing=true;
        }
    }

    /**
     * Sends a RESET request with no query. The response is not inspected, so the result is true
     * whenever processRequest returns, and any SQLException is logged and rethrown as
     * SecurityAccessException.
     */
    public boolean reset(ConnectionBean connBean) throws SecurityAccessException {
        try {
            hackLog.write(this.getClass().getSimpleName() + ".reset:  starting");
            JdbcProcessor proc = new JdbcProcessor(connBean);
            JdbcRequestBean requestBean = new JdbcRequestBean(null, null);
            requestBean.setRequestType("RESET");
            requestBean = proc.processRequest(requestBean);
            hackLog.write(this.getClass().getSimpleName() + ".reset:  done");
            return true;
        } catch (SQLException ex) {
            hackLog.write(ex);
            throw new SecurityAccessException(ex.getMessage(),ex);
        }
    }

    /**
     * Sends the text as a QUERY request and returns the response's result file as is; the file is
     * neither checked nor opened here.
     */
    public File runQuery(ConnectionBean connBean, String query) throws SecurityAccessException {
        try {
            JdbcRequestBean requestBean = new JdbcRequestBean(null, null);
            requestBean.setQuery(query);
            requestBean.setRequestType("QUERY");

            JdbcProcessor processor = new JdbcProcessor(connBean);
            JdbcRequestBean responseBean = processor.processRequest(requestBean);

            File resultFile = responseBean.getResultFile();
            return resultFile;
        } catch (SQLException ex) {
            throw new SecurityAccessException(ex.getMessage(), ex);
        }
    }
    public File runPreparedQuery(ConnectionBean connBean, String preparedStatement, HashMap<Integer, Object> params) throws SecurityAccessException {
        try {
            hackLog.write( this.getClass().getSimpleName() + ".runPreparedQuery: starting " + connBean.toString());
            String stParams = "<params>";
            String completeParams=null;
            // An empty map yields an empty string rather than an empty params element. Otherwise
            // each entry becomes a parm element holding the key in num and the value's toString,
            // escaped by StringUtil.xmlEscape, in value. A null map or a null value throws
            // NullPointerException, which the SQLException catch does not handle.
            if (params.size()==0){
                completeParams="";
            }
            else {
                Set<Integer> keys = params.keySet();
                // HashMap iteration order is not defined, so the num element, not the position in
                // the fragment, carries each parameter's index.
                for (Integer k : keys) {
                    stParams += "<parm><num>" + k + "</num><value>" + StringUtil.xmlEscape(params.get(k).toString()) + "</value></parm>";
                }
                completeParams = stParams + "</params>";
            }
            hackLog.write( this.getClass().getSimpleName() + ".runPreparedQuery: parameters " + completeParams);
            JdbcRequestBean requestBean = new JdbcRequestBean(null, null);
            requestBean.setQuery(preparedStatement);
            requestBean.setRequestType("QUERY");
            requestBean.setParameters(completeParams);

            JdbcProcessor processor = new JdbcProcessor(connBean);
            hackLog.write( this.getClass().getSimpleName() + ".runPreparedQuery: processing request");
            JdbcRequestBean responseBean = processor.processRequest(requestBean);

            File resultFile = responseBean.getResultFile();
            // The result file's path is logged before returning, so the response must carry a file
            // here.
            hackLog.write( this.getClass().getSimpleName() + ".runPreparedQuery: result file [" + resultFile.getAbsolutePath()+ "]");
            return resultFile;
        } catch (SQLException ex) {
            throw new SecurityAccessException(ex.getMessage(), ex);
        }
    }
    public int runUpdate(ConnectionBean connBean, String stmt) throws SecurityAccessException {
        try {
            JdbcRequestBean requestBean = new JdbcRequestBean(null, null);
            requestBean.setQuery(stmt);
            requestBean.setRequestType("UPDATE");

            JdbcProcessor processor = new JdbcProcessor(connBean);
            JdbcRequestBean responseBean = processor.processRequest(requestBean);

            // The statement result must be a decimal count. Integer.parseInt throws
            // NumberFormatException for anything else, including null, and that exception passes
            // through uncaught.
            int updated = Integer.parseInt(responseBean.getStatementResult());
            return updated;
        } catch (SQLException ex) {
            throw new SecurityAccessException(ex.getMessage(), ex);
        }
    }
    /**
     * Uses the same parameter encoding and UPDATE request as runPreparedQuery, but a failure is
     * rethrown as a new SQLException wrapping the original instead of as SecurityAccessException.
     */
    public int runPreparedUpdate(ConnectionBean connBean, String preparedStatement, HashMap<Integer, Object> params) throws SQLException {
        try {
            String stParams = "<params>";
            String completeParams=null;
            if (params.size()==0){
                completeParams="";
            }
            else {
                Set<Integer> keys = params.keySet();
                for (Integer k : keys) {
                    stParams += "<parm><num>" + k + "</num><value>" + StringUtil.xmlEscape(params.get(k).toString()) + "</value></parm>";
                }
                completeParams = stParams + "</params>";
            }
            JdbcRequestBean requestBean = new JdbcRequestBean(null, null);
            requestBean.setQuery(preparedStatement);
            requestBean.setRequestType("UPDATE");
            requestBean.setParameters(completeParams);
            JdbcProcessor processor = new JdbcProcessor(connBean);
            JdbcRequestBean responseBean = processor.processRequest(requestBean);

            int updated = Integer.parseInt(responseBean.getStatementResult());
            return updated;
        } catch (SQLException ex) {
            throw new SQLException(ex);
        }
    }
    /**
     * Always throws; only the prepared form below sends EXECUTE requests.
     */
    public boolean runExecute(ConnectionBean connBean, String stmt) throws SecurityAccessException {
        throw new SecurityAccessException("Not Implemented");
    }
    /**
     * Sends the statement both as the query and as the statement string, with type EXECUTE and the
     * encoded parameters.
     */
    public boolean runPreparedExecute(ConnectionBean connBean, String preparedStatement, HashMap<Integer, Object> params) throws SQLException {
        try {
            String stParams = "<params>";
            String completeParams=null;
            if (params.size()==0){
                completeParams="";
            }
            else {
                Set<Integer> keys = params.keySet();
                for (Integer k : keys) {
                    stParams += "<parm><num>" + k + "</num><value>" + StringUtil.xmlEscape(params.get(k).toString()) + "</value></parm>";
                }
                completeParams = stParams + "</params>";
            }

            JdbcRequestBean requestBean = new JdbcRequestBean(null, null);
            requestBean.setQuery(preparedStatement);
            requestBean.setParameters(completeParams);
            requestBean.setStatementString(preparedStatement);
            requestBean.setRequestType("EXECUTE");
            JdbcProcessor processor = new JdbcProcessor(connBean);
            JdbcRequestBean responseBean = processor.processRequest(requestBean);
            hackLog.write("runPreparedExecute: " + responseBean.getStatementString());
            // Success is a statement result of "true" in any case, or "1". Any other value, null
            // included, becomes an SQLException whose message is that value, so this method never
            // returns false. The catch then rethrows a fresh SQLException that keeps only the
            // message and drops the cause.
            if ("true".equalsIgnoreCase(responseBean.getStatementResult())) {
                return true;
            } else if ("1".equalsIgnoreCase(responseBean.getStatementResult())) {
                return true;
            } else {
                throw new SQLException(responseBean.getStatementResult());
            }
        } catch (SQLException ex) {
            throw new SQLException(ex.getMessage());
        }
    }
}
