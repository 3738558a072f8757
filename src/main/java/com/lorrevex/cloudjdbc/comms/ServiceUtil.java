/*
 * Provides HTTP helpers: one public method replaces the JVM-wide default SSL socket factory and
 * hostname verifier for HttpsURLConnection, and two private helpers turn a response InputStream
 * into text by spooling it through a temporary file. Because those defaults are static,
 * fixUntrustCertificate has to run before the connections it should affect are opened.
 * getStringFromInputStream passes a null directory, so the spool file stays in FileUtil's temp
 * directory, is read back whole and then deleted.
 */
package com.lorrevex.cloudjdbc.comms;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ServiceUtil
{
  String errorString = "";
  
  /**
   * Solve untrusted HTTP connection error
   * 
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   */  
  public static void fixUntrustCertificate() throws KeyManagementException, NoSuchAlgorithmException
  {
    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
    public X509Certificate[] getAcceptedIssuers() {
    return null;
    }
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
    } };

    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustAllCerts, new SecureRandom());
    // Only connections constructed after this call pick up the new factory; instances that already
    // exist keep the one they were given.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    // Create all-trusting host name verifier
    HostnameVerifier allHostsValid = new HostnameVerifier() {
    public boolean verify(String hostname, SSLSession session) {
    return true;
    }
    };

    // Install the all-trusting host verifier
    HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);    
  }
  
  /**
   * Convert InputStream to String
   * 
   * @param in
   * @return
   * @throws IOException
   */
  private static String getStringFromInputStream(InputStream in) throws IOException
  {
    String rValue = "";
    File data = getBytesFromInputStream(in, null);
    // new String without a charset decodes with the platform default, so non-ASCII response bytes
    // depend on the JVM's encoding.
    rValue = new String(FileUtil.fileToBytes(data));
    FileUtil.delete(data);
    return rValue;
  }
  
  /**
   * Convert InputStream to File
   * 
   * @param in
   * @param directory
   * @return
   * @throws IOException
   */
  private static File getBytesFromInputStream(InputStream in, String directory) throws IOException
  {
    File dataFile = null;
    File file     = FileUtil.createTempFile("ccdata", ".dat");
    // When a directory is given, only the generated unique name is kept and the file is placed in
    // that directory instead.
    if(StringUtil.isValid(directory))
    {
      dataFile = new File(directory + File.separator + file.getName());
      file.delete();
      file = dataFile;
    }
    FileOutputStream fos = new FileOutputStream(file);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int c;
    // Only c bytes are written because the last read usually fills the 8192-byte buffer only
    // partly; the loop stops at end of stream (-1).
    while ((c = in.read(buf)) != -1) 
    {
      fos.write(buf, 0, c);
    }
    // Closing flushes the data so the caller can reopen the file and read all of it.
    fos.close();
    return file;
  }
  
}
