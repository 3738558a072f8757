package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Fusion hosts this machine has connected to, reported to the licence service at check-in.
 *
 * <p>Kept in {@code ~/.seldetra/pods}, one host a line, in the order they were first seen.
 */
public final class PodsSeen {

    private static final Logger LOG = FdbcLog.of(PodsSeen.class);

    static final String FILE_NAME = "pods";

    private PodsSeen() { }

    /** Remembers a host, once. A failure to write is logged and otherwise ignored. */
    public static synchronized void record(String host) {
        if (host == null || host.isBlank()) return;
        String h = host.trim().toLowerCase(Locale.ROOT);
        List<String> known = hosts();
        if (known.contains(h)) return;
        try {
            Path file = path();
            Files.createDirectories(file.getParent());
            Files.writeString(file, h + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.log(Level.FINE, "could not record the host {0}: {1}", new Object[] { h, e.toString() });
        }
    }

    /** Every host recorded; empty when there are none. */
    public static synchronized List<String> hosts() {
        List<String> out = new ArrayList<>();
        Path file = path();
        if (!Files.isRegularFile(file)) return out;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String h = line.trim();
                if (!h.isEmpty() && !out.contains(h)) out.add(h);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "could not read the hosts seen: {0}", e.toString());
        }
        return out;
    }

    private static Path path() {
        return Path.of(System.getProperty("user.home"), ".seldetra", FILE_NAME);
    }
}
