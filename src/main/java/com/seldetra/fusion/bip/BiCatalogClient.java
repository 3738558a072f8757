package com.seldetra.fusion.bip;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.xml.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The BI Publisher v2 web services of one Fusion pod, over SOAP 1.1:
 * {@code https://<host>/xmlpserver/services/v2/ReportService} to run the report and download its
 * data, {@code .../CatalogService} to look for and install the catalog objects.
 *
 * <p>The user and password travel in the body, as the v2 services expect. An answer is returned
 * as it came, fault or not ({@link BiResponse}); only a failure to reach the pod is an
 * {@link IOException}.
 */
public class BiCatalogClient {

    private static final Logger LOG = FdbcLog.of(BiCatalogClient.class);

    static final String REPORT_SERVICE = "ReportService";
    static final String CATALOG_SERVICE = "CatalogService";

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String V2_NS = "http://xmlns.oracle.com/oxp/service/v2";

    private final String host;
    private final String user;
    private final String password;

    public BiCatalogClient(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    /**
     * Runs a report with one parameter, {@code theQuery}: the SQL, base64 encoded, which the
     * data model decodes and opens as a cursor. The data comes back as a report file to download in
     * chunks, or inline ({@code sizeOfDataChunkDownload} -1) when {@code fdbc.chunk.bytes} is 0 or less.
     */
    public BiResponse runQuery(String reportAbsolutePath, String sql, String format) throws IOException {
        XmlWriter call = new XmlWriter()
                .open("v2:runReport")
                .open("v2:reportRequest")
                .element("v2:attributeFormat", format)
                .empty("v2:attributeLocale")
                .empty("v2:attributeTemplate")
                .open("v2:parameterNameValues")
                .open("v2:listOfParamNameValues")
                .open("v2:item")
                .element("v2:name", "theQuery")
                .open("v2:values")
                .element("v2:item", Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8)))
                .close("v2:values")
                .close("v2:item")
                .close("v2:listOfParamNameValues")
                .close("v2:parameterNameValues")
                .element("v2:reportAbsolutePath", reportAbsolutePath)
                .element("v2:sizeOfDataChunkDownload", Long.getLong("fdbc.chunk.bytes", 1) > 0 ? "0" : "-1")
                .close("v2:reportRequest");
        return post(REPORT_SERVICE, signed(call).close("v2:runReport"));
    }

    /** One chunk of a report's data, from {@code beginIdx}; the reply names the next offset, or -1. */
    public BiResponse downloadChunk(String fileId, long beginIdx, long size) throws IOException {
        XmlWriter call = new XmlWriter()
                .open("v2:downloadReportDataChunk")
                .element("v2:fileID", fileId)
                .element("v2:beginIdx", String.valueOf(beginIdx))
                .element("v2:size", String.valueOf(size));
        return post(REPORT_SERVICE, signed(call).close("v2:downloadReportDataChunk"));
    }

    /** Whether a catalog object (or folder) is there; the reply carries {@code objectExistReturn}. */
    public BiResponse objectExist(String absolutePath) throws IOException {
        XmlWriter call = new XmlWriter()
                .open("v2:objectExist")
                .element("v2:reportObjectAbsolutePath", absolutePath);
        return post(CATALOG_SERVICE, signed(call).close("v2:objectExist"));
    }

    public BiResponse createFolder(String folderAbsolutePath) throws IOException {
        XmlWriter call = new XmlWriter()
                .open("v2:createFolder")
                .element("v2:folderAbsolutePath", folderAbsolutePath);
        return post(CATALOG_SERVICE, signed(call).close("v2:createFolder"));
    }

    /**
     * Uploads a zipped catalog object.
     *
     * @param objectType {@code xdmz} for a data model, {@code xdoz} for a report
     * @param zippedBase64 the object's zip, base64 encoded
     */
    public BiResponse uploadObject(String absolutePath, String objectType, String zippedBase64) throws IOException {
        XmlWriter call = new XmlWriter()
                .open("v2:uploadObject")
                .element("v2:reportObjectAbsolutePathURL", absolutePath)
                .element("v2:objectType", objectType)
                .element("v2:objectZippedData", zippedBase64);
        return post(CATALOG_SERVICE, signed(call).close("v2:uploadObject"));
    }

    String host() {
        return host;
    }

    /** Adds the credentials every v2 call carries. */
    private XmlWriter signed(XmlWriter call) {
        return call.element("v2:userID", user).element("v2:password", password);
    }

    private BiResponse post(String service, XmlWriter call) throws IOException {
        String envelope = new XmlWriter()
                .open("soapenv:Envelope", "xmlns:soapenv", SOAP_NS, "xmlns:v2", V2_NS)
                .empty("soapenv:Header")
                .open("soapenv:Body")
                .nest(call)
                .close("soapenv:Body")
                .close("soapenv:Envelope")
                .done();
        URL url = new URL("https://" + host + "/xmlpserver/services/v2/" + service);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            connection.setRequestProperty("SOAPAction", "");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String body;
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            LOG.log(Level.FINE, "{0} {1}: HTTP {2}", new Object[] { service, operationOf(call), status });
            return new BiResponse(status, body);
        } finally {
            connection.disconnect();
        }
    }

    /** The operation's name, for the log; never the body, which holds the password. */
    private static String operationOf(XmlWriter call) {
        String text = call.done();
        int end = text.indexOf('>');
        return end > 1 ? text.substring(1, end) : "?";
    }
}
