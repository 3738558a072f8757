package com.seldetra.license;

/**
 * The licence service has withdrawn the licence: a refusal that is final, not a failure to reach
 * it. The message is the service's explanation, for the customer.
 */
public class LicenseRevokedException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseRevokedException(String customerMessage, String diagnostic) {
        super(customerMessage, diagnostic);
    }
}
