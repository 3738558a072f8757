/*
 * Runs a SQL query on a remote reporting server by passing it as a parameter to a fixed report
 * over SOAP, and saves the result to a local file. validate first makes sure the report's folder,
 * data model and report exist in the server catalog, uploads the embedded archives for any that
 * are missing, and records success in a static flag that all instances share. runReport then calls
 * makeCall to start the report, which returns either the server's response or a locally built
 * ERROR document. It then loops over getChunk to download the output in pieces of m_chunkSize
 * bytes, base64-decoding each piece and appending it to the output file. isVersion2 selects
 * between two endpoints and envelope formats, and a valid public certificate selects a signed
 * bearer token instead of basic authentication.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.JWTGenerator;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SaasGenericQuery {
    /**
     * Static, so one validation result is shared by every instance in the JVM: once any instance
     * validates, later validate(false) calls on other instances return early until setInvalidated
     * or a rebuild clears it.
     */
    private static boolean isvalidated = false;
    /**
     * Declared before m_chunkSize so that it is already set when the m_chunkSize initializer runs.
     * 1048576 is 1024 × 1024 bytes.
     */
    public long ONEMB = 1048576L;
   private ConnectionBean connectionBean; 
    /**
     * Only changes the wording of the raw-data log line in runReport; the raw response file is
     * deleted right after that line either way.
     */
    private boolean preserveFiles = false;
    private String m_hostName;
    private String m_hostPort;
    private String m_username;
    private String m_password;
    private String pubCert;
    private String privCert;
    private String fingerprint;
    private String certUUID;    
    /**
     * Defaults to 15 × 1048576 = 15728640 bytes per download request. getChunk sends it as the
     * size element, and runReport's loop advances by whatever offset the server returns.
     */
    private long m_chunkSize = ONEMB * 15L;
    /**
     * When true, makeCall and getChunk call setupTrustAll before each connection is opened.
     */
    private boolean m_trustAllCerts = true;
    /**
     * Set by makeCall: reset to false once a response code is read, and set to true for each
     * status that makeCall turns into a local error file.
     */
    private boolean isErrored = false;
    /**
     * Chooses the v2 endpoint, which has no port in its URL, the v2 envelopes carrying credentials
     * in the body, and the v2 chunk markers in runReport. Set it before calling runReport, because
     * makeCall, getChunk and the chunk parsing all read it.
     */
    public boolean isVersion2 = false;
    /**
     * The catalog path of the report that makeCall runs. The replace call leaves the path as it
     * is, since the path contains no <<user>> token.
     */
    public String m_reportName;

    /**
     * Leaves every connection field at its default, so the host, port and credentials are null.
     */
    public SaasGenericQuery() {
    }


   /**
    * With no ConnectionBean and no certificate fields, requests from this instance always use
    * basic authentication, and validate builds its catalog from the host, port and credentials.
    */
   public SaasGenericQuery(String hostName, String hostPort,String userName, String password) {
       connectionBean  = null;
       m_hostName = hostName;
       m_hostPort = hostPort;
       if(!StringUtil.isValid(m_hostPort) || m_hostPort.equalsIgnoreCase("443") || m_hostPort.equalsIgnoreCase("3306")) {
           m_hostPort = "443";
       }
       m_username = userName;
       m_password = password;
       m_reportName = "/Custom/FenveNex/Data Query.xdo".replace("<<user>>", m_username);
   }

   /**
    * Copies the host, port, credentials and the certificate material from the bean. A valid
    * pubCert here switches the non-v2 requests to bearer-token authentication, and the bean is
    * also handed to SaasCatalog in validate.
    */
   public SaasGenericQuery(ConnectionBean conBean) {
       
       connectionBean = conBean;      
       m_hostName = conBean.getHost();
       m_hostPort = conBean.getPort();
       if(!StringUtil.isValid(m_hostPort) || m_hostPort.equalsIgnoreCase("443") || m_hostPort.equalsIgnoreCase("3306")) {
           m_hostPort = "443";
       }
       m_username = conBean.getUser();
       m_password = conBean.getPass();
       pubCert = conBean.getPubCert();
       privCert   = conBean.getPrivCert();
       fingerprint = conBean.getFingerprint();
       certUUID = conBean.getCertUUID();
       m_reportName = "/Custom/FenveNex/Data Query.xdo".replace("<<user>>", m_username);
   }    
    /**
     * Reports the outcome of the most recent makeCall: true when that call mapped an HTTP error
     * status to a local error file.
     */
    public boolean isErrored() {
        return isErrored;
    }
   /**
    * Takes the host, port and credentials from the explicit arguments rather than from conBean,
    * and leaves pubCert null, so requests use basic authentication. conBean is used only for the
    * catalog in validate.
    */
   public SaasGenericQuery(ConnectionBean conBean, String hostName, String hostPort, String userName, String password, int chunkSizeInMB) {
        connectionBean = conBean;
        // The int is widened to long before the multiplication, so 4 gives 4 × 1048576 = 4194304
        // bytes with no int overflow.
        m_chunkSize = chunkSizeInMB * ONEMB;
        m_hostName = hostName;
        m_hostPort = hostPort;
        if(!StringUtil.isValid(m_hostPort) || m_hostPort.equalsIgnoreCase("443") || m_hostPort.equalsIgnoreCase("3306")) {
            m_hostPort = "443";
        }
        m_username = userName;
        m_password = password;
        m_reportName = "/Custom/FenveNex/Data Query.xdo".replace("<<user>>", m_username);
    }
    /**
     * Convenience overload that asks the server for XML output.
     */
    public File runReport(String outputFileName, String query) throws IOException, XMLException, OracleSaasException  {
        hackLog.write(this.getClass().getSimpleName() + ".runReport1: ");
        return runReport(outputFileName, "xml", query);
    }
    
    /**
     * Clears the shared flag for all instances, so the next validate call checks the catalog again
     * even without a rebuild.
     */
    public void setInvalidated() {
        isvalidated= false;
    }
    /**
     * Makes sure the folder, data model and report exist, creating them in order: folder, then
     * data model, then report. Each step runs only if the steps before it succeeded. Any
     * exception, including the SQLException listing the failures, is caught and logged here, so
     * the method returns normally and the shared flag stays false.
     */
    public void validate(boolean isRebuild) throws SQLException {
        hackLog.write(this.getClass().getSimpleName() + ".validate: " + (isvalidated?"Is Validated":"Is Not Validated"));
        hackLog.write(this.getClass().getSimpleName() + ".validate: " + (isRebuild?"Do Rebuild":"Do Not Rebuild"));
        // A cached success is enough unless a rebuild is forced.
        if(isvalidated && !isRebuild)   {
            hackLog.write(this.getClass().getSimpleName() + "Already Validated");
            return;
        }            
        hackLog.write(this.getClass().getSimpleName() + "Validating");
        try {
            hackLog.write(this.getClass().getSimpleName() + "get catalog, " + " isver2[" + (isVersion2?"Yes":"No") + "]");
            SaasCatalog catalog;
            // A bean-built catalog uses the bean's settings, including any certificate fields.
            // Otherwise the plain host, port and credentials are used.
            if(connectionBean != null)  catalog = new SaasCatalog(connectionBean);
            else                        catalog = new SaasCatalog(m_hostName,  m_hostPort, m_username, m_password);
            boolean isDir = false;
            boolean isDM = false;
            boolean isRep = false;
            String failReasons = "";

            // A rebuild deletes the report and the data model and treats all three pieces as
            // missing. The steps below therefore recreate the folder and upload both objects
            // again.
            if(isRebuild) {                
                hackLog.write(this.getClass().getSimpleName() + "**** force rebuild");              
                isvalidated = false;
                catalog.deleteObject("/Custom/FenveNex/Data Query.xdo".replaceAll("<<user>>", m_username));
                catalog.deleteObject("/Custom/STFWorks/STFWORKS_GENERIC_QUERY_DM.xdm".replaceAll("<<user>>", m_username));
                isDM = false;
                isDir = false;
                isRep = false;
            } else {
                // A null listing means the folder could not be read. Its fail reason seeds
                // failReasons, and isDir stays false, so creating the folder is attempted next.
                ArrayList<SaasCatalogEntry> biDir = catalog.getCatalog("/Custom/FenveNex", false);
                if (biDir == null) {
                    failReasons = catalog.getFailReason();                    
                } else {
                    isDir = true;
                    for (SaasCatalogEntry eNow : biDir) {
                        // Paths are compared case-insensitively. Entries matching neither path are
                        // ignored, so extra objects in the folder do not matter.
                        if (eNow.getAbsolutePath().equalsIgnoreCase("/Custom/FenveNex/Data Query.xdo")) {
                            isRep = true;
                        } else if (eNow.getAbsolutePath().equalsIgnoreCase("/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm")) {
                            isDM = true;
                        }
                    }                
                }
            }
            hackLog.write(this.getClass().getSimpleName() + "BI DIR: " + isDir+ "  BI REP: " + isRep  +  "  BI DM:" + isDM);
            // Creates the folder only when the listing failed or a rebuild was forced.
            if (!isDir) {
                hackLog.write(this.getClass().getSimpleName() + "Creating Main directory");
                if (catalog.createFolder("/Custom/FenveNex")) {
                    isDir = true;
                    hackLog.write(this.getClass().getSimpleName() + "Main Directory Created");

                } else {
                    hackLog.write(this.getClass().getSimpleName() + "Failed: " + catalog.getFailReason());
                    isDir = false;
                    // Reasons are joined with "; " and a tag for each step. For example, a listing
                    // failure "A" followed by a folder failure "B" gives "A; DIR B".
                    failReasons += (failReasons.length() > 0 ? "; DIR " : "DIR ") + catalog.getFailReason();
                }
            }
            // The data model is uploaded only when the folder exists. The upload sends the
            // embedded archive with type "xdmz".
            if (!isDM && isDir) {
                hackLog.write(this.getClass().getSimpleName() + "Creating Data model");                
                catalog.createFolder("/Custom/STFWorks"); // the report's _report.xdo names its data model there
                if (catalog.uploadObject("/Custom/STFWorks/STFWORKS_GENERIC_QUERY_DM.xdm".replaceAll("<<user>>", m_username), "xdmz", "UEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAX2RhdGFtb2RlbC54ZG29V21v2zYQ/p5fwemLkyK1HLfrOsfOoMhMY8xvleSkRVEQskTbQilRpajEHvLjd6QsSwnsNsXaEUEgnu65F97x9Lj71zpm6I6KLOIJ6qHGWbPVQDQJeBglSyXI5eLl28ZfF0fd0Jf+iIeUIcAkWc9YSZl2TFPvmlz4AaPNgMcmX6dKmBql4Z7RbraMAtZZh/FzoFvlLNwp38Nq3r8C9aXZbrXOzA+joRusaOwbKKQLP2eyDyG6PBcBdeiiZ0y0YXQ5QBgbF0cIIZ3EVPCUChnRTMuUOC1EG5T4Me0ZURKwPKQk9QXsJWQBufgsh1cLn2XUML+HTHLGCGY0pon8Uazg9xmV0l8+F0jXBRAgGVlwQRifPxeLP9jDWR+T4WCMyRXGfWKN+8S2HGdgvcPEwd7MGZOriUOGk8vnGoXiqWBI4INWiclTUDmMWdKECl9SwnOZ5lLlEfvV2YHJw1ieyiiO/qHka07FhtA1DXIJjffsstHEnzNKVNzBKk++VMDDmOwrIzFPIgkHLmjKhSRlDuFev11zT/fpjnSprHpxKyjrs4b2S3z2XmVmILlJlesoThk1SohCQTQofNz+VpqyKPDVQfQvyZVrjwyUZNpQz5Aih9JkafkEqTv83vOXY+3WQPMoCUdwp6IblYmV2TyOIa7UlaJMq+ZfhfDbJ7tvedanPraHloOPzBc/fx2hF2hsjXBHu3S9q9uJ87dL3uExdgY2eT/DzkfSHyk1B98M3MFk3EFnzbYSTGfOdOIqqLeKMuQnPNnEPM9Qykx1fHPGgy+oaB6aIbmiCEp+F4U0RLqxABIiQWUukgwpi9XyUZCLjAsEbauRgmZweAguchM0lXI3vaiH5XbU7gY7pQk4O7yzZ82864lTc9DHru0Mph4gFe5luVD1+GSzV3BwKaMw/Et3MF7hr91qv94eMxdfsiqawXjgDawhsh1slSFt8/slJW+ib67JLZTfvR5M0XjiDWz8bW1YzWcY/eFVN6o7DLpnCR+QbdswNRgQzDQqIp8hX1DdKBlnus+K0cIXT067ZrRu8xT5WcaDSNtU9/5Ue2F8CTcejLMlF5FcxdoNYCQNlOZ8sy/9gKcbES1XsjAS+zDiuERzivKMhqfqfQRg6OwwyqSI5rmyhe7BAQzr754pXadwGzJ0DxFJmiDINI4yzTgWgse7hPdhf3mhni67PAt0bJ+gduvsz5cqeviM77kG/0ukP3+Zem57H6cYuR9d+MZf2TPHhXEzcGE8XaFid6611iEn29Gm1yNAoSL8++eoFCO0WDeWY19bTvv4FTC51sn50SV+Nxhr1epp93Wp0J0eyiUjIGgCt5BEcnLni2Dli/axeqGZK23OgXe8eU1CqnbHM29IHOu2aVuuR7yJej7uwNXTX8KTk5PznaPJFI/r6QDtqZyfV0EBacJ6FKPba0BMvGsYPwj+fyvwhouH2PZQo9F4eHDfD+1JHz88wA5hxwF+pfanu7cgG9XfjrDrAiFDV85khPoza9j4obCr0Mf9WiKdWnkhxMrGuVZRyp8/12mG+lDumIq5pSo1drNjMt2CxiHBuSwoheIGpO8aKE8iiAzYRiF/zCW6CZRsCGNmL/8piVRhvNjQO7icHtzZJfD0rQKjazUHy23F4ysyV4q2fsp+MPQ09TTNgl8fHTXvEmDiQMqnzA80oe8ZZ4+4V5SoTJk/p6xmqCKO5s7ZQfdVHf5zADVTB0Oo7bfl0nxVVW97ZHOwIMGxuXsdhZpKVkdYyS7GXbO2Kzw8hXTh45Eyf7PDwzPUMasnUoj2U19GF5B4+4+36Rp4MAfm+ur1G3g2DxrYdVwBbVXA3+u4rvkkku5S8DwdRvA7YMfcy9iLNte/gy+O/gVQSwcISybVyXYFAAA/DwAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAKAAAAc2FtcGxlLnhtbO2dW3PaSBbH3/0p2Kc8zCL36Zu6VYxnJCEcsjH2As7tRYVtYlOLoQqwJzuffltgCG3aRjgjsvIcFxWj5kj+9+3wSx/1Ue23b7fDyn1/Mh2MR5VfK2/AI28q/dHl+Gowus4K7mZfq+rNb0cHtX9Uq8f9UX/Sm/WvKhf/rZxOepfDfiVqVs7uLoaD6U1/UqnWe7Nef3Q9GPX/Wbky72/HV/1hkMZ309n4No0mg6vr/jQNr24Ho7Q7Hg+naXZGepKZTdNPn9520uOklbSbcfrv86T9Oa2fpN+ubivVqlHQPv3YSbrmTfdtMv/06JJ+mH752CLNeHz9ZfTu/qIT/fHl07uvnz9+m35i0fCCRdMvH/Rt7XB1SnYVc4mzpN05baXN+hEjix8qBZif2uH3jw5qSaORxN3mhyTtdMN2N62H3eSIEkqqRFSp6hISzF+eucAv83e1Q+c565dKWvVFIfeBVs2LwZYLrc44qEXnnWYr6Zh2ap+en2UqjeTNwoNafsGWzPDs7H0zDlvdtHV+EiXtw6ys2203o/NuksbG6Pi0/dkqBeuIWkfMOuLWkbCOpHXkW0fKOtL2Xyf2oa0GbDlg6wFbENiKwJYEtiawRYGtitqq6KM2slVRWxW1VVFbFbVVUVsVtVVRWxWbq3ofdrrp+VnW4ZvjQwVEB0J7grLl+Niwty5RT6PPR73J6G74dezd9kdX4z97v98Mrm+ms0m/PxvMvMvxrXWR+Rm2jPenx83WUSjq9TimplvqUWxaJSGCMS0JAxJGkaC2lMU5B7W4neSXsWb8cGbTzPUnW8G4hWUr2MYHtdPonZmd6QfjLbLSxWw5MhrdH6xczsMxWzmalcHHMJvr5vJhetY+7ZqLHLVqh45Sc6128yQ07jE5CZvvN72YMBd/bPH9pLO3p63EFGVjIfu02TpOw3q9nTmQRenSstWsO0ocjoHZ45s9cgL2+Gb2+Gb2+Gb2+Gb2+Gb2+Gb2+Ob2rOO2Km6r4o98k62K26q4rYrbqritituqhK3qof3AVUhdhcxVyF2FwlUoXYW+q1C5CrVTvLtKzjqBs1LgrBU4qwXOeoGzYuCsGTirBs66PXLd8/kOR8axDGuHj0sf21GnHd2wY047tmHHnXZ8w0447cSGnXTayQ0732nnb9gpp53asNNOO73ZzsTd0GTT8oku2ewTcHcKbPYKuLsFNvsF3B0Dmz0D7q6BrG8OFyz6FJFyxYjwaV4iBVIyIn1aMBIpEulyfFAaAA8APEbFDkTa7t3cDb3OzWRw35vOeve939+uw2Ccm0ljGSZxFMVmNsZhpNaZVHEltzJpHiHbqPR7S0BAzUyh/m5UCnmpVBRDpQtPhlSKVIpUilSKVFpyKgUmcq+TAlSJKBWVPikYqRSpdDk+QAQUAhCe9PkOVHo/uJyNJ4Oed3E3G/YnL10nfWDSRPCXMel2GVuJdNUKpu7MzBJVEJH6hRGp8WIciRSJFIkUiRSJtMREKkATKv18RGq+t6AKvDxE+pxgJFIk0uX4ABkAC5j2iNp/5D6SoClnPjMwqrUU60RKiW4UHrlfbwUScOWZooKIFEgxSDp3Yz5BJEUkRSRFJEUkLTOSUqm4zBm6X3x3lWiR9DnBiKSIpMvxASLgJKDM0+SnIKlqaCKjyEAp0fU5kqoFkhIl4j0h6bwVmAooeEzueDNpfiSlBSHp3I1h3B6RFJEUkRSRtMxImt2DpZna4W5SRsqDpM8JRiRFJF2Oj2yJNNvc43FKd0DSzt20N/L+NenP/vyBmL0WhIc8VEQRto6jWkXhVhx9XkKOO0gfau8HRJrZIQpCUVncHaSaA5IokiiSKJIokmiJSVRQTSnJH6+nVbINIP+PSPQ5wUiiSKLL8QEZiBkc8wTRP7KvKX+AHuIolOZLXGvWWA/QE9LYjp+Ov7t1+XNVTxEQZeaBLGr5syDonDsqwIg8QidCJ0InQmepoZMxwhVCJ0Ln3xo6dcCpeXmaqv1AZ3ZXqAy5/6K7Ql8OnaaekC3zFrfQCaog6MwclUboROhE6EToROgsM3RSyRX4eWLuoAXJ7hcrDXRuEYzQidC5nk3Tz8YHJbvslf+LcorKCCLtx3UVqkj60TqDynoj2WtOURkwM0u4LgpJi8opmnkxjUSKRIpEikSKRFpiIhVEKeHvkr0JaEmIdItgJFIk0uX4AJ6NDxAeY7ssg1737ma9W++iN7176aYklvj1RsPXAH5ssGqdRhtMRltp9HkJObI2rdeekB33yOfObq8LWhudey/M2oQkiiSKJIokWmoSpZoSxjEgjyT6NyTRVaBaBsKwmPZ87u8xIK/jaM8BeRlw88oC8kXlrgde3F2ghPkInQidCJ0InQidJYZOrkALTnZ5pFK5lj+fFIzQidC5HB9Z5no/AO4xsgt0/vjyZ7YJXlFJoFGPid9orG+CN9OEFL38uaq9WNwbWlQgviASXXgvhiSKJIokiiSKJFpiEp2HsnjO/UgYiEcSfW0kughFs0DoQBCPiV0yhL6WQPy89px6BHZcFM0diC9qk1LmvQRuUkISRRJFEkUSLTWJUql8slOuelkeEn1OMJIokuhqfNCAq4AKj0nYZZPSqDe68v5j/vmBNPWJ8uN6ohqKKFhfEqWR1tv3Jz2nIE+G+kXdeSCKTAsKrLgM9T7BDPUIogiiCKIIouUGUU2pzpmhHu8IRRB9bSC6TF1E5xnqpdzbHaGCmf8AUq0VWV8H9RO/2BRN1C/22fFQ0MPjM0fFCCajR+hE6EToROgsM3RSKcB85+WNwz/kcikLdD4nGKEToXM9OZEKuPAI/wkpmkQ9BjBt54e+ahC1vgSqqKB7TdGkAiY9ArygeHxBD+pceDHco4REikSKRIpEWmYiFaAJk/mXQfHZ8Uikr4dIV09N51k8XvD1mPRenx2fhInQhApFBLEe1gli+z6lv+zZ8TzbNk9ZkdvmC8oaOndjPi6SIpIikiKSIpKWGkmppgA5s4ZiZB6R9LUh6SpXExge87Te0xM7f1quJkECkUEnKwo6RXGReQBMEIrQidCJ0InQWQbozH51EuPW/wdQSwcI7uIPIvUIAACOvgAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAfm1ldGFkYXRhLm1ldGGdkl1rwjAUhu/9FVlgV2N27mqMtCL9GGW0bm1FRKRk62EL5osmiv33a637uBgWvHtOeJPncE7I9CA42kNtmJIunozvMAL5riomP1y8KKLbB4yMpbKiXElwcQMGo6k3IgIsrail3gghAtLWDEzHp6rpua220Hjkau0Hs2K2fmP6MWBGc9qkVMBm4xGnC3yH95Tv4DeeF9Fynj3n5VOYhlnsl6+LMFuVQXK82Id7p/NHeq6BIMz9LH4p4nk6JL/YoWulobZNQvWQY3K5hNrPodev7yN/Z6wSLXSjVPXWtBi0a7tJVAX8dP7viMeHSpzprsfj0onz8xm+AFBLBwh5PFpt+AAAAFACAABQSwMEFAAICAgAHHAoWgAAAAAAAAAAAAAAAA0AAAB+c2VjdXJpdHkuc2Vj5ZNBT8JAEIXv/IrJmshFu3rT0EKUAiEG1AIxnsjSDrJxttvsbhH+vW0RVMCLN+P1vcnbN192/NZKESzRWKlTCKB+6V3UAdNYJzJ9KYXJuHt+VW81a77FODfSrZs1APAzTTJeg9GEqVAYsNv+Te4W2rBK60364b4WSpuRWA8/xmHjQVRYrAotc+eaEjQPaJS0ZamtUXqCSL9BJtwiYLydW6cVH427T9q8Wh4KJ2CgE6RKu4/uRtNeZ9iJ+u3p46QTPU/DgbdKVNGlXMTKZdFiLsgig2z3nA2YNiIm9GbSy/IZSbtA481zorZOXbHGWeP0ZHXdAMZ3nfnR0j7fMPqZV6JkKq0zwh1gO7QO6H0d+b8Qi0CbK9zj913dR7d1/wQ1gyLZ4jrmFx+gvF/8BVKff970O1BLBwiE4DCzMwEAAAoEAABQSwECFAAUAAgICAAccChaSybVyXYFAAA/DwAADgAAAAAAAAAAAAAAAAAAAAAAX2RhdGFtb2RlbC54ZG1QSwECFAAUAAgICAAccCha7uIPIvUIAACOvgAACgAAAAAAAAAAAAAAAACyBQAAc2FtcGxlLnhtbFBLAQIUABQACAgIABxwKFp5PFpt+AAAAFACAAAOAAAAAAAAAAAAAAAAAN8OAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIABxwKFqE4DCzMwEAAAoEAAANAAAAAAAAAAAAAAAAABMQAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA6wAAAIERAAAAAA=="))  {
                    hackLog.write(this.getClass().getSimpleName() + "Data Model Created");
                    isDM = true;
                } else {
                    hackLog.write(this.getClass().getSimpleName() + "Failed: " + catalog.getFailReason());
                    isDM  = false;
                    failReasons += (failReasons.length() > 0 ? "; DM " : "DM ") + catalog.getFailReason();
                }
            }
            // The report needs both the folder and the data model. It is uploaded from its
            // embedded archive as type "xdoz".
            if (!isRep && isDir && isDM) {
                hackLog.write(this.getClass().getSimpleName() + "Creating Report");
                if (catalog.uploadObject("/Custom/FenveNex/Data Query.xdo".replaceAll("<<user>>", m_username), "xdoz", "UEsDBBQACAgIALlzKFoAAAAAAAAAAAAAAAALAAAAX3JlcG9ydC54ZG+NVF1P4kAUfedXTPrikxT1ZYOgUcCNWUC2yLr7ZMbp1U6YmTuZDwF//d620LgbSUpS0p45536c29vB9VYr9g7OSzRsyE7Our0TBkZgLs1bCcTwevrt5PqqM3Bg0QVGAuOHSRGC7adp9dRFx4WCrkCd4taWoE1qYn/r84a8oV93c0H0t/S81ztLf8+mS1GA5smhhmFy3u0lLOeBzzAHNUyCi5Cw6OFW2gV3XEMg6gG3DvMowM0JHyav0pzSxY2QXI1QazREOYh+PdSsT9Aj9+s7hZsSFNEH1GPKPEITHKoK5FTfAtzKg6P4XHnYg0vNXcjg1YEv/j0puf8dXHUYY4OmKxYdRU9HVcZ0+Xj3hG7tq5uH7Mfy+ftkPsnuR88/V5Psz/N41t3mOkn3QcALJ20gs/YIeWDBhR0zVXu+wM2+A0++chVh79bXfDRKGmjFtGCm0qzvzRw2T9LkuGkj4zFgFk0bauXfGEXUYEIbQdlsVr2YZWGt+uV+Z0Th0GD0n8uqJ/W1xjqJToZdQzboNFfHigKTP8RgY7jxK6cakTR+Cu9wTFY3Hx0vZ9uILnrH6PWMIb/dTbbhxtpWncg3Kh0mmks1Rvo3GfjgpChz+lYRPH8HWtw7pJfcxhclfUHfijbO59LzFwUzvobankUpF0eyNrterystIY24NCRhPuxUOZUDZYqiMq1P+1/QoD7IGq4uKb22oTn0MofLQ/gA2ioewNPzIK2/bVedv1BLBwi4MW5ZKgIAABAFAABQSwMEFAAICAgAuXMoWgAAAAAAAAAAAAAAAAcAAAB4ZG8uY2ZnvZPfSsMwFMav7VMcct9mczdO2oKruxCsyJgPENvTLpgm5fRU27c3dW43Im4MhEDOgXzfL1/+xIWzla7hHanTziZiHs2imYChMbZLxI65vZXyq4scqcJgVLhGuqGVe6UUaQAAcUuuRWKNXXqoR7CqwUQM5VvYYdEThtqFjStRpEw9xvKwMD2Wkz6IK2fZ+0wTVKrRZkzEPVaqNwyZ18P8+kZAx6Px9tZRo4yAD9T1jo99Gk8MHluEVvEuEY/6lXClqPAGXh9usO6Nooi5EtLvYKL9wsx1QZBvz0b6E8sfss0piJfnLFzfPV2Uyuvniy0OfE62VQYLVy0vAi+W64HRllieQs4VkXb8HxfoUQb5MtSf4eT+uQbB1c8Rf3+TNPgEUEsHCNXaYdMgAQAAagMAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADgAAAH5tZXRhZGF0YS5tZXRhtZJNS8NAEIbv/RXrgiexsZ5ENikxm0iVptWkeCglrGbQpclu2N2U7r83H3701ECht2eYl3nm8JLpvizQDpTmUrh4Mr7BCMSHzLn4dPEqja7vMNKGiZwVUoCLLWiMpt6IlGBYzgzzRggREEZx0C3/TLbnZtqC9cjFOqB+6q/feXVPua4KZmNWwmbjEacN/IZ3rKjhP04bAXqpQdku2W97iXNgOWakYRK8zpbpbBEP2U52hEmSPS0esuXzYxb78/DsIhpG5xVVSlagjJ2zasgxOV3CzNfQ9cvbKKi1kWUDSRq9SbXVDbbFuOqKMd7n8sgHPXbdJM5fZ78BUEsHCCndvfL5AAAA9wIAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADQAAAH5zZWN1cml0eS5zZWPdk0tPwzAQhO/9FSsjkQvEcAM1aQWNinpBPFpxdpMNsbDjyI+S/HvilrSQlAsnxHVmNTv6VhtNaylgg9pwVUIMwWV4EQCWqcp4+eqF1XJ+fhVMJ6PIYOo0t81kBABRpQRPG9BKYMkkxuR2ceNsoTTZanerRdLXEm4qwZr7z3HYefDUWmQb6nNzJTLUD6glN75UZ3iPCaHeoWK2iAmdOWOVpM/L+YvSb4YmzDJ4dKibsM5Uu9HXNXzT7sqZMEig2oeamCjNUoHhmoeVWwtuCtRh7oSYqdK2Zc/Gpyf19RgI3TejR6tFdEfiZyqZ5CU3VjM7gDO0Boy+jvx3VG2gcRJ7lL6rfUCd+4fYaGRZB+WY3x7Tfxz+AlxED1/4AVBLBwiV6n2EHAEAALwDAABQSwECFAAUAAgICAC5cyhauDFuWSoCAAAQBQAACwAAAAAAAAAAAAAAAAAAAAAAX3JlcG9ydC54ZG9QSwECFAAUAAgICAC5cyha1dph0yABAABqAwAABwAAAAAAAAAAAAAAAABjAgAAeGRvLmNmZ1BLAQIUABQACAgIALlzKFop3b3y+QAAAPcCAAAOAAAAAAAAAAAAAAAAALgDAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIALlzKFqV6n2EHAEAALwDAAANAAAAAAAAAAAAAAAAAO0EAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA5QAAAEQGAAAAAA=="))  {
                    hackLog.write(this.getClass().getSimpleName() + "Report Created");
                    isRep = true;
                } else {
                    hackLog.write(this.getClass().getSimpleName() + "Failed: " + catalog.getFailReason());
                    isRep = false;
                    failReasons += (failReasons.length() > 0 ? "; REP " : "REP ") + catalog.getFailReason();
                }
            }
            // The flag is set only when all three pieces are present. Otherwise the thrown
            // exception carries the joined reasons to the catch below, which logs them.
            if(!isDir || !isDM || !isRep) throw new SQLException(failReasons);            
            isvalidated = true;
        } catch(Exception e) {
            // The exception is logged and not rethrown, so callers learn of failure only through
            // the log and the still-false shared flag.
            hackLog.write(this.getClass().getSimpleName() + "exception " + e.getClass().getSimpleName());
            hackLog.write(e);
        }
    }
    
    /**
     * Runs the report with the given query and format and returns the output file. The file is
     * either the decoded, concatenated report data, or the ROWSET of a local ERROR document when
     * makeCall mapped an HTTP error. A small result that holds a server error row makes the method
     * throw OracleSaasException instead.
     */
    public File runReport(String outputFileName, String format, String query) throws IOException, XMLException, OracleSaasException  {
        hackLog.write(this.getClass().getSimpleName() + ".runReport2: ");
        File runFile;
        String runPath;
        hackLog.write(this.getClass().getSimpleName() + ".runReport2: Validated");
        File tempFile = null;
        String inName = outputFileName;
        // With no valid name, a temp file with the format as its extension is used, for example a
        // name ending ".xml".
        if(!StringUtil.isValid(outputFileName))  {
            runFile = FileUtil.createTempFile("orarepgenquer","."+format);
            runPath = runFile.getAbsolutePath();
        } else {
            runFile = new File(outputFileName);
            runPath = outputFileName;
        }
        // Creates or truncates the output file first, because the chunks are later appended to it;
        // leftover bytes would otherwise end up in front of the new data.
        FileWriter fileWriter = new FileWriter(runPath, false);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write("");
        bufferedWriter.close();
        hackLog.write(this.getClass().getSimpleName() + ".runReport2: Output File will be [" + runPath + "]");
        
        // Returns null only when building the bearer token fails. In that case the output file
        // stays empty and only the small-file check at the end runs.
        tempFile = makeCall(m_reportName, format, query);
        hackLog.write(this.getClass().getSimpleName() + ".runReport2: Call Made []");
        if(tempFile != null)  {
            hackLog.write(this.getClass().getSimpleName() + ": Raw Report Data File ("+(preserveFiles?"available":"cleared")+"): " + tempFile.getAbsolutePath());
            // The whole first response is read into memory and parsed. It is small, because
            // sizeOfDataChunkDownload is 0 in the request, so the data itself comes from the chunk
            // calls below.
            String resp = new String(FileUtil.fileToBytes(tempFile));
            tempFile.delete();
            hackLog.write(this.getClass().getSimpleName() + ": " + resp);
            Configuration repData = XMLBuilderUtil.convertToConfig(resp);
            // A root named ERROR can only come from makeErrorResponseFile. Its ROWSET, holding the
            // code, message and evaluation, becomes the output in place of report data.
            if("ERROR".equalsIgnoreCase(repData.getName())) {                
                FileUtil.writeBytesToFile(new File(runPath), repData.getChild("ROWSET").getXML().toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // The report file ID is read along the element path Body, runReportResponse,
                // runReportReturn, reportFileID. It identifies the server-side output for every
                // getChunk call.
                String repId = repData.getChild("Body").getChild("runReportResponse").getChild("runReportReturn").getChild("reportFileID").getValue();
                hackLog.write(this.getClass().getSimpleName() + ": --> " + repId);
                hackLog.write(this.getClass().getSimpleName() + ": Starting Chunking every [" + m_chunkSize + "] bytes on [" + repId + "]");
                long offset = 0L;
                boolean stopFetch = false;                
                ArrayList<File> chunkFiles = new ArrayList<>();
                // Offset trace: a request at 0 returns a chunk and, for example, offset 15728640,
                // so the next request starts there. A returned offset of -1, or an empty one, ends
                // the loop after keeping that last chunk.
                while(!stopFetch) {
                    hackLog.write(this.getClass().getSimpleName() + ":  chunk [" + offset + "] for [" + m_chunkSize + "] bytes");
                    tempFile = getChunk(repId, offset);
                    if(tempFile != null)  {                        
                        File chunkFile = null;
                        File offsetFile;
                        String offsetText;
                        long nextOffset;
                        // v2 responses use unprefixed tags. The replace removes the closing tag
                        // sequence that can follow the offset, leaving just the number for
                        // Long.parseLong.
                        if(isVersion2) {
                            chunkFile = FileUtil.contentBetween("<reportDataChunk>", "</reportDataChunk>", tempFile);
                            offsetFile = FileUtil.contentBetween("<reportDataOffset>", "</reportDataOffset>", tempFile);
                            offsetText = new String(FileUtil.fileToBytes(offsetFile)).replace("</reportDataOffset></downloadReportDataChunkReturn></downloadReportDataChunkResponse></soapenv:Body></soapenv:Envelope>", "");
                        } else {
                            //ns2
                            chunkFile = FileUtil.contentBetween("<ns2:reportDataChunk>", "</ns2:reportDataChunk>", tempFile);
                            //pub
                            if(chunkFile.length() == 0) {
                                // Fallback for responses that use the namespaced, unprefixed
                                // element instead of the ns2-prefixed one. It is chosen when the
                                // ns2 search produced an empty file.
                                chunkFile = FileUtil.contentBetween("<reportDataChunk xmlns:xmime=\"http://www.w3.org/2005/05/xmlmime\" xmime:contentType=\"application/octet-stream\" xmlns=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">", "</reportDataChunk>", tempFile);
                                offsetFile = FileUtil.contentBetween("<reportDataOffset", "</reportDataOffset>", tempFile);
                                // The offset fragment starts just after "<reportDataOffset", so it
                                // still holds the element's attributes and closing bracket.
                                // Wrapping it back into a data element lets the XML parser return
                                // the bare value, for example "-1".
                                Configuration cSz = XMLBuilderUtil.convertToConfig("<data><reportDataOffset" + new String(FileUtil.fileToBytes(offsetFile)) + "</reportDataOffset></data>");
                                offsetText = cSz.getChild("reportDataOffset").getValue();
                            } else {
                                // ns2-prefixed response: the offset text is cut out and then
                                // stripped of the trailing closing tags of the envelope.
                                offsetFile = FileUtil.contentBetween("<ns2:reportDataOffset>", "</ns2:reportDataOffset>", tempFile); 
                                offsetText = new String(FileUtil.fileToBytes(offsetFile)).replace("</ns2:reportDataOffset></ns2:downloadReportDataChunkReturn></ns2:downloadReportDataChunkResponse></env:Body></env:Envelope>", "");
                            }
                        }                        
                        hackLog.write(this.getClass().getSimpleName() + ": Report Data Offset = " + offsetText + "  Chunk size [" + chunkFile.length() + "]");
                        // An empty offset means no further data, so this chunk is kept as the last
                        // one.
                        if (!StringUtil.isValid(offsetText))  {
                            FileUtil.delete(offsetFile);
                            FileUtil.delete(tempFile);
                            chunkFiles.add(chunkFile);
                            stopFetch = true;
                        } else {
                            FileUtil.delete(offsetFile);
                            FileUtil.delete(tempFile);
                            chunkFiles.add(chunkFile);
                            // Long.parseLong throws NumberFormatException on non-numeric text.
                            // That exception propagates out of runReport after the temp files for
                            // this chunk have been deleted.
                            nextOffset = Long.parseLong(offsetText);
                            offset = nextOffset;                                                        
                            // A negative offset marks the end of the data. Any other value is the
                            // start of the next request.
                            if(nextOffset < 0L)  {
                                stopFetch = true;
                            } else {
                                stopFetch = false;
                            }
                        }
                    } else {
                        // getChunk returns null on HTTP 400, 404 or 500, on any I/O failure, and
                        // when token generation fails. Each of these ends the download here.
                        throw new IOException("Report data chunk could not be retrieved at offset " + offset);
                    }
                }
                // Chunks are decoded in the order they were fetched, and each is appended to the
                // output and then deleted. The first failure is rethrown as an IOException
                // carrying only the original message.
                for (File partName : chunkFiles) {
                    try {
                        hackLog.write(this.getClass().getSimpleName() + ": Adding file " + partName.getAbsolutePath());
                        // Each chunk holds base64 text. Decoding them one at a time keeps only a
                        // single chunk in memory.
                        byte[] pb = Base64Util.decode64(FileUtil.fileToBytes(partName));
                        FileUtil.appendBytesToFile(runFile, pb);
                        FileUtil.delete(partName);
                    } catch (Exception e) {
                        hackLog.write(e);
                        hackLog.write(this.getClass().getSimpleName() + ": error [" +  partName.getAbsolutePath() + "]");
                        throw new IOException(e.getMessage());
                    }
                }
                hackLog.write(this.getClass().getSimpleName() + ": Final data combined [" + runFile  + "](" +  runFile.length() + ")");                
            }
        }
        // Error rows from the server are short, so only files under 1000 bytes are parsed as XML.
        // Larger outputs are returned without this check.
        if (runFile.length() < 1000L) {
            Configuration cnf = XMLBuilderUtil.convertToConfig(new String(FileUtil.fileToBytes(runFile)));
            // Needs both a ROW child and an ERROR_CODE inside it. The thrown message is the ROW's
            // ERROR_MESSAGE value.
            if(cnf.hasChild("ROW") && cnf.getChild("ROW").hasChild("ERROR_CODE")) throw new OracleSaasException(cnf.getChild("ROW").getChild("ERROR_MESSAGE").getValue());
        }
        hackLog.write(this.getClass().getSimpleName() + ": returning response file");
        return runFile;
    }

    /**
     * Installs a trust manager whose check methods accept every certificate, and a hostname
     * verifier that returns true for every host. Both are process-wide defaults, so they apply to
     * every HttpsURLConnection created afterwards, not just the ones in this class.
     */
    private void setupTrustAll() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
        // The context is created with SecureRandom and no key managers, so no client certificate
        // is offered during the TLS handshake.
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HostnameVerifier allHostsValid = new HostnameVerifier() {
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
    }

      
    /**
     * Posts the runReport envelope and returns a temp file with the (possibly gunzipped) response
     * body. For status 400, 401, 402, 404, 405, 409, 412, 429, 500, 501 or 503 it instead returns
     * a local ERROR file and sets isErrored. It returns null only when building the bearer token
     * fails. Other I/O problems are rethrown as OracleSaasException.
     */
    private File makeCall(String repName, String repFormat, String query)throws OracleSaasException  {
        hackLog.write(this.getClass().getSimpleName() + ".makeCall: ");
        HttpURLConnection connection = null;
        
        hackLog.write(this.getClass().getSimpleName() + ": ---> " +  this.getClass().getSimpleName() + "(v2="+(isVersion2?"yes":"no")+")");
        String urlString = "";
        // A valid port other than 443 selects http, and 443 selects https. Because the
        // constructors normalize empty and "3306" ports to "443", those ports also get https.
        String pProtocol = (!m_hostPort.equalsIgnoreCase("443") && StringUtil.isValid(m_hostPort)?"http://":"https://");
        // The v2 URL leaves out the port, so for v2 the port only decides the scheme.
        if (isVersion2)  urlString = pProtocol + m_hostName + "/xmlpserver/services/v2/ReportService";
        else             urlString = pProtocol + m_hostName + ":" + m_hostPort + "/xmlpserver/services/ExternalReportWSSService";
        try {
            URL xUrl = new URL(urlString);
            hackLog.write(this.getClass().getSimpleName() + ".makeCall: [" + xUrl + "]");
            if (m_trustAllCerts) {
                try {
                    setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }
            connection = (HttpURLConnection)xUrl.openConnection();            
            hackLog.write(this.getClass().getSimpleName() + ".makeCall: ---> " +  connection.getURL().toString());
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // setFollowRedirects is static on HttpURLConnection, so this applies to every
            // connection in the JVM.
            HttpURLConnection.setFollowRedirects(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            // 600000 ms is a 10-minute limit on establishing the connection. No read timeout is
            // set.
            connection.setConnectTimeout(600000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Keep-Alive", "header");
            // v2 overrides the SOAP 1.2 content type set above with text/xml, adds an empty
            // SOAPAction, and advertises gzip, which the response handling below unwraps.
            if (isVersion2)  {
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                connection.setRequestProperty("SOAPAction", "");
            }
            // Certificate authentication applies only to the non-v2 service. The token is built
            // from the base64-decoded private key, public key and fingerprint plus certUUID. v2
            // always falls through to basic authentication and also sends the credentials in the
            // envelope.
            if (StringUtil.isValid(pubCert) && !isVersion2) {
                hackLog.write("  ===> makeCall : Certificate Auth");
                JWTGenerator jwtGen = new JWTGenerator();
                String jwt = null;
                try {
                    jwt = jwtGen.generateToken("FenveNex",m_username, Base64Util.decode64(privCert), Base64Util.decode64(pubCert), certUUID, Base64Util.decode64(fingerprint));
                } catch(Exception e) { hackLog.write(e); return null; }
                String authorization = "Bearer "+jwt;
                connection.setRequestProperty("Authorization", authorization);
            } else {
                // The header value is "basic " followed by the base64 of user:password in UTF-8.
                // This log line below reads "Basic" even when a bearer token was set.
                byte[] credentials = (m_username + ":" + m_password).getBytes("UTF-8");
                byte[] encodedCredentials = Base64Util.encode64(credentials);
                String authorization = "basic " + new String(encodedCredentials);
                connection.setRequestProperty("Authorization", authorization);
            }
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");
            String strB64 = query;
            // The query travels base64-encoded. Plain text such as "select 1 from dual" becomes
            // c2VsZWN0IDEgZnJvbSBkdWFs, while text that Base64Util already accepts as base64 is
            // sent unchanged.
            if (!Base64Util.isBase64(query)) strB64 = Base64Util.encode64(query);
            String xmlInput = "";
            if (isVersion2) {
                // Only v2 carries credentials inside the body, through the userID and password
                // placeholders filled in below.
                xmlInput = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" + "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v2:runReport>\n" + "         <v2:reportRequest>\n";
                if (StringUtil.isValid(repFormat))  {
                    xmlInput += "            <v2:attributeFormat>" + repFormat + "</v2:attributeFormat>\n";
                }
                xmlInput = xmlInput + "            <v2:attributeLocale></v2:attributeLocale>\n" + "            <v2:attributeTemplate></v2:attributeTemplate>\n" + "<<parameters>>" + "            <v2:reportAbsolutePath>" + repName + "</v2:reportAbsolutePath>\n" + "            <v2:sizeOfDataChunkDownload>0</v2:sizeOfDataChunkDownload>\n" + "         </v2:reportRequest>\n" + "         <v2:userID><<username></v2:userID>\n" + "         <v2:password><<password></v2:password>\n" + "      </v2:runReport>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>";
                // The single parameter theQuery holds the encoded query. It is inserted through a
                // placeholder, so the logged request shows the parameter block already in place.
                xmlInput = xmlInput.replace("<<parameters>>", "            <v2:parameterNameValues>\n" + "               <v2:listOfParamNameValues>\n" + "       <v2:item>\n" + "                  <v2:name>theQuery</v2:name>\n" + "                  <v2:values>\n" + "                     <v2:item>" + strB64 + "</v2:item>\n" + "                  </v2:values>\n" + "       </v2:item>\n" + "               </v2:listOfParamNameValues>\n" + "            </v2:parameterNameValues>\n");
            } else {
                xmlInput = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">\n" + "   <soap:Header/>\n" + "   <soap:Body>\n" + "      <pub:runReport>\n" + "         <pub:reportRequest>\n";
                if (StringUtil.isValid(repFormat))  {
                    xmlInput += "            <pub:attributeFormat>" + repFormat + "</pub:attributeFormat>\n";
                }
                // The non-v2 envelope has no credential fields. Authentication travels only in the
                // Authorization header set above.
                xmlInput = xmlInput + "            <pub:attributeLocale></pub:attributeLocale>\n" + "            <pub:attributeTemplate></pub:attributeTemplate>\n" + "            <pub:reportAbsolutePath>" + repName + "</pub:reportAbsolutePath>\n" + "            <pub:sizeOfDataChunkDownload>0</pub:sizeOfDataChunkDownload>\n" + "<<parameters>>         </pub:reportRequest>\n" + "         <pub:appParams>?</pub:appParams>\n" + "      </pub:runReport>\n" + "   </soap:Body>\n" + "</soap:Envelope>";
                xmlInput = xmlInput.replace("<<parameters>>", "            <pub:parameterNameValues>\n" + "               <pub:item>\n" + "                  <pub:name>theQuery</pub:name>\n" + "                  <pub:values>\n" + "                     <pub:item>" + strB64 + "</pub:item>\n" + "                  </pub:values>\n" + "               </pub:item>\n" + "            </pub:parameterNameValues>\n");
            }
            hackLog.write(this.getClass().getSimpleName() + ": " + xmlInput);
            // The placeholders are filled only after the envelope has been logged, and the values
            // are XML-escaped so that characters such as < or & in a password stay valid inside
            // the element.
            xmlInput = xmlInput.replace("<<username>", StringUtil.xmlEscape(m_username)).replace(("<<password>"), StringUtil.xmlEscape(m_password));
            // Writing the body and closing the streams sends the request. getResponseCode below
            // then waits for the reply.
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(xmlInput);
            osw.close();
            os.close();
            // After this call the status is known. The error stream is read next, before the
            // branching, so a server fault text can replace the generic messages.
            int responseCode = connection.getResponseCode();                        
            File errFile = null;
            String errMessage = "";
            try {
                // getErrorStream is null when the server sent no error body. errMessage then stays
                // empty, and each status branch uses its own fixed evaluation text.
                InputStream testErrorStream = connection.getErrorStream();
                if(testErrorStream != null) { //it should always be gziped
                    byte[] gzipData;            
                    errFile = getFileFromInputStream(testErrorStream);
                    testErrorStream.close();
                    gzipData = FileUtil.fileToBytes(errFile);
                    // The error body is assumed to be gzip. A plain body makes GZIPInputStream
                    // throw, which falls to the catch and its fixed message.
                    InputStream gZipStream = new GZIPInputStream(new ByteArrayInputStream(gzipData));
                    byte[] readBytes = new byte[1024];   
                    int inputInt;   
                    String readStr = "";
                    String data = "";
                    while((inputInt = gZipStream.read(readBytes, 0, readBytes.length)) != -1) {   
                        byte[] parsedBytes = new byte[inputInt];   
                        for (int xIdx = 0; xIdx < inputInt; ++xIdx) {   
                              parsedBytes[xIdx] = readBytes[xIdx];   
                        }   
                        readStr = new String(parsedBytes);
                        data+=readStr;
                    }   
                    // The fault text is read from body, Fault, Reason, Text. Any missing element
                    // throws and also ends in the catch below.
                    Configuration errRepData = XMLBuilderUtil.convertToConfig(data);
                    errMessage = errRepData.getChild("body").getChild("Fault").getChild("Reason").getChild("Text").getValue();
                    if(StringUtil.isValid(errMessage)) {
                        // Only the text after the last colon is kept, and with no colon the whole
                        // text is kept. For example, "Service error: Report not found" becomes
                        // "Data not found" after the replacements and trim.
                        int colIdx = errMessage.lastIndexOf(":");
                        if(colIdx < 0) colIdx = 0;
                        // "reports" is replaced before "report", and "Reports" before "Report", so
                        // plural forms become "data" and not "datas".
                        errMessage = errMessage.substring(colIdx + 1).replace("reports", "data").replace("report", "data").replace("Reports", "Data").replace("Report", "Data").replace("REPORTS", "DATA").replace("REPORT", "DATA").trim();
                    }
                }
            } catch(Exception e) {
                // Any failure while reading or parsing the error body gives this fixed text. A
                // non-empty errMessage is then preferred over each branch's default evaluation.
                errMessage = "Undefined rejection from Oracle Fusion for this request. Password or Certificate incorrect?";
            } finally {
                FileUtil.delete(errFile);
            }
            String msg = connection.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + connection.getResponseCode() + "; connection response: " + connection.getResponseMessage());
            // Reset here, so isErrored reflects only this call's status.
            isErrored = false;
            // Each listed status gives a local ERROR file, using the server fault text when it was
            // found and the branch's fixed text otherwise. Statuses not listed fall through to
            // getInputStream, which throws IOException for 4xx and 5xx codes; the catch turns that
            // into OracleSaasException.
            if (responseCode == 400) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The request is incorrectly formatted.\nA parameter is invalid or incorrectly formatted.\nFulfilling this request exceeds the Oracle-defined limit for this tenancy for this resource type.A required parameter is missing.\nFulfilling this request exceeds the administrator-defined quota for this compartment for this resource.\nA resource specified in the body of the request was not found, or you do not have authorization to access that resource.");
            } else if (responseCode == 401) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The required authentication information was not provided or was incorrect.\nThere are other reasons why this error code is generated. ");
            } else if (responseCode == 402) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "This operation requires opt-in before it may be called.");
            }  else if (responseCode == 404) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "A resource specified via the URI (path or query parameters) of the request was not found, or you do not have authorization to access that resource.\nThere is no operation supported at the URI path and HTTP method you specified in the request.");
            } else if (responseCode == 405) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The target resource does not support the HTTP method.");
            }  else if (responseCode == 409) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The requested state for the resource conflicts with its current state.\nThe provided retry token was used in an earlier request that resulted in a system update, but a subsequent operation invalidated the token. This can happen, for example, in cases where an entity created with the same token has since been deleted. If the system state change that is associated with this request should be performed again, retry it using a different token.\nYou do not have authorization to perform this request, or the resource you are attempting to create already exists. This error code is returned only from create operations, where it is returned instead of the more general NotAuthorizedOrNotFound error code.");
            } else if (responseCode == 412) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The ETag specified in the request does not match the ETag for the resource.");
            } else if (responseCode == 429) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "You have issued too many requests to the Oracle Cloud Infrastructure APIs in too short of an amount of time.");
            } else if (responseCode == 500) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg, "Something went wrong on the Cloud Host");          
            } else if (responseCode == 501) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The HTTP request target does not recognize the HTTP method.");
            } else if (responseCode == 503) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                isErrored = true;
                if(StringUtil.isValid(errMessage)) return makeErrorResponseFile(responseCode, msg, errMessage); 
                return makeErrorResponseFile(responseCode, msg,  "The service is currently unavailable.");
            } 
            // Only a gzip Content-Encoding is unwrapped. Any other encoding is saved as received.
            InputStream respStream = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) respStream = new GZIPInputStream(respStream);
            return getBytesFromInputStream(respStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new OracleSaasException(e.getMessage(), e);
        } catch (ProtocolException e) {
            e.printStackTrace();
            throw new OracleSaasException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OracleSaasException(e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new OracleSaasException(e.getMessage(), e);
        }  finally {
            if (connection != null) connection.disconnect();            
        }
    }
    /**
     * Saves the stream to a new temp file with the "fileutil" prefix.
     */
    private static File getFileFromInputStream(InputStream input)throws IOException {        
        return getFileFromInputStream(input, FileUtil.createTempFile("fileutil","dat"));
    }
    /**
     * Public variant that lets the caller choose the temp file's prefix and suffix.
     */
    public static File getFileFromInputStream(InputStream input, String prefix, String suffix)throws IOException {        
        return getFileFromInputStream(input, FileUtil.createTempFile(prefix,suffix));
    }
    /**
     * Copies the stream into the given file in 8192-byte reads until read returns -1. The input
     * stream is not closed here; the caller owns it.
     */
    private static File getFileFromInputStream(InputStream input, File inFile)throws IOException {        
        FileOutputStream outputStream = new FileOutputStream(inFile);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; // Adjust if you want
            int bytesRead;
            bytesRead = input.read(buffer);
            while (bytesRead != -1) {
                outputStream.write(buffer,0,bytesRead);
              bytesRead = input.read(buffer);
            }
            outputStream.close();
            return inFile;
        }
    }       
    /**
     * Builds the ERROR/ROWSET/ROW document that runReport recognizes by its root name. CODE holds
     * the HTTP status, MESSAGE the trimmed status message, and EVALUATION the explanation text.
     * The values are inserted without escaping.
     */
    private File makeErrorResponseFile(int code, String message, String evaluation) throws IOException  {
      File f = FileUtil.createTempFile("error", ".xml");
      String data = "<ERROR><ROWSET><ROW><CODE>" + code + "</CODE><MESSAGE>" +  message.trim()+ "</MESSAGE><EVALUATION>" + evaluation + "</EVALUATION></ROW></ROWSET></ERROR>";
      FileUtil.writeBytesToFile(f, data.getBytes(StandardCharsets.UTF_8));
      return f;
    }
    /**
     * Downloads the part of report repId that starts at offset, asking for m_chunkSize bytes, and
     * returns the raw SOAP response in a temp file. It uses the same scheme, endpoint and
     * authentication rules as makeCall. Every failure returns null, including HTTP 400, 404 or
     * 500, any I/O exception and a token error, and runReport turns that null into an IOException.
     */
    private File getChunk(String repId, long offset)  {
        hackLog.write(this.getClass().getSimpleName() + ": ---> " +  this.getClass().getSimpleName() + "(v2="+(isVersion2?"yes":"no")+")");
        HttpURLConnection connection = null;
        String urlString = "";
        String pProtocol = (!m_hostPort.equalsIgnoreCase("443") && StringUtil.isValid(m_hostPort)?"http://":"https://");
        if (isVersion2)  urlString = pProtocol+ m_hostName + "/xmlpserver/services/v2/ReportService";
        else             urlString = pProtocol + m_hostName + ":" + m_hostPort + "/xmlpserver/services/ExternalReportWSSService";
        try {
            URL xUrl = new URL(urlString);
            if (m_trustAllCerts) {
                try {
                    setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }
            connection = (HttpURLConnection)xUrl.openConnection();            
            hackLog.write(this.getClass().getSimpleName() + ": ---> " +  connection.getURL().toString());
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            HttpURLConnection.setFollowRedirects(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            // A timeout of 0 means no connect limit, unlike the 10 minutes used in makeCall.
            connection.setConnectTimeout(0);            
            if (isVersion2)  {
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                connection.setRequestProperty("SOAPAction", "");
            }
            // Authentication matches makeCall: a bearer token for non-v2 with a certificate, and
            // basic authentication otherwise.
            if (StringUtil.isValid(pubCert) && !isVersion2) {
                hackLog.write("  ===> get chunk : Certificate Auth");
                JWTGenerator jwtGen = new JWTGenerator();
                String jwt = null;
                try {
                    jwt = jwtGen.generateToken("FenveNex",m_username, Base64Util.decode64(privCert), Base64Util.decode64(pubCert), certUUID, Base64Util.decode64(fingerprint));
                } catch(Exception e) { hackLog.write(e); return null; }
                String authorization = "Bearer "+jwt;
                connection.setRequestProperty("Authorization", authorization);
            } else {
                byte[] credentials = (m_username + ":" + m_password).getBytes("UTF-8");
                byte[] encodedCredentials = Base64Util.encode64(credentials);
                String authorization = "basic " + new String(encodedCredentials);
                connection.setRequestProperty("Authorization", authorization);
            }            
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");            
            String xmlInput = "";
            if (isVersion2)  {
                // The v2 request names the user directly, without escaping, while the password
                // goes through the placeholder below. A first call sends beginIdx 0 and size
                // 15728640 with the default chunk size.
                xmlInput = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" + "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <v2:downloadReportDataChunk>\n" + "         <v2:fileID>" + repId + "</v2:fileID>\n" + "         <v2:beginIdx>" + offset + "</v2:beginIdx>\n" + "         <v2:size>" + m_chunkSize + "</v2:size>\n" + "         <v2:userID>" + m_username + "</v2:userID>\n" + "         <v2:password><<password></v2:password>\n" + "      </v2:downloadReportDataChunk>\n" + "   </soapenv:Body>\n" + "</soapenv:Envelope>";
            } else {
                // The non-v2 request has only the file ID, start index and size. Credentials are
                // in the header.
                xmlInput = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">\n" + "   <soap:Header/>\n" + "   <soap:Body>\n" + "      <pub:downloadReportDataChunk>\n" + "         <pub:fileID>" + repId + "</pub:fileID>\n" + "         <pub:beginIdx>" + offset + "</pub:beginIdx>\n" + "         <pub:size>" + m_chunkSize + "</pub:size>\n" + "      </pub:downloadReportDataChunk>\n" + "   </soap:Body>\n" + "</soap:Envelope>";
            }
            hackLog.write(this.getClass().getSimpleName() + ": " + xmlInput);
            // the password is filled in only after the request has been logged
            xmlInput = xmlInput.replace("<<password>", StringUtil.xmlEscape(m_password));
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(xmlInput);
            osw.close();
            os.close();
            int responseCode = connection.getResponseCode();
            String msg = connection.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + connection.getResponseCode() + "; connection response: " + connection.getResponseMessage());
            // Only these three statuses are handled here. Others, such as 401, make getInputStream
            // throw, which the IOException catch also turns into null.
            if (responseCode == 400) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                return null; 
            } else if (responseCode == 404) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                return null; 
            } else if (responseCode == 500) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + responseCode + "} [" + msg + "]");
                return null;
            }
            // A gzip-encoded reply is unwrapped here, so runReport always searches plain SOAP text
            // for the chunk markers.
            InputStream respStream = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) respStream = new GZIPInputStream(respStream);
            return getBytesFromInputStream(respStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (ProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }  finally {
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Streams the body straight to disk, so large chunks are never held in memory.
     */
    private static File getBytesFromInputStream(InputStream iStr)throws IOException {
      File f = FileUtil.createTempFile("resp", "bin");
      // The temp file is removed first, because Files.copy without REPLACE_EXISTING throws
      // FileAlreadyExistsException when the target exists. The same path is then created again by
      // the copy.
      FileUtil.delete(f);
      Files.copy(iStr, Paths.get(f.getAbsolutePath()));
      return f;
    }    
}
