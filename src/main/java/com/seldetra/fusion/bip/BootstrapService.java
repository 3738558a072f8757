package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.xml.XmlScan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes sure a pod can run the driver's report, installing it the first time.
 *
 * <p>The report is {@code /Custom/FenveNex/Data Query.xdo}; its data model is wherever the report
 * says it is (its {@code dataModel url}), and is uploaded there. The check is a test query:
 * when it runs, nothing else is asked of BI Publisher, so a user who may run the report but not
 * create anything is never held up. When it is refused, which is also what BI Publisher says of a
 * report that is not there (FDBC-3004), the missing folders and objects are created and the test
 * query is run again.
 */
public class BootstrapService {

    private static final Logger LOG = FdbcLog.of(BootstrapService.class);

    static final String FOLDER = "/Custom/FenveNex";
    static final String REPORT = FOLDER + "/Data Query.xdo";

    /** Where the data model goes when the report does not say. */
    static final String DEFAULT_DATA_MODEL = FOLDER + "/FENVENEX_GENERIC_QUERY_DM.xdm";

    static final String TEST_QUERY = "SELECT 1 FROM DUAL";

    private static final Pattern DATA_MODEL_URL = Pattern.compile("<dataModel\\s+url=\"([^\"]+)\"");

    private final BiCatalogClient client;
    private final String dataModelZip;
    private final String reportZip;
    private final String dataModel;

    /**
     * @param dataModelZipB64 the data model, zipped and base64 encoded
     * @param reportZipB64 the report, zipped and base64 encoded
     */
    public BootstrapService(BiCatalogClient client, String dataModelZipB64, String reportZipB64) {
        this.client = client;
        this.dataModelZip = dataModelZipB64;
        this.reportZip = reportZipB64;
        this.dataModel = dataModelPathIn(reportZipB64);
    }

    /** Checks the report runs, installing what is missing first when it does not. */
    public BootstrapResult ensureUsable() {
        BiFault refused;
        try {
            BiResponse probe = client.runQuery(REPORT, TEST_QUERY, "xml");
            if (probe.isSuccess()) {
                return BootstrapResult.usable(BootstrapResult.Status.READY);
            }
            refused = probe.fault();
            if (refused.kind() != BiFault.Kind.RUN_DENIED_OR_MISSING && refused.kind() != BiFault.Kind.NOT_FOUND) {
                return blocked(refused, "run the Fusion DB Connect report", "runReport " + REPORT);
            }
            LOG.log(Level.FINE, "the report did not run ({0}); checking the catalog", refused);

            boolean installed = false;
            String[][] steps = {
                {FOLDER, null, "create the folder " + FOLDER},
                {parentOf(dataModel), null, "create the folder " + parentOf(dataModel)},
                {dataModel, "xdmz", "upload the data model " + dataModel},
                {REPORT, "xdoz", "upload the report " + REPORT},
            };
            for (String[] step : steps) {
                if (exists(step[0])) {
                    continue;
                }
                BiResponse done = step[1] == null
                        ? client.createFolder(step[0])
                        : client.uploadObject(step[0], step[1], "xdoz".equals(step[1]) ? reportZip : dataModelZip);
                if (!done.isSuccess()) {
                    return blocked(done.fault(), step[2], (step[1] == null ? "createFolder " : "uploadObject ") + step[0]);
                }
                LOG.log(Level.INFO, "installed {0}", step[0]);
                installed = true;
            }
            if (!installed) {
                // Everything is there, and the run was still refused: a grant is missing.
                return BootstrapResult.blocked(BootstrapResult.Status.BLOCKED_BY_PRIVILEGE,
                        FdbcError.BIP_CANNOT_RUN.said(refused.faultString()).message(), "runReport " + REPORT);
            }
        } catch (IOException e) {
            return BootstrapResult.blocked(BootstrapResult.Status.UNREACHABLE,
                    FdbcError.BIP_UNREACHABLE.with(String.valueOf(e)).message(), "connect to " + client.host());
        }
        return verify();
    }

    /** The test query again, after installing. */
    private BootstrapResult verify() {
        try {
            BiResponse check = client.runQuery(REPORT, TEST_QUERY, "xml");
            if (check.isSuccess()) {
                return BootstrapResult.usable(BootstrapResult.Status.INSTALLED);
            }
            BiFault fault = check.fault();
            if (fault.kind() == BiFault.Kind.RUN_DENIED_OR_MISSING) {
                return BootstrapResult.blocked(BootstrapResult.Status.BLOCKED_BY_PRIVILEGE,
                        FdbcError.BIP_CANNOT_RUN.said(fault.faultString()).message(), "runReport " + REPORT);
            }
            return BootstrapResult.blocked(BootstrapResult.Status.INSTALLED_NOT_VERIFIED,
                    FdbcError.BIP_INSTALLED_NOT_VERIFIED.said(fault.faultString()).message(), "runReport " + REPORT);
        } catch (IOException e) {
            return BootstrapResult.blocked(BootstrapResult.Status.INSTALLED_NOT_VERIFIED,
                    FdbcError.BIP_INSTALLED_NOT_VERIFIED.with(String.valueOf(e)).message(), "runReport " + REPORT);
        }
    }

    /** Whether a catalog object or folder is there. A refusal to say reads as absent. */
    private boolean exists(String path) throws IOException {
        BiResponse answer = client.objectExist(path);
        return answer.isSuccess() && "true".equalsIgnoreCase(String.valueOf(XmlScan.text(answer.body(), "objectExistReturn")).trim());
    }

    private static BootstrapResult blocked(BiFault fault, String action, String operation) {
        BootstrapResult.Status status;
        switch (fault.kind()) {
            case AUTHENTICATION:
                status = BootstrapResult.Status.BLOCKED_BY_CREDENTIALS;
                break;
            case PRIVILEGE:
                status = BootstrapResult.Status.BLOCKED_BY_PRIVILEGE;
                break;
            default:
                status = BootstrapResult.Status.FAILED;
                break;
        }
        return BootstrapResult.blocked(status, fault.userMessage(action), operation);
    }

    private static String parentOf(String path) {
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    /** The data model path the report names, read from the report's zip. */
    static String dataModelPathIn(String reportZipB64) {
        try (ZipInputStream zip = new ZipInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(reportZipB64)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".xdo")) {
                    Matcher m = DATA_MODEL_URL.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        return m.group(1);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "could not read the report's data model path: {0}", e.toString());
        }
        return DEFAULT_DATA_MODEL;
    }
}
