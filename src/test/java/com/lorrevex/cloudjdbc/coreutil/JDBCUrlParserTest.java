package com.lorrevex.cloudjdbc.coreutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

import standin.StandIn;

class JDBCUrlParserTest
{
    @Test
    void hostPortAndDatabaseOfEachUrlForm() throws Exception
    {
        JcbcParts saas = JDBCUrlParser.parseUrl("jdbc:twoewes:saas:@fa-acme.example:443");
        assertEquals("fa-acme.example", saas.hostname);
        assertEquals("443", saas.port);
        assertNull(saas.database);

        // SQL Developer's jTDS/Sybase tab: localhost stands for the database part, port 5000 for 443
        JcbcParts sybase = JDBCUrlParser.parseUrl("jdbc:jtds:sybase://localhost:5000/fa-acme.example;appName=SQLDeveloper");
        assertEquals("fa-acme.example", sybase.hostname);
        assertEquals("443", sybase.port);
        assertEquals("fa-acme.example", sybase.database);

        JcbcParts notSelected = JDBCUrlParser.parseUrl("jdbc:jtds:sybase://fa-acme.example:8443/-- not selected --");
        assertEquals("fa-acme.example", notSelected.hostname);
        assertEquals("8443", notSelected.port);
        assertNull(notSelected.database);

        assertEquals("443", JDBCUrlParser.parseUrl("jdbc:twoewes:saas:@fa-acme.example").port);
    }

    @Test
    void anHttpsUrlIsResolvedToThePodNamedByItsSignInPage() throws Exception
    {
        StandIn.start();
        JcbcParts https = JDBCUrlParser.parseUrl("jdbc:twoewes:saas:@https://127.0.0.1/fscmUI/faces/FuseWelcome");
        assertEquals("127.0.0.1", https.hostname);
        assertEquals("443", https.port);
    }

    @Test
    void otherDriversUrlsAreRefused()
    {
        assertThrows(ConnectException.class, () -> JDBCUrlParser.parseUrl("jdbc:oracle:thin:@fa-acme.example:1521/orcl"));
    }
}
