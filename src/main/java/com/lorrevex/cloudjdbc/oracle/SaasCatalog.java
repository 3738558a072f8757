/*
 * Talks to a report server's SOAP catalog web services over HttpURLConnection: it lists folder
 * contents, checks whether an object exists, downloads, reads, uploads, creates and deletes
 * objects, and creates folders. Each public operation builds its own URL from the stored host and
 * port, adds basic authentication from the stored credentials, and posts a hand-built SOAP
 * envelope. It then maps HTTP status codes and the parsed XML reply to a return value, where null
 * or false means failure. getCatalog wraps each returned item in a SaasCatalogEntry that is handed
 * this instance, and getFlatCatalog flattens that tree into reports only. isVersion2 switches
 * getCatalog between two endpoints and envelope styles, and m_failReason keeps the last SOAP fault
 * text that getCatalog saw.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.BoolUtil;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Instances hold only connection settings: every public operation opens a fresh connection, so one
 * instance can serve repeated calls, but m_failReason and the public isVersion2 flag are shared
 * between those calls.
 */
public class SaasCatalog {
	private String m_hostName;
	/**
	 * Kept as text and used only to choose between http and https in the request methods; the port
	 * value itself is never placed into the URL, and the constructors turn "-1" into "443".
	 */
	private String	m_hostPort;
	private String	m_username;
	private String	m_password;
	
	/**
	 * Certificate data copied from a ConnectionBean by the bean constructor; the other two
	 * constructors leave these four fields null.
	 */
	private String certuuid;
	private String pubCert;
	private String privCert;
	private String fingerprint;
	
	
	/**
	 * Starts true and nothing in this class changes it, so every request method calls
	 * OracleTrustAll.setupTrustAll before it opens its connection.
	 */
	private boolean m_trustAllCerts = true;

	/**
	 * Read only by getCatalog: when true it uses the v2 CatalogService endpoint, SOAP 1.1 headers
	 * and an envelope carrying the credentials. Every other request method always uses the v2
	 * endpoint, whatever this flag holds.
	 */
	public boolean isVersion2 = false;
	
	/**
	 * Set only when getCatalog finds a SOAP fault and never reset, so after a later successful
	 * call it still holds the old fault text.
	 */
	private String m_failReason;
	
	public static String BIP_OBJECT_XDM = "xdm";
	public static String BIP_OBJECT_XDO = "xdo";
	
	public static String BIP_BINOBJ_XDMZ = "xdmz";
	public static String BIP_BINOBJ_XDOZ = "xdoz";
	
	/**
	 * Leaves host, port and credentials null; the request methods then concatenate those nulls
	 * into the URL and the credentials as the text "null".
	 */
	public SaasCatalog() {
		// EMPTY
	}
	public SaasCatalog(String hostname, String port, String username, String password) {
		super();
		m_hostName = hostname;
		m_hostPort = port;
		// A port of "-1" becomes "443", which later makes the request methods pick https. Example:
		// ("h", "-1", u, p) stores "443" and yields https; ("h", "8080", u, p) keeps "8080" and
		// yields http.
		if (m_hostPort!=null&&m_hostPort.equalsIgnoreCase("-1")==true) {
			m_hostPort = "443";	
		}
		m_username = username;
		m_password = password;
	}
	/**
	 * cb must be non-null because its getters are called directly; host, port, user and password
	 * go through the same "-1" to "443" mapping as the other constructor, and the certificate
	 * fields are copied as given.
	 */
	public SaasCatalog(ConnectionBean cb) {
		super();
		m_hostName = cb.getHost();
		m_hostPort = cb.getPort();
		if (m_hostPort!=null&&m_hostPort.equalsIgnoreCase("-1")) {
			m_hostPort = "443";	
		}
		m_username = cb.getUser();
		m_password = cb.getPass();
		pubCert = cb.getPubCert();
		privCert = cb.getPrivCert();
		fingerprint = cb.getFingerprint();
		certuuid = cb.getCertUUID();
	}
	
