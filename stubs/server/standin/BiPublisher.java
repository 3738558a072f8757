package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for Oracle BI Publisher on a Fusion pod:
 * <ul>
 * <li>{@code POST /xmlpserver/services/v2/ReportService} (SOAP 1.1, 7.0): runReport, downloadReportDataChunk;</li>
 * <li>{@code POST /xmlpserver/services/v2/CatalogService} (SOAP 1.1): getFolderContents, objectExist, createFolder,
 * uploadObject, deleteObject;</li>
 * <li>{@code POST /xmlpserver/services/ExternalReportWSSService} (SOAP 1.2, 6.x): runReport,
 * downloadReportDataChunk, getFolderContents.</li>
 * </ul>
 * The v2 services take the user from {@code <v2:userID>}/{@code <v2:password>}, the SOAP 1.2 service from the
 * Authorization header ({@code basic ...}). The catalog (folders, reports, data models) is kept in memory and starts
 * with {@code /Custom} only.
 *
 * <p>runReport runs the report's data model as the Fusion DB Connect data model does: it decodes parameter
 * {@code theQuery} from base64 and runs it on {@link FusionDb}. The report and the data model its
 * {@code _report.xdo} names must both be in the catalog, else BI Publisher's "does not have permission to run the
 * report" fault. Inline or chunked: {@code sizeOfDataChunkDownload} {@code -1} answers the data inline as
 * {@code reportBytes}; any other value (the clients send 0) keeps it as a report file and answers its
 * {@code reportFileID}, to be fetched with downloadReportDataChunk ({@code beginIdx}, {@code size}; the next offset,
 * {@code -1} after the last chunk, which also removes the file).</p>
 *
 * <p>A fault is HTTP 500 with a SOAP fault; its body is gzip-compressed ({@code Content-Encoding: gzip}) on the SOAP
 * 1.2 service always, and on the v2 services when the request accepts gzip. Replies carry no SOAP Header and no XML
 * declaration, all on one line.</p>
 */
final class BiPublisher implements HttpHandler {

    private static final String V2 = "http://xmlns.oracle.com/oxp/service/v2";
    private static final String PUB = "http://xmlns.oracle.com/oxp/service/PublicReportService";
    private static final Pattern DATA_MODEL = Pattern.compile("<dataModel\\s+url\\s*=\\s*\"([^\"]+)\"");

    /** Catalog path to entry; folders included. */
    private static final Map<String, Entry> CATALOG = new TreeMap<>();
    /** Report files awaiting download, by file id. */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_FILE = new AtomicLong(1);

    static {
        clear();
    }

    private record Entry(String type, byte[] zip, Instant created, Instant modified, String owner) {
    }

