package com.seldetra.license;

/**
 * What a licence's tier lets the driver do.
 *
 * <ul>
 *   <li>{@link #NONE}: not registered; only registration works.</li>
 *   <li>{@link #FREE}: 200 rows a result, one pod, this session's query history only.</li>
 *   <li>{@link #STANDARD}: every row, one pod, history and saved queries, the REST console for reads.</li>
 *   <li>{@link #PROFESSIONAL} and {@link #ENTERPRISE}: every pod, REST writes and the
 *       {@code SERVICES_*} schemas, certificate sign-on and support.</li>
 * </ul>
 *
 * Ask {@link License#effectiveTier} rather than {@link License#tier()} for what applies now.
 */
public enum LicenseTier {

    NONE,
    FREE,
    STANDARD,
    PROFESSIONAL,
    ENTERPRISE;

    /** Rows a result set is cut to on a row-limited tier. */
    public static final int ROW_LIMIT = 200;

    /** True for a registered tier that may connect. */
    public boolean isEntitled() {
        return this != NONE;
    }

    /** True when results are cut to {@link #ROW_LIMIT} rows. */
    public boolean isRowLimited() {
        return this == FREE;
    }

    /** The row cap of this tier, or 0 for none. */
    public int rowLimit() {
        return isRowLimited() ? ROW_LIMIT : 0;
    }

    /** True when the licence covers one pod only (FDBC-2005). */
    public boolean isSinglePod() {
        return this == FREE || this == STANDARD;
    }

    /** True when certificate (JWT) sign-on and the account directory are included. */
    public boolean allowsJwtAuth() {
        return isProfessional();
    }

    /** True when REST writes and the {@code SERVICES_*} schemas are included (FDBC-6020, 6022). */
    public boolean allowsRestServices() {
        return isProfessional();
    }

    /** True when a query history is kept (FDBC-2010: every registered tier). */
    public boolean keepsHistory() {
        return isEntitled();
    }

    /** True when queries may be saved by name and synced (FDBC-2011: STANDARD and up). */
    public boolean keepsSavedQueries() {
        return isEntitled() && this != FREE;
    }

    /** True when the history shows only the current session (FREE). */
    public boolean sessionHistoryOnly() {
        return this == FREE;
    }

    /** True for a paying tier, which checks in with the service every week to stay current. */
    public boolean requiresCheckIn() {
        return this == STANDARD || isProfessional();
    }

    private boolean isProfessional() {
        return this == PROFESSIONAL || this == ENTERPRISE;
    }
}
