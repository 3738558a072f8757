package com.seldetra.license;

/**
 * A licence that cannot be used, with both a clean message for the customer and a more
 * detailed diagnostic for the log.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String diagnostic;

    public LicenseException(String customerMessage, String diagnostic) {
        // The customer message is what getMessage returns and what callers show.
        super(customerMessage);
        this.diagnostic = diagnostic;
    }

    public LicenseException(String customerMessage, String diagnostic, Throwable cause) {
        super(customerMessage, cause);
        this.diagnostic = diagnostic;
    }

    /** The detailed reason for the log, or the message when there is none. */
    public String diagnostic() {
        // A null diagnostic falls back to the customer message, so the log line is never null.
        return diagnostic == null ? getMessage() : diagnostic;
    }
}
