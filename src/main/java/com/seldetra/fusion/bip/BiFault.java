package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.util.Strings;
import com.seldetra.core.xml.XmlScan;

import java.util.Locale;

/**
 * A fault from BI Publisher, classified by its wording.
 *
 * <p>BI Publisher says little in a structured way, so the kind is read from the fault string. The
 * one trap is {@link Kind#RUN_DENIED_OR_MISSING}: "does not have permission to run the report" is
 * what it says both when the report is refused and when it is not there (FDBC-3004).
 */
public final class BiFault {

    /** What went wrong, as far as the wording tells. */
    public enum Kind {
        /** The user name or password was refused (FDBC-3001). */
        AUTHENTICATION,
        /** The account may not do this (FDBC-3002). */
        PRIVILEGE,
        /** The object is not there. */
        NOT_FOUND,
        /** A run was refused, or the report is missing: the two read the same (FDBC-3004). */
        RUN_DENIED_OR_MISSING,
        /** Anything else (FDBC-3007). */
        UNKNOWN
    }

    private final Kind kind;
    private final String faultString;

    private BiFault(Kind kind, String faultString) {
        this.kind = kind;
        this.faultString = faultString;
    }

    /** The fault in a SOAP 1.1 ({@code faultstring}) or 1.2 ({@code Reason/Text}) envelope. */
    static BiFault of(int status, String body) {
        String said = XmlScan.text(body, "faultstring");
        if (Strings.isEmpty(said)) said = XmlScan.text(body, "Text");
        if (Strings.isEmpty(said)) said = "HTTP " + status;
        said = said.trim();
        return new BiFault(status == 401 ? Kind.AUTHENTICATION : classify(said), said);
    }

    private static Kind classify(String said) {
        String s = said.toLowerCase(Locale.ROOT);
        if (s.contains("permission to run the report")) return Kind.RUN_DENIED_OR_MISSING;
        if (s.contains("log into") || s.contains("login") || s.contains("invalid username")
                || s.contains("authenticat")) return Kind.AUTHENTICATION;
        if (s.contains("not found") || s.contains("does not exist")) return Kind.NOT_FOUND;
        if (s.contains("permission") || s.contains("privilege") || s.contains("not authorized")
                || s.contains("access denied")) return Kind.PRIVILEGE;
        return Kind.UNKNOWN;
    }

    public Kind kind() {
        return kind;
    }

    /** The server's own words. */
    public String faultString() {
        return faultString;
    }

    /**
     * The message for the user, naming what was being done.
     *
     * @param action what the driver was doing, completing "could not ..." or "permission to ..."
     */
    public String userMessage(String action) {
        switch (kind) {
            case AUTHENTICATION:
                return FdbcError.FUSION_BAD_CREDENTIALS.said(faultString).message();
            case PRIVILEGE:
                return FdbcError.BIP_CANNOT_CREATE.said(faultString).message(action);
            case NOT_FOUND:
            case RUN_DENIED_OR_MISSING:
                return FdbcError.BIP_RUN_DENIED_OR_MISSING.said(faultString).message(action);
            default:
                return FdbcError.BIP_UNKNOWN_FAULT.said(faultString).message(action);
        }
    }

    @Override
    public String toString() {
        return "BiFault[" + kind + ": " + faultString + "]";
    }
}
