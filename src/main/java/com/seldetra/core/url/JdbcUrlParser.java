package com.seldetra.core.url;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.util.Strings;

/**
 * Reads the JDBC URL the connection dialog hands over.
 *
 * <p>Before it is trusted for a host, the URL is checked for
 * <code>sqlserver</code>; such a URL is never accepted.
 */
public final class JdbcUrlParser {

    /** The Sybase port SQL Developer writes when it cannot read one from the URL. */
    private static final String SQLDEV_DEFAULT_SYBASE_PORT = "5000";

    /** The {@code -- not selected --} placeholder SQL Developer puts in its catalog box. */
    private static final String NO_CATALOG_SELECTED = "-- not selected --";

    private JdbcUrlParser() {
    }

    /** True for the URLs this driver can do something with. */
    public static boolean accepts(String url) {
        if (Strings.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase();

        // The guard that matters: a URL carrying sqlserver is never ours,
        // whatever its first characters say.
        if (lower.contains("sqlserver")) {
            return false;
        }

        // Matched on lowercased text, so the scheme is case-insensitive. The second and third
        // prefixes have no trailing colon, so anything that extends them also matches.
        return lower.startsWith("jdbc:seldetra:")
                || lower.startsWith("jdbc:twoewes:saas")
                || lower.startsWith("jdbc:jtds:sybase");
    }

    /**
     * Parses a URL. Throws {@link MalformedUrlException} with a user-facing
     * message when the URL is missing, not one of ours, or names no host.
     */
    public static JdbcUrl parse(String url) throws MalformedUrlException {
        if (Strings.isEmpty(url)) {
            throw new MalformedUrlException(FdbcError.URL_NOT_SUPPLIED.message());
        }

        String text = url.trim();
        String afterScheme = stripScheme(text);
        afterScheme = stripLeaders(afterScheme);

        if (Strings.isEmpty(afterScheme)) {
            throw new MalformedUrlException(FdbcError.URL_NO_HOST.message(url));
        }

        if (looksLikePastedBrowserUrl(afterScheme)) {
            return parsePasted(afterScheme);
        }
        return parsePlain(afterScheme);
    }

    /** Strips whichever scheme the URL carries, refusing SQL Server outright. */
    private static String stripScheme(String url) throws MalformedUrlException {
        String lower = url.toLowerCase();

        // Repeated here because parse can be called without accepts having been asked first.
        if (lower.contains("sqlserver")) {
            throw new MalformedUrlException(FdbcError.URL_SQL_SERVER.message(url));
        }

        for (String prefix : new String[] { "jdbc:seldetra:", "jdbc:twoewes:saas",
                "jdbc:jtds:sybase" }) {
            if (lower.startsWith(prefix)) {
                // Cut from the original text, so the rest keeps its case.
                return url.substring(prefix.length());
            }
        }
        throw new MalformedUrlException(FdbcError.URL_NOT_OURS.message(url));
    }

    /** Strips stray ':', '@' and '/' characters from the start. */
    private static String stripLeaders(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ':' || c == '@' || c == '/') {
                i++;
            } else {
                break;
            }
        }
        return text.substring(i);
    }

    private static boolean looksLikePastedBrowserUrl(String text) {
        String lower = text.toLowerCase();
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /**
     * A full http(s) URL, typed or copied out of a browser's address bar. The
     * port may be missing or may be the Sybase default, and the host may be
     * only a login host ({@code login-*} or {@code login.*}).
     *
     * <p>So this takes what the URL knows for certain, and flags what it does
     * not: a login host is left out and the result marked as needing
     * resolution.
     */
    private static JdbcUrl parsePasted(String url) throws MalformedUrlException {
        String text = url;

        // A port, if the URL was whole.
        String port = null;
        int portSeparator = text.lastIndexOf(':');
        // The colon must lie beyond index 8, so the scheme's own colon is never read as a port
        // separator.
        if (portSeparator > "https://".length()) {
            String afterPort = text.substring(portSeparator + 1);
            // Taken from the last colon, this finds a port only at the very end of the URL. A port
            // followed by a path is picked up from the authority below.
            if (Strings.isDigits(afterPort)) {
                port = afterPort;
                text = text.substring(0, portSeparator);
            }
        }

        // The host, if the URL still had one.
        String afterScheme = text.substring(text.indexOf("//") + 2);
        int slash = afterScheme.indexOf('/');
        String authority = slash < 0 ? afterScheme : afterScheme.substring(0, slash);

        String host = authority;
        String portFromAuthority = null;
        int colon = authority.indexOf(':');
        if (colon > 0) {
            String candidate = authority.substring(colon + 1);
            if (Strings.isDigits(candidate)) {
                portFromAuthority = candidate;
            }
            host = authority.substring(0, colon);
        }

        if (Strings.isEmpty(host)) {
            throw new MalformedUrlException(FdbcError.URL_NO_HOST_IN_PASTE.message(url));
        }

        // A port in the authority wins over one found at the end of the URL.
        port = Strings.orElse(portFromAuthority, port);
        port = normalizePort(port);

        // A login-* host is a login host, not the catalog server.
        String lower = host.toLowerCase();
        // A login host is not kept. The pasted URL is kept so the real host can be resolved later.
        if (lower.startsWith("login-") || lower.startsWith("login.")) {
            // Pasted URLs never carry a database.
            return new JdbcUrl(null, port, null, url, true);
        }
        return new JdbcUrl(host, port, null, url, false);
    }

    /**
     * The components can arrive with a missing database, a trailing
     * semicolon block, or the "not selected" placeholder in the catalog box.
     */
    private static JdbcUrl parsePlain(String rest) throws MalformedUrlException {
        String text = rest;

        // Strip a trailing semicolon block: jdbc:...host:5036;schema=x
        int semicolon = text.indexOf(';');
        if (semicolon >= 0) {
            text = text.substring(0, semicolon);
        }

        String database = null;
        int slash = text.indexOf('/');
        if (slash >= 0) {
            // "host:443/" leaves an empty tail, which is read as no database.
            database = Strings.trimToNull(text.substring(slash + 1));
            text = text.substring(0, slash);
        }

        String port = null;
        // A non-numeric port is dropped, but the host is still cut at the colon.
        int colon = text.indexOf(':');
        if (colon >= 0) {
            String candidate = text.substring(colon + 1);
            if (Strings.isDigits(candidate)) {
                port = candidate;
            }
            text = text.substring(0, colon);
        }

        String host = Strings.trimToNull(text);

        // SQL Developer puts "-- not selected --" in its catalog box until one
        // is chosen, and passes it along as if it were a database name.
        if (NO_CATALOG_SELECTED.equalsIgnoreCase(database)) {
            database = null;
        }

        // With no host, or localhost, the database part is taken as the host.
        if (host == null || "localhost".equalsIgnoreCase(host)) {
            host = database;
        }
        if (Strings.isEmpty(host)) {
            throw new MalformedUrlException(FdbcError.URL_NO_HOST.message(rest));
        }

        return new JdbcUrl(host, normalizePort(port), database, null, false);
    }

    /** A blank port or the Sybase default becomes the HTTPS port. */
    private static String normalizePort(String port) {
        // A null port, an empty port or "5000" becomes "443". Any other value passes through
        // unchanged.
        if (Strings.isEmpty(port) || SQLDEV_DEFAULT_SYBASE_PORT.equals(port)) {
            return "443";
        }
        return port;
    }
}