    private static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    static void clear() {
        synchronized (CATALOG) {
            CATALOG.clear();
            Instant now = Instant.now();
            CATALOG.put("/", new Entry("Folder", null, now, now, "Administrator"));
            CATALOG.put("/Custom", new Entry("Folder", null, now, now, "Administrator"));
        }
        FILES.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean v2 = path.startsWith("/xmlpserver/services/v2/");
        String service = path.substring(path.lastIndexOf('/') + 1);
        List<String> ops;
        switch (v2 ? "v2/" + service : service) {
            case "v2/ReportService":
                ops = List.of("runReport", "downloadReportDataChunk");
                break;
            case "v2/CatalogService":
                ops = List.of("getFolderContents", "objectExist", "createFolder", "uploadObject", "deleteObject");
                break;
            case "ExternalReportWSSService":
                ops = List.of("runReport", "downloadReportDataChunk", "getFolderContents");
                break;
            default:
                StandIn.reply(ex, 404, "text/plain;charset=UTF-8", "No BI Publisher service at " + path);
                return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            StandIn.reply(ex, 405, "text/plain;charset=UTF-8", "BI Publisher web services take POST");
            return;
        }
        String prefix = v2 ? "" : "ns2:";
        boolean gzip = !v2 || String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        String op = "request";
        try {
            Element call = operation(StandIn.body(ex));
            op = call.getLocalName();
            if (!ops.contains(op)) {
                throw new Fault("oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                        + op + " Failure: operation " + op + " is not served by " + service);
            }
            String user;
            String password;
            if (v2) {
                user = text(call, "userID");
                password = text(call, "password");
            } else {
                String[] pair = StandIn.basic(ex);
                user = pair == null ? null : pair[0];
                password = pair == null ? null : pair[1];
            }
            if (!StandIn.signsIn(user, password)) {
                throw new Fault("oracle.xdo.webservice.exception.AccessDeniedException: PublicReportService::" + op
                        + " Failure: Failed to log into BI Publisher: invalid username or password.");
            }
            String inner = answer(op, call, user, prefix);
            String response = "<" + prefix + op + "Response xmlns" + (v2 ? "=\"" + V2 : ":ns2=\"" + PUB) + "\">"
                    + inner + "</" + prefix + op + "Response>";
            StandIn.reply(ex, 200, v2 ? "text/xml;charset=UTF-8" : "application/soap+xml;charset=UTF-8",
                    envelope(v2, response));
        } catch (Fault f) {
            fault(ex, v2, gzip, f.getMessage());
        } catch (Exception e) {
            fault(ex, v2, gzip, "oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                    + op + " Failure: " + e);
        }
    }

    private String answer(String op, Element call, String user, String p) throws Fault {
        switch (op) {
            case "runReport":
                return runReport(call, user, p);
            case "downloadReportDataChunk":
                return chunk(call, p);
            case "getFolderContents":
                return folderContents(text(call, "folderAbsolutePath"), p);
            case "objectExist":
                return el(p, "objectExistReturn", String.valueOf(lookup(text(call, "reportObjectAbsolutePath")) != null));
            case "createFolder":
                return el(p, "createFolderReturn", createFolder(text(call, "folderAbsolutePath"), user));
            case "uploadObject":
                return el(p, "uploadObjectReturn", upload(text(call, "reportObjectAbsolutePathURL"),
                        text(call, "objectType"), text(call, "objectZippedData"), user));
            default:
                return el(p, "deleteObjectReturn", String.valueOf(delete(text(call, "objectAbsolutePath"), user)));
        }
    }

    // ---- reports ----

    private String runReport(Element call, String user, String p) throws Fault {
        Element request = child(call, "reportRequest");
        String path = text(request, "reportAbsolutePath");
        Entry report = lookup(path);
        String dataModel = report == null || !"Report".equals(report.type()) ? null : dataModelOf(report.zip());
        Entry model = dataModel == null ? null : lookup(dataModel);
        if (model == null || !"Data Model".equals(model.type())) {
            throw new Fault("oracle.xdo.webservice.exception.AccessDeniedException: PublicReportService::executeRunReport"
                    + " Failure: User " + user + " does not have permission to run the report " + path);
        }
        String encoded = parameter(request, "theQuery");
        String sql = new String(Base64.getMimeDecoder().decode(encoded == null ? "" : encoded), StandardCharsets.UTF_8);
        byte[] data = FusionDb.rowset(sql);
        String size = text(request, "sizeOfDataChunkDownload");
        if ("-1".equals(size == null ? null : size.trim())) {
            return el(p, "runReportReturn", el(p, "reportBytes", Base64.getEncoder().encodeToString(data))
                    + el(p, "reportContentType", "text/xml"));
        }
        String fileId = "xmlp" + NEXT_FILE.getAndIncrement() + "tmp";
        FILES.put(fileId, data);
        return el(p, "runReportReturn", el(p, "reportContentType", "text/xml") + el(p, "reportFileID", fileId));
    }

    private String chunk(Element call, String p) throws Fault {
        String fileId = text(call, "fileID");
        byte[] data = fileId == null ? null : FILES.get(fileId);
        if (data == null) {
            throw new Fault("oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                    + "downloadReportDataChunk Failure: report file " + fileId + " not found");
        }
        int begin = (int) Math.min(Math.max(0, number(text(call, "beginIdx"), 0)), data.length);
        long size = number(text(call, "size"), 0);
        int end = size <= 0 ? data.length : (int) Math.min(data.length, begin + size);
        long next = end >= data.length ? -1 : end;
        if (next < 0) {
            FILES.remove(fileId);
        }
        return el(p, "downloadReportDataChunkReturn",
                el(p, "reportDataChunk", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, begin, end)))
                        + el(p, "reportDataFileID", fileId) + el(p, "reportDataOffset", String.valueOf(next)));
    }

    /** The data model path a report's {@code _report.xdo} names, or null. */
    private static String dataModelOf(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if ("_report.xdo".equals(e.getName())) {
                    Matcher m = DATA_MODEL.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    return m.find() ? m.group(1) : null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    // ---- catalog ----

    private static Entry lookup(String path) {
        synchronized (CATALOG) {
            return path == null ? null : CATALOG.get(path);
        }
    }

    private String folderContents(String folder, String p) throws Fault {
        StringBuilder items = new StringBuilder();
        synchronized (CATALOG) {
            Entry f = lookup(folder);
            if (f == null || !"Folder".equals(f.type())) {
                throw new Fault("oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                        + "getFolderContents Failure: folder " + folder + " does not exist");
            }
            for (Map.Entry<String, Entry> e : CATALOG.entrySet()) {
                String path = e.getKey();
                if (path.equals("/") || !parent(path).equals(folder)) {
                    continue;
                }
                Entry entry = e.getValue();
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                int dot = fileName.lastIndexOf('.');
                String display = "Folder".equals(entry.type()) || dot < 0 ? fileName : fileName.substring(0, dot);
                items.append(el(p, "item", el(p, "absolutePath", path)
                        + el(p, "creationDate", entry.created().toString())
                        + el(p, "displayName", display)
                        + el(p, "fileName", fileName)
                        + el(p, "lastModified", entry.modified().toString())
                        + el(p, "lastModifier", entry.owner())
                        + el(p, "owner", entry.owner())
                        + el(p, "parentAbsolutePath", folder)
                        + el(p, "type", entry.type())));
            }
        }
        return el(p, "getFolderContentsReturn", el(p, "catalogContents", items.toString()));
    }

    private String createFolder(String path, String user) throws Fault {
        author(user, "create", path);
        synchronized (CATALOG) {
            if (lookup(path) != null) {
                throw new Fault("oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                        + "createFolder Failure: " + path + " already exists");
            }
            put(path, "Folder", null, user);
        }
        return path;
    }

    private String upload(String path, String objectType, String zipped, String user) throws Fault {
        author(user, "create", path);
        String extension;
        String type;
        String manifest;
        if ("xdoz".equals(objectType)) {
            extension = ".xdo";
            type = "Report";
            manifest = "_report.xdo";
        } else if ("xdmz".equals(objectType)) {
            extension = ".xdm";
            type = "Data Model";
            manifest = "_datamodel.xdm";
        } else {
            throw new Fault("oracle.xdo.webservice.exception.InvalidParametersException: PublicReportService::"
                    + "uploadObject Failure: object type " + objectType + " is not supported");
        }
        String target = path != null && path.endsWith(extension) ? path : path + extension;
        byte[] zip;
        try {
            zip = Base64.getMimeDecoder().decode(zipped == null ? "" : zipped);
            checkArchive(zip, manifest);
        } catch (IOException | IllegalArgumentException e) {
            throw new Fault("oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                    + "uploadObject Failure: the " + objectType + " archive for " + target + " is damaged: " + e.getMessage());
        }
        synchronized (CATALOG) {
            put(target, type, zip, user);
        }
        return target;
    }

    /** Reads every entry of the archive through (a damaged one fails its CRC) and requires the manifest. */
    private static void checkArchive(byte[] zip, String manifest) throws IOException {
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                in.readAllBytes();
                found |= manifest.equals(e.getName());
            }
        }
        if (!found) {
            throw new IOException("no " + manifest + " in it");
        }
    }

    private boolean delete(String path, String user) throws Fault {
        author(user, "delete", path);
        synchronized (CATALOG) {
            if (path == null || "/".equals(path) || lookup(path) == null) {
                return false;
            }
            CATALOG.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
            return true;
        }
    }

    /** Adds an entry; its parent folder must exist. Caller holds the catalog. */
    private static void put(String path, String type, byte[] zip, String user) throws Fault {
        Entry folder = path == null || !path.startsWith("/") ? null : lookup(parent(path));
        if (folder == null || !"Folder".equals(folder.type())) {
            throw new Fault("oracle.xdo.webservice.exception.OperationFailedException: PublicReportService::"
                    + "uploadObject Failure: folder " + (path == null ? null : parent(path)) + " does not exist");
        }
        Entry old = CATALOG.get(path);
        Instant now = Instant.now();
        CATALOG.put(path, new Entry(type, zip, old == null ? now : old.created(), now, user));
    }

    private static void author(String user, String action, String path) throws Fault {
        if (!StandIn.mayAuthor(user)) {
            throw new Fault("oracle.xdo.webservice.exception.AccessDeniedException: PublicReportService::"
                    + action + "Object Failure: User " + user + " does not have permission to " + action + " " + path);
        }
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    // ---- SOAP ----

    private static Element operation(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element call = children(child(envelope, "Body")).stream().findFirst().orElse(null);
        if (call == null) {
            throw new Fault("oracle.xdo.webservice.exception.InvalidParametersException: the SOAP body is empty");
        }
        return call;
    }

    /** The value of the named report parameter (v2 and PublicReportService shapes alike). */
    private static String parameter(Element request, String name) {
        NodeList items = request.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Element n = child(item, "name");
            if (n != null && name.equals(n.getTextContent().trim())) {
                Element value = child(child(item, "values"), "item");
                return value == null ? null : value.getTextContent().trim();
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static long number(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String el(String prefix, String name, String content) {
        return "<" + prefix + name + ">" + (content == null ? "" : content) + "</" + prefix + name + ">";
    }

    private static String envelope(boolean v2, String body) {
        return v2
                ? "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + body + "</soapenv:Body></soapenv:Envelope>"
                : "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
                        + body + "</env:Body></env:Envelope>";
    }

    private static void fault(HttpExchange ex, boolean v2, boolean gzip, String message) throws IOException {
        String text = FusionDb.escape(message);
        String xml = envelope(v2, v2
                ? "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + text
                        + "</faultstring><detail/></soapenv:Fault>"
                : "<env:Fault><env:Code><env:Value>env:Receiver</env:Value></env:Code><env:Reason>"
                        + "<env:Text xml:lang=\"en-US\">" + text + "</env:Text></env:Reason></env:Fault>");
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(out)) {
                z.write(body);
            }
            body = out.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        StandIn.reply(ex, 500, v2 ? "text/xml;charset=UTF-8" : "application/soap+xml;charset=UTF-8", body);
    }
}
