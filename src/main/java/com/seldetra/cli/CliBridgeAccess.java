package com.seldetra.cli;

import com.seldetra.core.url.JdbcUrl;
import com.seldetra.core.url.JdbcUrlParser;

import java.util.List;
import java.util.Locale;

/**
 * Public access to the saved connections for code outside this package.
 */
public final class CliBridgeAccess {

    private CliBridgeAccess() {
    }

    public static List<String> names() throws Exception {
        return ConnectionStore.load().names();
    }

    /** Null when the store does not have this connection. */
    public static Saved connection(String name) throws Exception {
        ConnectionStore store = ConnectionStore.load();
        // A null name returns null, but the file is still loaded and checked first.
        return name == null || !store.exists(name) ? null
                : new Saved(store.host(name), store.user(name), store.password(name));
    }

    public static void save(String name, String address, String user, String password) throws Exception {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("A connection needs a name.");
        }
        ConnectionStore store = ConnectionStore.load();
        // The address is reduced before anything is stored, so an unreadable address throws and
        // the file stays as it was.
        store.put(name, hostOf(address), user, password);
        store.save();
    }

    public static boolean remove(String name) throws Exception {
        ConnectionStore store = ConnectionStore.load();
        // The file is rewritten only when something was actually removed.
        if (name == null || !store.remove(name)) {
            return false;
        }
        store.save();
        return true;
    }

    /**
     * Reduces what the user typed to the instance host it names.
     *
     * <p>An address without a {@code jdbc:} prefix is read as a Fusion DB
     * Connect URL.  A sign-in address, which still needs resolution, is
     * refused.</p>
     *
     * <p>The exceptions carry the sentence to show, so the CLI prints what the
     * user can act on rather than a stack trace.</p>
     */
    public static String hostOf(String addressTheUserEntered) {
        if (addressTheUserEntered == null || addressTheUserEntered.isBlank()) {
            throw new IllegalArgumentException("No Fusion address given.");
        }
        String address = addressTheUserEntered.trim();
        // The prefix check ignores case, so "JDBC:..." is kept as typed, while "myhost" becomes
        // "jdbc:seldetra:@myhost".
        String url = address.toLowerCase(Locale.ROOT).startsWith("jdbc:")
                ? address : "jdbc:seldetra:@" + address;
        JdbcUrl parsed;
        try {
            parsed = JdbcUrlParser.parse(url);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Could not read [" + address + "] as a Fusion address: " + e.getMessage(), e);
        }
        // A parsed address without a host is refused the same way as one that needs resolution.
        if (parsed.needsResolution() || parsed.host() == null) {
            throw new IllegalArgumentException(
                    "That is a sign-in address, not a Fusion instance.\n\n"
                            + "Sign in first, then use the address you land on.");
        }
        return parsed.host();
    }

    /** One saved connection, with the password already decrypted. */
    public static final class Saved {
        private final String host;
        private final String user;
        private final String password;

        Saved(String host, String user, String password) {
            this.host = host;
            this.user = user;
            this.password = password;
        }

        public String host() {
            return host;
        }

        public String user() {
            return user;
        }

        public String password() {
            return password;
        }
    }
}