	/**
	 * flatten accepts a null list, so when getCatalog fails this returns an empty list instead of
	 * null. m_failReason is set only for SOAP faults, not for HTTP or I/O failures, so an empty
	 * result can mean an empty folder or a failed request.
	 */
	public ArrayList<SaasCatalogEntry> getFlatCatalog(String folder, boolean incDetails) {
		ArrayList<SaasCatalogEntry>catalog = getCatalog(folder, incDetails);
		ArrayList<SaasCatalogEntry>reports = new ArrayList<SaasCatalogEntry>();
		
		flatten(catalog, reports);
		
		return reports;
	}
	
	/**
	 * Returns null until getCatalog has met a SOAP fault, and afterwards the most recent fault
	 * text, even across later successful calls.
	 */
	public String getFailReason() {
		return m_failReason;
	}

	// private flatten catalog
	private void flatten(ArrayList<SaasCatalogEntry> list, ArrayList<SaasCatalogEntry> reports) {
		// Walks the tree depth-first: a Folder entry contributes its children recursively, a
		// Report entry is appended, and any other record type is dropped; both comparisons ignore
		// case. Example: [Folder A {Report r1, Folder B {Report r2}}, Report r3, other x] gives
		// [r1, r2, r3] in that order.
		if (list!=null) {
			for (SaasCatalogEntry e: list) {
				if (e.getRecordType().equalsIgnoreCase("Folder")) {
					ArrayList<SaasCatalogEntry>subs = e.getChildren();
					flatten(subs, reports);	
					continue;
				}
				if (e.getRecordType().equalsIgnoreCase("Report")) {
					reports.add(e);
				}
			}
		}
	}
	
