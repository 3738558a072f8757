package com.seldetra.fusion.bip;

/**
 * Whether a pod is ready to run the driver's report, and if not, why not.
 */
public final class BootstrapResult {

    /** Where {@link BootstrapService#ensureUsable()} got to. */
    public enum Status {
        /** The report ran. */
        READY,
        /** The missing objects were installed, and the report then ran. */
        INSTALLED,
        /** Fusion refused the user name or password (FDBC-3001). */
        BLOCKED_BY_CREDENTIALS,
        /** The account may not create the objects, or may not run them (FDBC-3002, 3003). */
        BLOCKED_BY_PRIVILEGE,
        /** BI Publisher did not answer (FDBC-3005). */
        UNREACHABLE,
        /** The objects were installed, and the check query did not complete (FDBC-3006). */
        INSTALLED_NOT_VERIFIED,
        /** A fault this driver does not recognise (FDBC-3007). */
        FAILED
    }

    private final Status status;
    private final String message;
    private final String failedOperation;

    private BootstrapResult(Status status, String message, String failedOperation) {
        this.status = status;
        this.message = message;
        this.failedOperation = failedOperation;
    }

    static BootstrapResult usable(Status status) {
        return new BootstrapResult(status, null, null);
    }

    static BootstrapResult blocked(Status status, String message, String failedOperation) {
        return new BootstrapResult(status, message, failedOperation);
    }

    public boolean isUsable() {
        return status == Status.READY || status == Status.INSTALLED;
    }

    public Status status() {
        return status;
    }

    /** The FDBC message for the user, or {@code null} when usable. */
    public String message() {
        return message;
    }

    /** The BI Publisher call that failed, or {@code null} when usable. */
    public String failedOperation() {
        return failedOperation;
    }
}
