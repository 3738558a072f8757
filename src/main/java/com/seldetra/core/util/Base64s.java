package com.seldetra.core.util;

import java.util.Base64;

/**
 * Base64 as services send it.
 */
public final class Base64s {

    private Base64s() {
    }

    /**
     * Decodes Base64 that may be wrapped into lines (MIME style, as BI Publisher sends report data).
     *
     * @return the bytes, or {@code null} when {@code text} is null or not Base64
     */
    public static byte[] decodeMimeBytes(String text) {
        if (text == null) return null;
        String compact = text.replaceAll("\\s+", "");
        try {
            return Base64.getDecoder().decode(compact);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
