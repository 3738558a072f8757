package com.fenvenex.utilities.parser.rest.impl;

import com.fenvenex.utilities.Base64Util;

/**
 * Basic authentication: user name and password.
 */
public class RestBasicCredentials extends absRestCredentials {

    private String username;
    private String password;

    public RestBasicCredentials(int type) {
        super(type);
    }

    public RestBasicCredentials(int type, String username, String password) {
        super(type);
        this.username = username;
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getCredentials() {
        return "Basic " + Base64Util.encode64(username + ":" + password);
    }
}