	// public methods
	public ArrayList<SaasCatalogEntry> getCatalog(String path, boolean incDetails) {
		// The result depends on the outcome: null after HTTP 400, 404 or 500, a SOAP fault or a
		// caught exception, but an empty list when the reply lacks getFolderContentsReturn or
		// catalogContents. null and empty therefore mean different things to callers.
		ArrayList<SaasCatalogEntry>reports = new ArrayList<SaasCatalogEntry>();
		
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		// The two endpoints go with two envelope formats below, so switching one without the other
  		// sends a body the other service does not define.
  		String endpoint = "";
  		if (this.isVersion2 == true) {
  			endpoint = "/xmlpserver/services/v2/CatalogService";
  		} else {
  			endpoint = "/xmlpserver/services/ExternalReportWSSService";
  		}
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
    		url = new URL(path2Service);
    		// The checked exceptions from setupTrustAll are only printed, so the request still
    		// goes ahead when that setup fails.
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		connection = (HttpURLConnection) url.openConnection();
    		// This SOAP 1.2 content type matches the soap-envelope namespace of the default
    		// envelope below; the v2 branch overwrites it, because setRequestProperty replaces any
    		// earlier value stored under the same key.
    		connection.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
    		// setDoOutput(true) is needed before getOutputStream can be used to write the SOAP
    		// body.
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		// setFollowRedirects is a static method of HttpURLConnection, so this call changes the
    		// JVM-wide redirect default for every connection, not just this one.
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		// The SOAP body travels in the request entity, so the method must be POST;
    		// HttpURLConnection would otherwise default to GET.
    		connection.setRequestMethod("POST");
    		
    		// Builds the basic credentials as user:password encoded in UTF-8 and then Base64.
    		// Example: user "a" and password "b" encode the five bytes of "a:b"; a null user or
    		// password becomes the text "null" through string concatenation.
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
    		// These headers fit the SOAP 1.1 envelope used in v2 mode: text/xml content and an
    		// empty SOAPAction header, plus gzip and deflate offered as accepted encodings.
    		if (this.isVersion2 == true) {
    			connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
    			connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    			connection.setRequestProperty ("SOAPAction", "");	
    			
    		}
    		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			// The default envelope has no user or password element and relies only on the
  			// Authorization header, so the placeholder replacements further down find nothing to
  			// replace in it.
  			String payload = 
  					"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">\n" +
  							"   <soap:Header/>\n" +
  							"   <soap:Body>\n" +
  							"      <pub:getFolderContents>\n" +
  							"         <pub:folderAbsolutePath>" + path + "</pub:folderAbsolutePath>\n" +
  							"      </pub:getFolderContents>\n" +
  							"   </soap:Body>\n" +
  							"</soap:Envelope>";
  			// The v2 envelope uses the SOAP 1.1 namespace and passes the credentials in the body
  			// as well, through the <<username>> and <<password>> placeholders filled in after
  			// logging.
  			if (this.isVersion2 == true) {
  				payload = 
  						"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  						"   <soapenv:Header/>\n" +
  						"   <soapenv:Body>\n" +
  						"      <v2:getFolderContents>\n" +
  						"         <v2:folderAbsolutePath>" + path + "</v2:folderAbsolutePath>\n" +
  						"         <v2:userID><<username>></v2:userID>\n" +
  						"         <v2:password><<password>></v2:password>\n" +
  						"      </v2:getFolderContents>\n" +
  						"   </soapenv:Body>\n" +
  						"</soapenv:Envelope>";
  			}
  			
			// Logged before substitution, so the log shows the placeholders; moving the replace
			// calls above this line would write the credentials into the log.
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replace("<<username>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		// All request properties must be set before this call: getOutputStream connects, and
    		// HttpURLConnection rejects header changes once it is connected.
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		// Closing the writer flushes its buffer into the connection; without that,
    		// getResponseCode could run before the whole envelope was sent.
    		wout.close();
    		out.close();   
    		
    		// getResponseCode waits for the reply; the extra getResponseCode and
    		// getResponseMessage calls in the log line return the stored values rather than
    		// sending the request again.
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		// Only 400, 404 and 500 are checked by number; any other code of 400 or more makes
    		// getInputStream below throw an IOException, which the catch turns into null, so a 401
    		// also yields null.
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		InputStream is = connection.getInputStream();
    		// The whole reply is read into one string before parsing, so memory use grows with the
    		// size of the folder listing.
    		String response = getStringFromInputStream(is);
    		// Configuration.load parses the reply and checkForFault looks for a fault text; a
    		// non-empty fault is logged, stored in m_failReason and ends the call with null.
    		Configuration c = Configuration.load(response);
    		String fault = this.checkForFault(c);
    		if (StringUtil.isValid(fault) == true) {
    			hackLog.write(getClass().getSimpleName() + ": " + fault);
    			m_failReason = fault;
    			return null;
    		}
    		// Child names are looked up without namespace prefixes, as "body" and
    		// "getFolderContentsResponse", and the items are expected under
    		// getFolderContentsReturn and then catalogContents.
    		Configuration body = c.getChild("body");	
    		Configuration resp = body.getChild("getFolderContentsResponse");
    		if (resp.hasChild("getFolderContentsReturn")==true) {
    			resp = resp.getChild("getFolderContentsReturn");
    			resp = resp.getChild("catalogContents");
    			if (resp!=null) {
    				// Each item child becomes one SaasCatalogEntry built with incDetails and this
    				// instance, and its absolutePath is also printed to standard output.
    				for (Configuration i: resp.getChildren("item")) {
    					System.out.println(i.getChild("absolutePath").getValue());
    					reports.add(new SaasCatalogEntry(i, incDetails, this));
    				}
    			}
    		}
    	} catch (MalformedURLException e) {
    		// Each failure is logged, printed and mapped to null. The three more specific catches
    		// must stay above the IOException catch, because each is a subclass of IOException and
    		// Java rejects a catch that an earlier one already covers.
    		hackLog.write(getClass().getSimpleName() + ": " + e.getMessage());
    		e.printStackTrace();
			return null;
		} catch (ProtocolException e) {
			hackLog.write(getClass().getSimpleName() + ": " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			hackLog.write(getClass().getSimpleName() + ": " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			hackLog.write(getClass().getSimpleName() + ": " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (XMLException e) {
			// XMLException is mapped to null in the same way, and m_failReason is left unchanged,
			// so it is not a SOAP fault.
			hackLog.write(getClass().getSimpleName() + ": " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		return reports;
	}
	public boolean doesObjectExist(String reportPath) {
		// Asks the v2 objectExist operation whether reportPath exists. false comes back both for a
		// server answer of false and for every failure, so callers cannot tell them apart.
		hackLog.write(getClass().getSimpleName() + ".doesObjectExist:  + " + reportPath);
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		// openConnection does not contact the server, so this first connection object only
    		// feeds the log line and is then replaced by a fresh one made from the same URL.
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		// Every v2 request uses SOAP 1.1 headers: text/xml content and an empty SOAPAction.
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		// 10 * 60 * 1000 = 600000 ms, a ten-minute limit on establishing the connection; no
    		// read timeout is set, so waiting for the reply has no limit here.
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		// The v2 operations get the credentials twice: in this Authorization header and again
    		// in the userID and password elements of the body.
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:objectExist>\n" +
  							"         <v2:reportObjectAbsolutePath>" + reportPath + "</v2:reportObjectAbsolutePath>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:objectExist>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			// The envelope is logged while it still holds <<user>> and <<password>>, so the
			// credentials are filled in only after this line.
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		// Content-Length is computed from the finished payload, so it must come after every
    		// substitution; setting it earlier would declare the length of the placeholder text.
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		// The status handling mirrors getCatalog: 400 and 404 give false directly, and other
    		// error codes surface as an IOException from getInputStream, which the catch maps to
    		// false.
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return false;
    		}
    		InputStream is = connection.getInputStream();
    		String xml = getStringFromInputStream(is);
    		// XMLBuilderUtil.convertToConfig parses the reply; unlike getCatalog, no SOAP fault
    		// check is made before the result is read.
    		Configuration c = XMLBuilderUtil.convertToConfig(xml);
      		hackLog.write(getClass().getSimpleName() + ".doesObjectExist:  + " + xml);
    		// Descends to the first child three times and reads that node's text, which assumes
    		// the answer sits as the first child at each of three levels below the parsed root. A
    		// shorter chain throws ArrayIndexOutOfBoundsException, which none of the catches here
    		// handle.
    		c = c.getChildren()[0];
    		c = c.getChildren()[0];
    		c = c.getChildren()[0];
    		xml = c.getValue();
    		// BoolUtil.interpretBoolean turns the node text into the result, with false passed as
    		// its second argument.
    		return BoolUtil.interpretBoolean(c.getValue(), false);
    	} catch (MalformedURLException e) {
			// These catches report through absCcLogging.error instead of hackLog, and all of them
			// map to false.
			absCcLogging.error(this, e);
			return false;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return false;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return false;
		}
	}
	
	public String downloadObject(String reportPath) {
  		// Calls the v2 downloadObject operation for reportPath and returns, unchanged, the text of
  		// the node found by the same three-level first-child descent as doesObjectExist. null
  		// means HTTP 400, 404 or 500, another error status, or a caught exception.
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		// As in doesObjectExist, this first connection is only logged and then discarded
    		// before the real request is built.
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		// The same ten-minute connect timeout and keep-alive headers as doesObjectExist.
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:downloadObject>\n" +
  							"         <v2:reportAbsolutePath>" + reportPath + "</v2:reportAbsolutePath>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:downloadObject>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		// Length of the payload after the credential substitutions, which is the text that is
    		// written next.
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return null;
    		}
    		// Past the status checks the reply counts as success; its body is read whole and
    		// parsed with XMLBuilderUtil.
    		InputStream is = connection.getInputStream();
    		String xml = getStringFromInputStream(is);
    		Configuration c = XMLBuilderUtil.convertToConfig(xml);
      		// Logs the whole parsed reply as XML before the descent, so a reply with an unexpected
      		// shape can still be inspected in the log.
      		hackLog.write(getClass().getSimpleName() + ": " + c.getXML().toString());
    		c = c.getChildren()[0];
    		c = c.getChildren()[0];
    		c = c.getChildren()[0];
    		// The returned text is not decoded or unzipped here; callers get exactly the node
    		// value.
    		return c.getValue();
    	} catch (MalformedURLException e) {
			absCcLogging.error(this, e);
			return null;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return null;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return null;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return null;
		}		
	}
	public String getObjectXML(String reportPath) {
  		// Follows the same request flow as downloadObject but calls the getObject operation with
  		// an objectAbsolutePath element, and returns the text of the node reached by the same
  		// three-level descent.
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		// This connection is only logged and then discarded; the real request uses the second
    		// connection opened from the same URL.
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:getObject>\n" +
  							"         <v2:objectAbsolutePath>" + reportPath + "</v2:objectAbsolutePath>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:getObject>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		// 400 and 404 return null directly, and other error codes surface through
    		// getInputStream as an IOException that maps to null.
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return null;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return null;
    		}
    		InputStream is = connection.getInputStream();
    		String xml = getStringFromInputStream(is);
    		Configuration c = XMLBuilderUtil.convertToConfig(xml);
      		// The parsed reply is logged in full before the descent.
      		hackLog.write(getClass().getSimpleName() + ": " + c.getXML().toString());
    		c = c.getChildren()[0];
    		c = c.getChildren()[0];
    		c = c.getChildren()[0];
    		return c.getValue();
    	} catch (MalformedURLException e) {
			absCcLogging.error(this, e);
			return null;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return null;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return null;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return null;
		}		
	}
	public boolean uploadObject(String reportObjectPath, String objectType, String zippedData) {
  		// Sends zippedData in objectZippedData to the v2 uploadObject operation, with
  		// reportObjectPath and objectType inserted as given. The reply body is not parsed on the
  		// normal path, so the result rests on the status code and the caught exceptions.
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:uploadObject>\n" +
  							"         <v2:reportObjectAbsolutePathURL>" + reportObjectPath + "</v2:reportObjectAbsolutePathURL>\n" +
  							"         <v2:objectType>" + objectType + "</v2:objectType>\n" +
  							"         <v2:objectZippedData><<payload>></v2:objectZippedData>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:uploadObject>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			// Logged before any substitution, so the log shows the <<payload>>, <<user>> and
			// <<password>> placeholders instead of the possibly large data and the credentials.
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			payload = payload.replaceAll("<<payload>>", zippedData);
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		// Counted after all three substitutions, so the declared length covers the inserted
    		// data.
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		// 400 and 404 are turned into false; other codes, including success codes, fall
    		// through to the checks below.
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return true;
    		}
    		return true;
    	} catch (MalformedURLException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return false;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return false;
		}		
	}
	
	public boolean createFolder(String path) {
  		// Creates the folder at path through the v2 createFolder operation; HTTP 400, 404 and the
  		// caught exceptions give false.
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		// Only this second connection carries the request; the first one above is used for
    		// logging only.
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:createFolder>\n" +
  							"         <v2:folderAbsolutePath>" + path + "</v2:folderAbsolutePath>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:createFolder>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		// Length of the payload once both credentials are in place.
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		// The reply body is not read on the normal path, so only the status code and the
    		// caught exceptions decide the result.
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return true;
    		}
    		return true;
    	} catch (MalformedURLException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return false;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return false;
		}	
	}
	
	public boolean createObject(String parentFolder, String objectName, String objectType, String objectDescr, String zipped) {
  		// Creates objectName of objectType under parentFolder through the v2 createObject
  		// operation, sending zipped as objectData. HTTP 400, 404 and 500 and the caught exceptions
  		// give false.
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			// When objectDescr fails StringUtil.isValid, objectName is used as the description;
  			// for example createObject("/Shared", "Sales", type, null, data) sends the description
  			// "Sales".
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:createObject>\n" +
  							"         <v2:folderAbsolutePathURL>" + parentFolder + "</v2:folderAbsolutePathURL>\n" +
  							"         <v2:objectName>" + objectName + "</v2:objectName>\n" +
  							"         <v2:objectType>" + objectType + "</v2:objectType>\n" +
  							"         <v2:objectDescription>" + (StringUtil.isValid(objectDescr) == true ? objectDescr : objectName) + "</v2:objectDescription>\n" +
  							"         <v2:objectData><<objectdata>></v2:objectData>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:createObject>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		// The data goes in after both credential substitutions, so placeholder text such as
    		// <<user>> inside the data is left as it is. It also goes in after the log call, which
    		// keeps the data out of the log.
    		payload = payload.replaceAll("<<objectdata>>", zipped);
    		// Counted after the data is inserted, so the length includes objectData.
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return false;
    		}
    		// Any status code not rejected above counts as success, and the reply body is not
    		// parsed.
    		return true;
    	} catch (MalformedURLException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return false;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return false;
		}	
	
	}
	
	public boolean deleteObject(String objectPath) {
  		// Deletes the object at objectPath through the v2 deleteObject operation; the reply body
  		// is not parsed, so the result rests on the status code and the caught exceptions.
  		URL url = null;
  		HttpURLConnection connection = null;
  		
  		String prefix = "";
  		
  		// plain http for any port other than 443 or 3306
  		if (StringUtil.isValid(this.m_hostPort) && 
  				this.m_hostPort.equalsIgnoreCase("443") == false &&
  				this.m_hostPort.equalsIgnoreCase("3306") == false) {
  			prefix = "http://";
  		} else {
  			prefix = "https://";
  		}
  		
  		String endpoint = "/xmlpserver/services/v2/CatalogService";
  		
  		String path2Service = prefix + this.m_hostName + endpoint;
  		hackLog.write(getClass().getSimpleName() + ": " + path2Service);

		try {
			url = null;
    		url = new URL(path2Service);
    		if (m_trustAllCerts) {
    			try {
					OracleTrustAll.setupTrustAll();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
    		}
    		
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		
    		url = null;
    		connection = null;
    		
    		url = new URL(path2Service);
    		connection = (HttpURLConnection) url.openConnection();
      		hackLog.write(getClass().getSimpleName() + ": ---> " + connection.getURL().toString());    		
    		connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setUseCaches(false);
    		connection.setFollowRedirects(true);
    		connection.setAllowUserInteraction(false);
    		connection.setRequestMethod("POST");
    		connection.setConnectTimeout(10 * (60 * (1000)));
    		connection.setRequestProperty("Connection", "Keep-Alive");
    		connection.setRequestProperty("Keep-Alive", "header");
    		connection.setRequestProperty ("SOAPAction", "");
    		
    		String toEncode = this.m_username + ":" + this.m_password;
    		byte[] enc = toEncode.getBytes("UTF-8");
    		connection.setRequestProperty ("Authorization", "basic " + new String(Base64Util.encode64(enc)));
      		hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
    		
  			String payload = 
  					"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n" +
  							"   <soapenv:Header/>\n" +
  							"   <soapenv:Body>\n" +
  							"      <v2:deleteObject>\n" +
  							"         <v2:objectAbsolutePath>" + objectPath + "</v2:objectAbsolutePath>\n" +
  							"         <v2:userID><<user>></v2:userID>\n" +
  							"         <v2:password><<password>></v2:password>\n" +
  							"      </v2:deleteObject>\n" +
  							"   </soapenv:Body>\n" +
  							"</soapenv:Envelope>";
			// As in the other v2 operations, the envelope is logged before the credentials replace
			// the placeholders.
			hackLog.write(getClass().getSimpleName() + ": " + payload);
  			
    		payload = payload.replaceAll("<<user>>", this.m_username);
    		payload = payload.replace("<<password>>", this.m_password);
    		connection.setRequestProperty("Content-Length", Integer.toString(payload.length()));
    		OutputStream out = connection.getOutputStream();
    		OutputStreamWriter wout = new OutputStreamWriter(out);
    		wout.write(payload);
    		wout.close();
    		out.close();   
    		
    		// 400 and 404 map to false; the rest of the status handling follows the branches
    		// below.
    		int statusCode = connection.getResponseCode();
    		String statusMessage = connection.getResponseMessage();
    		hackLog.write(getClass().getSimpleName() + ": connection status: " + 
    				connection.getResponseCode() + "; connection response: " + 
    				connection.getResponseMessage());
    		
    		if (statusCode==400) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 404) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			return false;
    		}
    		if (statusCode == 500) {
    			hackLog.write(getClass().getSimpleName() + ": Error: {" + statusCode + "} [" + statusMessage + "]");
    			InputStream inS = connection.getInputStream();
    			File tmp = getBytesFromInputStream(inS);
    			hackLog.write(getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(tmp)));
    			return true;
    		}
    		return true;
    	} catch (MalformedURLException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (ProtocolException e) {
			absCcLogging.error(this, e);
			return false;
		} catch (UnsupportedEncodingException e) {
			absCcLogging.error(this, e);
			return false;
			} catch (IOException e) {
			absCcLogging.error(this, e);
			return false;
		}	
	}	
	
	
	// private methods
	  private String checkForFault(Configuration c) {
		  // Returns null when there is no body child or no fault child, and otherwise the text
		  // found at fault, then reason, then text. Any exception while walking that chain is
		  // returned as its message rather than thrown, so getCatalog treats a non-empty message
		  // as the fault text.
		  try {
		  Configuration body = c.getChild("body");
		  if (body==null) return null;
		  Configuration fault = body.getChild("fault");
		  if (fault==null) return null;
		  Configuration rt = fault.getChild("reason").getChild("text");
		  return rt.getValue();
		  } catch (Exception ex) {
			  return ex.getMessage();
		  }
	  }
	  // utils
	  private static String getStringFromInputStream(InputStream is)  throws IOException {
		 
		  // Copies the stream in 8192-byte chunks until read returns -1, then decodes all bytes at
		  // once with new String(byte[]), which uses the platform default charset. Decoding once
		  // at the end avoids splitting a multi-byte character across chunk boundaries. The
		  // caller's stream is not closed here.
		  ByteArrayOutputStream baos = null;
		  byte []tmp = null;
		  try {
			  baos = new ByteArrayOutputStream();
			  byte[] bytes = new byte[8192];
			  int bytesRead = 0;
			  while ((bytesRead = is.read(bytes)) != -1) {
				  baos.write(bytes, 0, bytesRead);
			  }
			  tmp = baos.toByteArray();
			  baos.close();  
			  return new String(tmp);	
		  } finally {
			  baos = null;
			  tmp = null;
		  }
	  }
	  
	  // utils
	  private static File getBytesFromInputStream(InputStream is) throws IOException {
		  
		  // Streams the reply into a new temporary file from FileUtil.createTempFile("resp",
		  // "bin") in 8192-byte chunks and returns that file. The file is not deleted here;
		  // callers in this class read it back with FileUtil.fileToBytes only to log its content.
		  File tmpFile = FileUtil.createTempFile("resp", "bin");
		  FileOutputStream fos = new FileOutputStream(tmpFile);
		  ByteArrayOutputStream baos = null;
		  byte[] bytes = null;
		  int bytesRead = 0;
	        try {
	            baos = new ByteArrayOutputStream();
	            bytes = new byte[8192];
	            // Only the file receives the bytes, and the byte array buffer is reused for each
	            // chunk read.
	            while ((bytesRead = is.read(bytes)) != -1) {
	            	fos.write(bytes,0,bytesRead);
	            }
	            fos.close();
	        } finally {
	        }
	        baos = null;
	        bytes = null;
	        // The output stream is closed before the file is returned, so a caller reading the
	        // file sees every byte that was copied.
	        return tmpFile;
	    }	
	  
}
