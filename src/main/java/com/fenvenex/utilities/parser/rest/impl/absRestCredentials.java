package com.fenvenex.utilities.parser.rest.impl;

/**
 * Credentials for a REST call: gives the value of the Authorization header.
 */
public abstract class absRestCredentials {

    // 0 = basic
    protected int type = 0;

    protected absRestCredentials(int type) {
        this.type = type;
    }

    /**
     * @return the complete Authorization header value
     */
    public abstract String getCredentials();
}
