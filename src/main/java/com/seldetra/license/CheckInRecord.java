package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This machine's record of check-ins with the licence service, per licence token id: when the
 * last one succeeded, and whether the service has withdrawn the licence.
 *
 * <p>A withdrawn licence still verifies, so the withdrawal has to be remembered here; it is kept
 * in {@code ~/.seldetra/checkin.properties}. Nothing here throws: a record that cannot be read is
 * an empty one, and one that cannot be written is logged.
 */
public final class CheckInRecord {

    private static final Logger LOG = FdbcLog.of(CheckInRecord.class);

    static final String FILE_NAME = "checkin.properties";

    private final Properties entries;

    private CheckInRecord(Properties entries) {
        this.entries = entries;
    }

    /** The record as it is on disk now. */
    public static synchronized CheckInRecord load() {
        Properties p = new Properties();
        Path file = path();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.INFO, "the check-in record could not be read: {0}", e.toString());
            }
        }
        return new CheckInRecord(p);
    }

    /** Why the service withdrew this licence, or {@code null} when it has not. */
    public String revocation(String tokenId) {
        return tokenId == null ? null : entries.getProperty(tokenId + ".revoked");
    }

    /** When this licence last checked in, or {@code null} when it never has. */
    public Instant lastCheckIn(String tokenId) {
        String at = tokenId == null ? null : entries.getProperty(tokenId + ".checkin");
        try {
            return at == null ? null : Instant.parse(at);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Notes a check-in the service accepted. */
    public static synchronized void recordSuccess(String tokenId, Instant at) {
        if (tokenId == null) return;
        CheckInRecord r = load();
        r.entries.setProperty(tokenId + ".checkin", at.toString());
        r.save();
    }

    /** Notes that the service withdrew this licence, and why. */
    public static synchronized void recordRevoked(String tokenId, Instant at, String message) {
        if (tokenId == null) return;
        CheckInRecord r = load();
        r.entries.setProperty(tokenId + ".revoked", message == null ? "" : message);
        r.entries.setProperty(tokenId + ".revokedAt", at.toString());
        r.save();
    }

    private void save() {
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), "checkin", ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                entries.store(out, "Fusion DB Connect licence check-ins");
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "the check-in record could not be written: {0}", e.toString());
        }
    }

    private static Path path() {
        return Path.of(System.getProperty("user.home"), ".seldetra", FILE_NAME);
    }
}
