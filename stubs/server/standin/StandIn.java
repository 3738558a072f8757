package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every outside host the drivers call, on {@code https://127.0.0.1:443}: the Fusion pod (BI
 * Publisher, Fusion REST, its sign-in page), Oracle's REST documentation, the 6.x licence server and the Fusion
 * DB Connect 7.0 service. The paths of the hosts do not collide, so one server answers them all.
 *
 * <p>The certificate is made by the JDK's keytool at the first start, under {@code target/standin/}:
 * {@code standin.p12} holds the key pair, {@code trust.p12} only the certificate (password {@code changeit};
 * SAN {@code IP:127.0.0.1,DNS:localhost}), and {@code standin.cer} the certificate as PEM for curl.</p>
 *
 * <p>Fusion sign-in rule, for BI Publisher and REST alike: any user with a non-empty password is signed in,
 * except with the password {@code wrong}. A user whose name starts with {@code viewer} may read and run but not
 * create, upload or delete catalog objects.</p>
 */
public final class StandIn {

    static final String HOST = "127.0.0.1";
    static final int PORT = 443;
    static final String PASSWORD = "changeit";
    static final File DIR = new File("target/standin");

    private static StandIn running;

    private final HttpsServer server;

    private StandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts the stand-in program in this JVM, once; later calls return the running one. */
    public static synchronized StandIn start() {
        if (running != null) {
            return running;
        }
        try {
            certificate();
            FusionDb.seed();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/xmlpserver/services/", new BiPublisher());
            FusionRest rest = new FusionRest();
            server.createContext("/fscmRestApi/", rest);
            server.createContext("/hcmRestApi/", rest);
            server.createContext("/en/cloud/saas/", new OracleDocs());
            server.createContext("/api/authenticate", new LicenceServer());
            server.createContext("/api/", new Gateway());
            SupportDesk.register();
            Library.register();
            server.createContext(SupportDesk.FILES, new SupportDesk());
            server.createContext("/", new SignInPage());
            server.start();
            running = new StandIn(server);
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in program could not start: " + e, e);
        }
    }

    /**
     * Lets this token through the 7.0 service's entitlement gate (accounts, support, library, history); its saved-query
     * library is a pool of its own, answered without a {@code poolId}.
     */
    public static void entitle(String token) {
        Gateway.entitle(token);
    }

    /** As {@link #entitle(String)}, the library shared with the other tokens of {@code pool}, echoed as {@code poolId}. */
    public static void entitle(String token, String pool) {
        Gateway.entitle(token);
        Library.pool(token, pool);
    }

    /** Gives this token a Fusion account, with a key pair and certificate made now by keytool (see {@link Library}). */
    public static void addAccount(String token, String shortName, String host) throws Exception {
        Library.addAccount(token, shortName, host);
    }

    /** Support's reply to a ticket (as {@code ticket/get} names it): the ticket now awaits the customer. */
    public static void answer(String ticketId, String author, String text) {
        SupportDesk.answer(ticketId, author, text);
    }

    /** Whether the service collects the query history of this token's pool (false: the account opted out). */
    public static void collect(String token, boolean collect) {
        Library.collect(token, collect);
    }

    /**
     * Empties the BI Publisher catalog and its report files, forgets entitled tokens, their pools, accounts, tickets,
     * saved-query versions and history, and reloads the database.
     */
    public static synchronized void reset() throws Exception {
        BiPublisher.clear();
        Gateway.clear();
        SupportDesk.clear();
        Library.clear();
        FusionDb.seed();
    }

    /** For a person: starts the stand-in program, says what it serves and stays up. */
    public static void main(String[] args) throws InterruptedException {
        start();
        String base = "https://" + HOST;
        System.out.println("Stand-in program serving " + base + ":" + PORT);
        System.out.println("  Fusion pod " + HOST + ":");
        System.out.println("    BI Publisher  POST " + base + "/xmlpserver/services/v2/ReportService, /v2/CatalogService,"
                + " /ExternalReportWSSService");
        for (FusionRest.Resource r : FusionRest.RESOURCES) {
            System.out.println("    REST          " + base + r.collectionPath("11.13.18.05", "{id}") + " (also under latest)");
        }
        System.out.println("    sign-in page  GET  " + base + "/ and /fscmUI/...");
        System.out.println("    sign-in rule: any user, any non-empty password except 'wrong'");
        System.out.println("  Oracle REST docs   GET  " + base + "/en/cloud/saas/.../rest-endpoints.html");
        System.out.println("  6.x licence server POST " + base + "/api/authenticate (always refuses)");
        System.out.println("  7.0 service        POST " + base + "/api/activate, /api/upgrade, /api/refresh (always refuse);"
                + " /api/accounts, /api/support/..., /api/library/sync, /api/history (tokens entitled in-process only);"
                + " GET " + base + SupportDesk.FILES + "{id} (support attachments)");
        System.out.println("Clients run with:");
        System.out.println("  -Djavax.net.ssl.trustStore=" + new File(DIR, "trust.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.println("  -Dfdbc.service.url=" + base + " -Dlorrevex.license.url=" + base + " -Dfdbc.docs.url=" + base);
        System.out.println("curl: --cacert " + new File(DIR, "standin.cer").getAbsolutePath());
        System.out.println("Stop with Ctrl-C.");
        new CountDownLatch(1).await();
    }

    // ---- shared by the hosts ----

    /** The Fusion sign-in rule (see the class comment). */
    static boolean signsIn(String user, String password) {
        return user != null && !user.isEmpty() && password != null && !password.isEmpty() && !"wrong".equals(password);
    }

    /** Whether this signed-in user may create, upload or delete catalog objects. */
    static boolean mayAuthor(String user) {
        return !user.toLowerCase().startsWith("viewer");
    }

    /** User and password of a Basic Authorization header (the scheme in any case), or null. */
    static String[] basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body.length == 0 || status == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // ---- certificate ----

    /** Makes the key pair and the trust store with keytool, unless both are there. */
    private static void certificate() throws IOException, InterruptedException {
        File key = new File(DIR, "standin.p12");
        File trust = new File(DIR, "trust.p12");
        File pem = new File(DIR, "standin.cer");
        if (key.isFile() && trust.isFile()) {
            return;
        }
        if (!DIR.isDirectory() && !DIR.mkdirs()) {
            throw new IOException("cannot create " + DIR.getAbsolutePath());
        }
        key.delete();
        trust.delete();
        pem.delete();
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=" + HOST, "-ext", "SAN=IP:" + HOST + ",DNS:localhost",
                "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", key.getPath(), "-storepass", PASSWORD,
                "-file", pem.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASSWORD);
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "standin.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
