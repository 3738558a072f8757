package com.seldetra.fusion.bip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A BI Publisher fault, told apart by its wording. */
class BiFaultTest {

    private static BiFault fault(int status, String said) {
        return BiFault.of(status, "<soapenv:Envelope><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                + "<faultstring>" + said + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
    }

    @Test
    void theKindIsReadFromTheWording() {
        assertEquals(BiFault.Kind.RUN_DENIED_OR_MISSING,
                fault(500, "User u does not have permission to run the report /Custom/FenveNex/Data Query.xdo").kind());
        assertEquals(BiFault.Kind.AUTHENTICATION,
                fault(500, "Failed to log into BI Publisher: invalid username or password.").kind());
        assertEquals(BiFault.Kind.AUTHENTICATION, BiFault.of(401, "").kind());
        assertEquals(BiFault.Kind.NOT_FOUND, fault(500, "getFolderContents Failure: folder /Custom/X does not exist").kind());
        assertEquals(BiFault.Kind.PRIVILEGE, fault(500, "User u does not have permission to create /Custom/X").kind());
        assertEquals(BiFault.Kind.UNKNOWN, fault(500, "java.lang.NullPointerException").kind());
    }

    @Test
    void theServersWordsComeFromSoap11Or12OrTheStatus() {
        BiFault soap12 = BiFault.of(500, "<env:Fault><env:Reason><env:Text>report definition not found</env:Text>"
                + "</env:Reason></env:Fault>");
        assertEquals("report definition not found", soap12.faultString());
        assertEquals(BiFault.Kind.NOT_FOUND, soap12.kind());
        assertEquals("HTTP 503", BiFault.of(503, "<html>busy</html>").faultString());
        assertTrue(fault(500, "login failed").userMessage("run the query").startsWith("FDBC-3001"));
    }
}
