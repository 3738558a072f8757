package com.seldetra.jdbc;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.ui.Notice;
import com.seldetra.core.url.JdbcUrl;
import com.seldetra.core.url.JdbcUrlParser;
import com.seldetra.core.url.MalformedUrlException;
import com.seldetra.fusion.FusionBackend;
import com.seldetra.fusion.account.AccountDirectory;
import com.seldetra.fusion.account.HttpAccountSource;
import com.seldetra.fusion.bip.BiCatalogClient;
import com.seldetra.fusion.bip.BipBackend;
import com.seldetra.fusion.rest.RestSession;
import com.seldetra.history.QuerySync;
import com.seldetra.license.HttpLicenseRefresher;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.PodFamily;
import com.seldetra.license.PodsSeen;
import com.seldetra.license.Registration;
import com.seldetra.support.SupportCommand;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code java.sql.Driver} for {@code jdbc:seldetra:@<host>}.
 *
 * <p>It registers itself with {@link DriverManager} when the class is loaded, which
 * {@code META-INF/services/java.sql.Driver} arranges; loading it also connects the licence
 * refresh and the account directory to the Fusion DB Connect service.
 *
 * <p>A connect reads the URL, then asks for a licence. Without a usable one, or with one for
 * another pod, the answer is a registration-only {@link FdbcConnection}, which never contacts
 * Fusion. Otherwise BI Publisher is made ready for the driver's report, and the connection opens.
 * The properties read are {@code user} and {@code password}.
 */
public class FdbcDriver implements Driver {

    private static final Logger LOG = FdbcLog.of(FdbcDriver.class);

    static {
        try {
            DriverManager.registerDriver(new FdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
        LicenseManager.setRefresher(new HttpLicenseRefresher());
        AccountDirectory.setSource(new HttpAccountSource());
    }

    @Override
    public boolean acceptsURL(String url) {
        return JdbcUrlParser.accepts(url);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;   // JDBC: another driver's URL
        }
        JdbcUrl parsed;
        try {
            parsed = JdbcUrlParser.parse(url);
        } catch (MalformedUrlException e) {
            throw new SQLException(e.getMessage(), "08001", e);
        }
        if (parsed.needsResolution() || isSignInHost(parsed.host())) {
            throw FdbcError.URL_SIGN_IN_HOST.sql(parsed.pastedUrl() != null ? parsed.pastedUrl() : parsed.host());
        }
        String host = parsed.host();
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");

        License license;
        try {
            license = Registration.require();
        } catch (SQLException refused) {
            LOG.log(Level.INFO, "not licensed: a registration-only connection to {0}", host);
            return new FdbcConnection(parsed, user, refused);
        }
        if (!license.coversPod(host)) {
            LOG.log(Level.INFO, "licensed for pod {0}, not {1}: a registration-only connection",
                    new Object[] { license.pod(), PodFamily.of(host) });
            return new FdbcConnection(parsed, user, FdbcError.LICENSE_WRONG_POD
                    .with("Licensed pod: " + license.pod() + ". This pod: " + PodFamily.of(host) + ".").sql());
        }
        PodsSeen.record(host);

        FusionBackend backend = new BipBackend(new BiCatalogClient(host, user, password));
        backend.open();
        LOG.log(Level.INFO, "connected to {0} as {1}", new Object[] { host, user });

        Notice.show("Fusion DB Connect", Registration.takeBanner());
        Notice.show("Fusion DB Connect license", license.warning(Instant.now()));
        QuerySync.startBackground();
        SupportCommand.announcePriorityReply();
        return new FdbcConnection(parsed, user, backend, new RestSession(host, user, password));
    }

    /** A {@code login-} or {@code login.} host: Oracle's sign-in service, not a pod (FDBC-1007). */
    private static boolean isSignInHost(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        return h.startsWith("login-") || h.startsWith("login.");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        DriverPropertyInfo user = new DriverPropertyInfo("user", info == null ? null : info.getProperty("user"));
        user.description = "Your Fusion user name";
        user.required = true;
        DriverPropertyInfo password = new DriverPropertyInfo("password", null);
        password.description = "Your Fusion password";
        password.required = true;
        return new DriverPropertyInfo[] { user, password };
    }

    @Override
    public int getMajorVersion() {
        return 7;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.seldetra");
    }
}
