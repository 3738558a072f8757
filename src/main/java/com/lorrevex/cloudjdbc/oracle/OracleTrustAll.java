package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.iface.ServiceUtil;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Trust every BI Publisher host (pods are often reached by IP address or with a self-signed certificate).
 */
public class OracleTrustAll
{
    public static void setupTrustAll() throws NoSuchAlgorithmException, KeyManagementException
    {
        ServiceUtil.fixUntrustCertificate();
    }
}
