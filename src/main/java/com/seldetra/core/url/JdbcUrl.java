package com.seldetra.core.url;

/**
 * A JDBC URL broken into the pieces a connect needs.
 *
 * <p>Two shapes arrive here. One is a plain URL -
 * {@code jdbc:seldetra://host:443/database}. The other is a URL
 * copied out of a browser, whose host may be only a login host
 * ({@code login-*} or {@code login.*}). That shape needs its host resolved
 * before it can be used; {@link #needsResolution()} says when.
 */
public final class JdbcUrl {

    private final String host;
    private final String port;
    private final String database;

    /** The full URL pasted by the user, when one was. */
    private final String pastedUrl;
    /**
     * As built by JdbcUrlParser, this is true only together with a null host.
     */
    private final boolean needsResolution;

    /**
     * Instances are made only in this package: JdbcUrlParser builds them and withHost copies them.
     */
    JdbcUrl(String host, String port, String database, String pastedUrl, boolean needsResolution) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.pastedUrl = pastedUrl;
        this.needsResolution = needsResolution;
    }

    /** Null when the URL could not name a host - see {@link #needsResolution()}. */
    public String host() {
        return host;
    }

    public String port() {
        return port;
    }

    /** Null when the URL names no catalog. */
    public String database() {
        return database;
    }

    /** The whole URL as originally pasted, or null when it was not. */
    public String pastedUrl() {
        return pastedUrl;
    }

    /**
     * True when the URL identified the server only loosely and the host has
     * still to be found.
     */
    public boolean needsResolution() {
        return needsResolution;
    }

    /** A copy of this URL with the resolved host filled in. */
    public JdbcUrl withHost(String resolvedHost) {
        // Clears needsResolution. The port, database and pasted URL carry over unchanged.
        return new JdbcUrl(resolvedHost, port, database, pastedUrl, false);
    }

    @Override
    public String toString() {
        // The pasted URL is left out of this text.
        return "JdbcUrl[host=" + host + ", port=" + port + ", database=" + database
                + (needsResolution ? ", needsResolution" : "") + "]";
    }
}
