/*
 * Holds one connection's host, port, user, password, type and database, plus a limited flag, a
 * headless flag and requester certificate values. JdbcProcessor reads the type to choose a
 * processor and passes isLimited on as that processor's restriction flag.
 */
package com.lorrevex.cloudjdbc.util;

public class ConnectionBean {
    
    private String host;
    private String port;
    private String user;
    private String pass;
    private String type;
    /**
     * Defaults to empty, but the seven-argument constructor overwrites it with whatever is passed,
     * including null.
     */
    private String database = "";
    /**
     * Has no setter, so only the seven-argument constructor sets it; the no-argument constructor
     * leaves it false.
     */
    private boolean isLimited;
    /**
     * Public as well as reachable through isHeadless and setHeadless, and both routes share this
     * one value.
     */
    public boolean headless;

    // requestor connection info
    private String pubCert = "";
    /**
     * Like pubCert and the two fields below, this starts as an empty string rather than null until
     * set.
     */
    private String fingerprint = "";
    private String privCert = "";      // holds requestor private cert
    private String certUUID = "";      // holds uuid of cert record
    
    public ConnectionBean() {
    }
    
    public ConnectionBean(String host, String port, String user, String pass, String type, boolean isLimited,  String database) {
        this.setHost(host);
        this.setPort(port);
        this.setUser(user);
        this.setPass(pass);
        this.setType(type);
        this.setDatabase(database);
        this.isLimited = isLimited;
    }
    
    public boolean isHeadless() {
        return headless;
    }
    
    public void setHeadless(boolean headless) {
        this.headless = headless;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public String getPort() {
        return port;
    }
    
    public void setPort(String port) {
        this.port = port;
    }
    
    public String getUser() {
        return user;
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public String getPass() {
        return pass;
    }
    
    public void setPass(String pass) {
        this.pass = pass;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setDatabase(String database) {
        this.database = database;
    }
    
    public String getDatabase() {
        return database;
    }

    public boolean isLimited() {
        return isLimited;
    }

    public String getPubCert() {
        return pubCert;
    }

    public void setPubCert(String pubCert) {
        this.pubCert = pubCert;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getPrivCert() {
        return privCert;
    }

    public void setPrivCert(String privCert) {
        this.privCert = privCert;
    }

    public void setCertUUID(String certUUID) { this.certUUID = certUUID; }

    public String getCertUUID() { return certUUID; }

    @Override
    public String toString() {
        // Joins type, host, port and user with colons, for example "saas:h1:443:u1". The password,
        // database and certificate fields are left out.
        return type + ":" + host + ":" + port + ":" + user;
    }
    
}
