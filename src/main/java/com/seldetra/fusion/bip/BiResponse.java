package com.seldetra.fusion.bip;

import com.seldetra.core.xml.XmlScan;

/**
 * One answer from a BI Publisher web service: the HTTP status and the SOAP envelope as sent.
 */
public final class BiResponse {

    private final int status;
    private final String body;

    BiResponse(int status, String body) {
        this.status = status;
        this.body = body == null ? "" : body;
    }

    /** True for HTTP 200 with no SOAP fault in the envelope. */
    public boolean isSuccess() {
        return status == 200 && !XmlScan.has(body, "Fault");
    }

    /** The fault, when this is not a success; {@code null} otherwise. */
    public BiFault fault() {
        return isSuccess() ? null : BiFault.of(status, body);
    }

    /** The raw SOAP reply. */
    public String body() {
        return body;
    }
}
