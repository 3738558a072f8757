/*
 * Carries one request to JdbcProcessor and its outcome back. The type, query and parameter strings
 * go in, and depending on the type the processor fills the statement result, the statement string
 * or the result file.
 */
package com.lorrevex.cloudjdbc.util;

import java.io.File;

public class JdbcRequestBean {

    private String requestType;
    private String query;
    private String parameters;
    /**
     * Holds an update or prepared-statement count as decimal text, execute output, QUERYDATA JSON,
     * or "running" for a chunked query.
     */
    private String statementResult;
    /**
     * Set to the query UUID only for a chunked QUERY request.
     */
    private String statementString;
    private File resultFile;
    private boolean isError = false;

    public JdbcRequestBean() {
    }

    /**
     * Parameters are null in this form.
     */
    public JdbcRequestBean(String requestType, String query) {
        this.setRequestType(requestType);
        this.setQuery(query);
        this.setParameters(null);
    }

    public JdbcRequestBean(String requestType, String query, String parameters) {
        this.setRequestType(requestType);
        this.setQuery(query);
        this.setParameters(parameters);
    }

    /**
     * Always returns an empty string; no field contributes to it.
     */
    public String getJson() {
        String request = "";
        return request;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getStatementString() {
        return statementString;
    }

    public void setStatementString(String statementString) {
        this.statementString = statementString;
    }

    public String getStatementResult() {
        return statementResult;
    }

    public void setStatementResult(String statementResult) {
        this.statementResult = statementResult;
    }

    public File getResultFile() {
        return resultFile;
    }

    public void setResultFile(File resultFile) {
        this.resultFile = resultFile;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public boolean isError() {
        return isError;
    }
}
