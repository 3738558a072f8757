package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the licence token the service issued is kept: {@code ~/.seldetra/license.token}.
 *
 * <p>The file holds the token exactly as it was issued, and nothing else. It is readable by
 * its owner only, and replaced whole, so a reader never sees half a token.
 */
public final class LicenseStore {

    private static final Logger LOG = FdbcLog.of(LicenseStore.class);

    static final String FILE_NAME = "license.token";

    private LicenseStore() { }

    /** The file the token is kept in. */
    public static Path defaultPath() {
        return Path.of(System.getProperty("user.home"), ".seldetra", FILE_NAME);
    }

    /** The stored token, or {@code null} when none is stored or it cannot be read. */
    public static String read() {
        Path file = defaultPath();
        if (!Files.isRegularFile(file)) return null;
        try {
            String token = Files.readString(file, StandardCharsets.UTF_8).trim();
            return token.isEmpty() ? null : token;
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.INFO, "the licence file could not be read: {0}", e.toString());
            return null;
        }
    }

    /**
     * Stores a token, replacing any stored before.
     *
     * @throws IOException the token is blank, or the file could not be written
     */
    public static void write(String token) throws IOException {
        if (token == null || token.isBlank()) {
            throw new IOException("the licence service sent no token");
        }
        Path file = defaultPath();
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), "license", ".tmp");
        try {
            Files.writeString(tmp, token.trim(), StandardCharsets.UTF_8);
            try {
                Files.setPosixFilePermissions(tmp,
                        Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            } catch (UnsupportedOperationException ignored) {
                // not every filesystem has POSIX permissions
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
        LOG.log(Level.FINE, "licence token stored in {0}", file);
    }
}
