package com.seldetra.core.net;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Loosens certificate validation as a deliberate last resort.
 *
 * <p>The relaxed mode is reachable solely through the activation property and
 * applies solely to the Fusion DB Connect host - no other host is ever
 * affected.
 *
 * <p>This class never touches JVM-global state. It configures the one
 * connection it is given, and only then.
 */
public final class Tls {

    private static final Logger LOG = FdbcLog.of(Tls.class);

    /**
     * Set to {@code true} to skip certificate checks for the Fusion DB Connect
     * host.
     */
    public static final String PROP_TRUST_ACTIVATION = "fdbc.tls.trust.activation";

    private Tls() {
    }

    /**
     * Applies relaxed validation to a connection about to be used, but only
     * when the activation property is set and the host is ours.
     */
    public static void configure(HttpURLConnection connection, String host) {
        // Only HTTPS connections have a certificate to relax, so any other connection is left as
        // it is. The host and property checks gate everything below.
        if (!(connection instanceof HttpsURLConnection) || !isRelaxable(host)) {
            return;
        }

        SSLSocketFactory factory = relaxedFactory();
        if (factory == null) {
            // Could not build a relaxed context. Leave the connection alone:
            // a strict, failing handshake is safer than a silent downgrade.
            return;
        }

        HttpsURLConnection https = (HttpsURLConnection) connection;

        https.setSSLSocketFactory(factory);
        // Trusting any chain is not enough on its own, because HttpsURLConnection checks the host
        // name separately. That check is switched off here too.
        https.setHostnameVerifier((name, session) -> true);

        // Logged on every use, so the log shows that validation was switched off.
        LOG.log(Level.WARNING, "certificate validation is DISABLED for this request "
                + "to {0} because " + PROP_TRUST_ACTIVATION + " is set. This affects this connection only.",
                host);
    }

    /**
     * True when this host may be reached with validation disabled: the
     * activation property is set AND the host is the Fusion DB Connect host.
     */
    public static boolean isRelaxable(String host) {
        if (Strings.isEmpty(host)) {
            return false;
        }
        // The match ignores case and surrounding whitespace. Any other host, including a
        // subdomain, returns false before the property is even read.
        if (!"gateway.service.example".equalsIgnoreCase(host.trim())) {
            return false;
        }
        // Only "true", in any case, enables the relaxed mode. An absent property or any other
        // value keeps validation strict.
        return Boolean.parseBoolean(System.getProperty(PROP_TRUST_ACTIVATION, "false"));
    }

    /**
     * A socket factory that accepts any server certificate, or null when one
     * cannot be built.
     */
    static SSLSocketFactory relaxedFactory() {
        try {
            TrustManager[] trustEverything = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };

            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered. The accept-all trust
            // manager applies to this context only, not to the JVM default.
            context.init(null, trustEverything, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "could not build a relaxed SSL context; staying strict", e);
            return null;
        }
    }
}
