package com.seldetra.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The fingerprint that identifies this machine, this seat, to the licence service.
 *
 * <p>It is a digest of the machine's network adapters and its host name, so it is the same from
 * one run to the next, and changes when the machine does: a replaced network adapter or a
 * restored virtual machine gives a new one (FDBC-2006). It is worked out once per process.
 * Support asks for it, so it is short enough to read out.
 */
public final class MachineFingerprint {

    private static volatile String cached;

    private MachineFingerprint() { }

    /** This machine's fingerprint, such as {@code FDBC-1A2B-3C4D-5E6F-7A8B-9C0D}. */
    public static String get() {
        String fingerprint = cached;
        if (fingerprint == null) {
            fingerprint = compute();
            cached = fingerprint;
        }
        return fingerprint;
    }

    private static String compute() {
        // Sorted, so the order the adapters are listed in does not matter.
        TreeSet<String> parts = new TreeSet<>();
        try {
            for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (adapter.isLoopback() || adapter.isVirtual() || adapter.isPointToPoint()) continue;
                byte[] mac = adapter.getHardwareAddress();
                if (mac != null && mac.length > 0) parts.add("mac:" + hex(mac));
            }
        } catch (Exception e) {
            // No adapters to read: the host name carries the fingerprint.
        }
        parts.add("host:" + hostName());
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
            String hex = hex(digest).toUpperCase(Locale.ROOT);
            StringBuilder out = new StringBuilder("FDBC");
            for (int i = 0; i < 20; i += 4) {
                out.append('-').append(hex, i, i + 4);
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            String env = System.getenv("COMPUTERNAME");
            if (env == null) env = System.getenv("HOSTNAME");
            return env == null ? "unknown" : env.toLowerCase(Locale.ROOT);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
