package com.seldetra.cli;

import com.seldetra.core.util.Secret;
import com.seldetra.license.PodsSeen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The saved-connections file.
 *
 * <p>One {@code .properties} file with {@code <name>.host}, {@code
 * <name>.user} and an encrypted {@code <name>.password} per connection.  A file
 * that other users can read or write is not used.</p>
 */
final class ConnectionStore {

    static final String FILE_NAME = "connections.properties";

    /** System property that overrides the directory holding the file. */
    static final String PROP_CONFIG_DIR = "fdbc.config.dir";

    private final Properties props;

    private ConnectionStore(Properties props) {
        this.props = props;
    }

    /** Where the file lives: the override directory, or {@code ~/.seldetra}. */
    static Path path() {
        String override = System.getProperty(PROP_CONFIG_DIR);
        // A blank override is ignored, and a non-blank one is trimmed before use.
        Path dir = override != null && !override.isBlank()
                ? Path.of(override.trim())
                : Path.of(System.getProperty("user.home"), ".seldetra");
        return dir.resolve(FILE_NAME);
    }

    static ConnectionStore load() throws StoreException {
        Path file = path();
        // A missing file loads as an empty store without a permission check; the first save
        // creates it.
        if (!Files.exists(file)) {
            return new ConnectionStore(new Properties());
        }

        // The permission check runs before reading, so the passwords in an exposed file are never
        // loaded.
        refuseIfReadableByOthers(file);

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new StoreException("Could not read " + file + ": " + e.getMessage(), e);
        }
        return new ConnectionStore(props);
    }

    private static void refuseIfReadableByOthers(Path file) throws StoreException {
        Set<PosixFilePermission> perms;
        try {
            // Filesystems without POSIX attributes, such as those on Windows, throw here, and the
            // file is then used unchecked.
            perms = Files.getPosixFilePermissions(file);
        } catch (Exception e) {
            // no POSIX permissions to check on this filesystem
            return;
        }
        if (perms.contains(PosixFilePermission.GROUP_READ) || perms.contains(PosixFilePermission.GROUP_WRITE)
                || perms.contains(PosixFilePermission.OTHERS_READ) || perms.contains(PosixFilePermission.OTHERS_WRITE)) {
            throw new StoreException(file + " is readable by other users and was not used."
                    + "\n\nIt holds saved passwords. Fix it with:"
                    + "\n\n    chmod 600 " + file, null);
        }
    }

    List<String> names() {
        Set<String> names = new TreeSet<>();
        for (String key : props.stringPropertyNames()) {
            // The last dot splits name from field, so names may contain dots: "prod.eu.host" lists
            // as "prod.eu". Keys with no dot or a leading dot are skipped. The TreeSet sorts the
            // names and merges the three keys of each one.
            int dot = key.lastIndexOf('.');
            if (dot > 0) {
                names.add(key.substring(0, dot));
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Returns the name that would be used when none is given, namely the
     * connection that is there, or null when there is none or several.
     */
    String only() {
        List<String> names = names();
        return names.size() == 1 ? names.get(0) : null;
    }

    boolean exists(String name) {
        // A name that names() lists because of a .user key alone still does not exist here,
        // because only .host counts.
        return name != null && props.getProperty(name + ".host") != null;
    }

    String host(String name) {
        return props.getProperty(name + ".host");
    }

    String user(String name) {
        return props.getProperty(name + ".user");
    }

    /** Decrypted here, because this is the verb that is about to use it. */
    String password(String name) throws Secret.SecretException {
        return Secret.decrypt(props.getProperty(name + ".password"), name);
    }

    void put(String name, String host, String user, String password) throws Secret.SecretException {
        // Properties rejects null values, so host and user must not be null.
        props.setProperty(name + ".host", host);
        props.setProperty(name + ".user", user);

        // The host is recorded before encryption, so if encrypt throws, host and user are already
        // changed in memory but not on disk until save().
        PodsSeen.record(host);

        if (password == null || password.isEmpty()) {
            // no password given: drop any stored one
            props.remove(name + ".password");
        } else {
            props.setProperty(name + ".password", Secret.encrypt(password));
        }
    }

    boolean remove(String name) {
        boolean removed = false;
        for (String key : new ArrayList<>(props.stringPropertyNames())) {
            // Only exact keys match, so removing "prod" leaves "prod.eu.host" alone.
            if (key.equals(name + ".host") || key.equals(name + ".user") || key.equals(name + ".password")) {
                props.remove(key);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Writes the file through a temp file that is restricted to the owner
     * before it replaces the old one.
     */
    void save() throws StoreException {
        Path file = path();
        Path tmp = null;
        try {
            Files.createDirectories(file.getParent());
            // The temp file is created beside the target so the move stays on one filesystem.
            tmp = Files.createTempFile(file.getParent(), "connections", ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "Fusion DB Connect connections. Passwords are encrypted per value.");
            }
            // Permissions are narrowed before the move, so the final path never holds a file that
            // the next load would refuse.
            restrict(tmp);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            // Clearing tmp stops the finally block from deleting the file that was just moved into
            // place.
            tmp = null;
        } catch (Exception e) {
            throw new StoreException("Could not write " + file + ": " + e.getMessage(), e);
        } finally {
            if (tmp != null) {
                try {
                    // A failed cleanup is ignored so that the original failure is the one
                    // reported.
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Owner read and write only, where the filesystem supports it. */
    private static void restrict(Path file) {
        try {
            // If this fails, the file keeps whatever permissions it was created with.
            Files.setPosixFilePermissions(file, Collections.unmodifiableSet(
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
        } catch (Exception ignored) {
            // not every filesystem supports POSIX permissions
        }
    }

    /** A message for a human, not a stack trace. */
    static final class StoreException extends Exception {
        private static final long serialVersionUID = 1L;

        StoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
