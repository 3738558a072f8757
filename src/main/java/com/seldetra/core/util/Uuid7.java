package com.seldetra.core.util;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Time-ordered ids (UUID version 7, RFC 9562) for history entries, saved queries and sessions.
 *
 * <p>The first 48 bits are the Unix time in milliseconds; the rest is random, so ids made later
 * sort later and ids made on different machines do not collide.
 */
public final class Uuid7 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Pattern CANONICAL =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private Uuid7() {
    }

    /** A new UUIDv7 in canonical form, e.g. {@code 018f3c6e-6a2b-7c4d-9e8f-0123456789ab}. */
    public static String next() {
        long high = (System.currentTimeMillis() << 16) | 0x7000L | (RANDOM.nextInt() & 0x0fffL);
        long low = (RANDOM.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L;
        return new UUID(high, low).toString();
    }

    /** True when {@code s} is a UUID in canonical 8-4-4-4-12 form; false for {@code null}. */
    public static boolean isUuid(String s) {
        return s != null && CANONICAL.matcher(s).matches();
    }
}
