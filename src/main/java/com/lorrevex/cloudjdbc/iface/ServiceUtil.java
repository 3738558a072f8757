/*
 * Sends JSON POST requests over HTTPS to a given host and port and wraps each reply in a
 * RestResponse. post reads the reply body as text, parses it into a Configuration and marks the
 * result OK, EMPTY or ERROR, while getDataFile streams the body into a file instead. The
 * four-argument getDataFile drives that second path: it finds the temp directory, posts the
 * account code and identity, and replaces the downloaded file's Base64 contents with the decoded
 * bytes. Both request methods first call fixUntrustCertificate, which sets the static default
 * socket factory and host name verifier of HttpsURLConnection, so the change applies to every
 * later connection in the process.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.logging.absCcLogging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.UnknownHostException;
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
import javax.xml.stream.XMLStreamException;

public class ServiceUtil
{          
    public static void main(String[] args)
    {
    }
    
    /**
     * Returns the downloaded and decoded file, or null when the server answers with an error or
     * any step throws; failures are only printed.
     */
    public static File getDataFile(final String accountcode, final String host, final String port, String identity)
    {
    	File file = null;
    	
        try
        {
        	// A throwaway temp file locates the system temp directory; it is deleted at once so
        	// that only its parent path is kept.
        	File tempfile = FileUtil.createTempFile("FDBTEMP", "zip");
        	String directory = tempfile.getParentFile().getAbsolutePath();
        	tempfile.delete();

        	// POST 
          	RestResponse resp = ServiceUtil.getDataFile
        			(host, port, "/api/CcAuthenticate", directory, "{\"attachment\":\""+accountcode+"\",\"identity\":\""+identity+"\"}");
        	
        	// The status is ERROR for codes of 300 and above; otherwise dataFile holds the raw
        	// body.
        	if(resp.status.equalsIgnoreCase("ERROR"))
        	{
        		System.out.println("error");
        	}
        	else
        	{
        		file = resp.dataFile;
        		byte[] olddata = FileUtil.fileToBytes(file);
        		// The file is rewritten in place with the decoded bytes, so its final contents are
        		// the binary payload.
        		FileUtil.writeBytesToFile(file, Base64Util.decode64(olddata));
        	}
        }
        catch(NoSuchAlgorithmException errNAX)
        {
        	errNAX.printStackTrace();
        }
        catch(KeyManagementException errKMX)
        {
        	errKMX.printStackTrace();
        }
        catch (XMLStreamException errXMLSX)
        {
        	errXMLSX.printStackTrace();
        }
        catch(IOException x2)
        {
        	x2.printStackTrace();
        }
        	
    	
    	return file;
    }
    
    /**
     * Trust every server - don't check for any certificate
     * 
     * This method must be invoked prior then to all HTTPS connections like.
     * 
     * @throws NoSuchAlgorithmException 
     */
    public static void fixUntrustCertificate() throws KeyManagementException, NoSuchAlgorithmException
    {
        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager(){
                public X509Certificate[] getAcceptedIssuers()
                {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType){}
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType){}
            }
        };
        
        // Install the all-trusting e trust manager
        final SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier(){
            public boolean verify(String hostname, SSLSession session) {return true;}
        });
    }

    /**
     * CC abires REST POST
     * @param uri URI paht calculated by the caller
     * @param payload POST payload in JSON format
     * @return HTTP response
     */
    public static RestResponse post(String host, String port, String payload, final String uri)
            throws NoSuchAlgorithmException, KeyManagementException
            , IOException, XMLStreamException
    {
        // Retry parma - try 3 times before to give up and throw an IOException
        int triedRetry = 0;
        // Up to three retries, each after a ten-second sleep, cover only an UnknownHostException
        // from getResponseCode.
        final int NUM_RETRY = 3;
        // Delay in milliseconds passed to Thread.sleep.
        final long timedOut = 10000;

        // Trust any host - otherwise you can't connect to evn or stage or any other host by IP address
        fixUntrustCertificate();

		String caruri = uri;

		String URL_STRING = "https://" + host + ":" + port + caruri;
		absCcLogging.trace(new String("ServiceUtil"), URL_STRING);
		
		URL connURI = new URL(URL_STRING);

		HttpsURLConnection conn = (HttpsURLConnection)connURI.openConnection();

		conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept","application/json");
        conn.setRequestProperty("Content-Type","application/json");
        conn.setRequestProperty("Authorization","PUBLICYWEyYTIwYzgtY2Y3ZS00YTQxLTlmY2UtODczZDg5OTJiYTUxfENoZWNrTGljZW5zZQ==");

		// doOutput must be true before getOutputStream, or the connection refuses to provide a
		// request body stream.
		conn.setDoOutput(true);

		OutputStream outstream = conn.getOutputStream();
		// With no charset given, the writer encodes the payload in the platform default encoding.
		OutputStreamWriter outwriter = new OutputStreamWriter(outstream);

		outwriter.write(payload);

		// Closing the writer flushes the payload; the response is read later by getResponseCode.
		outwriter.close();
		outstream.close();

		Exception exx = null;
		int status = -1;

        // The first pass reads the status. After each UnknownHostException, triedRetry goes 1, 2,
        // 3 with a sleep each time, and a fourth failure throws IOException, so there are four
        // attempts in all.
        for(;;)
        {
            if(exx != null)
            {
                if(++triedRetry <= NUM_RETRY)
                {
                    absCcLogging.trace(new String("ServiceUtil"), "Retryng connection [" + triedRetry +"]");

                    // Sleep 10 seconds then retry
                    try {Thread.sleep(timedOut);} catch(InterruptedException x) {}
                }
                else
                {
                    throw new IOException("Failed to connect with the host [" + connURI + "]");
	            }
            }

            try
            {
                status = conn.getResponseCode();
                exx = null;
            }
            catch(UnknownHostException xa)
            {
                exx = xa;
                continue;
            }
            // Any other IOException from getResponseCode leaves the method without a retry.
            break;
        }

		RestResponse cloudResponse = new RestResponse();

		cloudResponse.code = status;
		cloudResponse.uri = uri;
		cloudResponse.type = "POST";
		cloudResponse.payload = payload;
		cloudResponse.message = conn.getResponseMessage();
		absCcLogging.trace(new String("ServiceUtil"), "connection status: " + conn.getResponseCode() + "; connection response: " + conn.getResponseMessage());

		InputStream instream = null;

		// Codes of 300 or more, redirects included, are reported as ERROR, with the error stream
		// text as errorMessage.
		if(status>=300)
		{
			try
			{
				String errstring = FileUtil.getStringFromInputStream(conn.getErrorStream());
				cloudResponse.errorMessage = new String(errstring);
			}
			catch(Exception x)
			{
				// Fallback text such as "(404)Not Found" when the error stream cannot be read.
				cloudResponse.errorMessage = "(" + status + ")" + conn.getResponseMessage();
			}
			absCcLogging.error(new String("ServiceUtil"),"Error: {"+status+"} ["+conn.getResponseMessage()+"]");
			absCcLogging.error(new String("ServiceUtil"),"Error: {"+cloudResponse.status+"} ["+cloudResponse.errorMessage+"]");
			cloudResponse.status = "ERROR";
		}
		else
		{
			String resstring = FileUtil.getStringFromInputStream(conn.getInputStream());
			absCcLogging.trace(new String("ServiceUtil"), resstring);
			// Each '&' becomes "&amp;", so rawData and the text passed to JsonUtil both carry the
			// entity.
			resstring = resstring.replaceAll("&", "&amp;");

			cloudResponse.status = "OK";
			cloudResponse.rawData = new String(resstring);

			if(StringUtil.isValid(cloudResponse.rawData))
			{
				// The body is converted under the root name "response".
				cloudResponse.responseData = JsonUtil.jsonToConfiguration(cloudResponse.rawData, "response");
			}
			else
			{
                    // A body that StringUtil.isValid rejects leaves responseData null and marks
                    // the response EMPTY.
                    cloudResponse.status = "EMPTY";
			}
		}

		return cloudResponse;
	}
    
    /**
     * Same POST as post but with no retry loop and no URL trace. On success it streams the body
     * into a file in fileDirectory, sets dataFile and leaves rawData empty; on error it fills
     * errorMessage as post does.
     */
    public static RestResponse getDataFile(final String host, final String port, String uri, String fileDirectory, String payload) throws NoSuchAlgorithmException, KeyManagementException, IOException, XMLStreamException
    {
        int triedRetry = 0;
        final int NUM_RETRY = 3;
        final long timedOut = 10000;

        // Trust any host - otherwise you can't connect to evn or stage or any other host by IP address
        fixUntrustCertificate();

		String caruri = uri;

		String URL_STRING = "https://" + host + ":" + port + caruri;
		URL connURI = new URL(URL_STRING);

		HttpsURLConnection conn = (HttpsURLConnection)connURI.openConnection();

		int status = -1;

		conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept","application/json");
        conn.setRequestProperty("Content-Type","application/json");
        conn.setRequestProperty("Authorization","PUBLICYWEyYTIwYzgtY2Y3ZS00YTQxLTlmY2UtODczZDg5OTJiYTUxfEdldEZpbGU=");

		conn.setDoOutput(true);
		conn.setDoInput(true);

		OutputStream outstream = conn.getOutputStream();
		OutputStreamWriter outwriter = new OutputStreamWriter(outstream);

		outwriter.write(payload);

		outwriter.close();
		outstream.close();

		// Read only once, so a lookup or connection failure propagates straight to the caller.
		status = conn.getResponseCode();

		RestResponse cloudResponse = new RestResponse();

		cloudResponse.code = status;
		cloudResponse.uri = uri;
		cloudResponse.type = "POST";
		cloudResponse.message = conn.getResponseMessage();
        
		InputStream instream = null;

		if(status>=300)
		{
			try
			{
				String errstring = FileUtil.getStringFromInputStream(conn.getErrorStream());
				cloudResponse.errorMessage = new String(errstring);
			}
			catch(Exception x)
			{
				cloudResponse.errorMessage = "(" + status + ")" + conn.getResponseMessage();
			}
			absCcLogging.error(new String("ServiceUtil"),"Error: {"+status+"} ["+conn.getResponseMessage()+"]");
			absCcLogging.error(new String("ServiceUtil"),"Error: {"+cloudResponse.status+"} ["+cloudResponse.errorMessage+"]");
			cloudResponse.status = "ERROR";
		}
		else
		{
			InputStream in = conn.getInputStream();

	    	// The body is not read as text, so payload, responseData and nameid stay unset.
	    	cloudResponse.dataFile = getBytesFromInputStream(in, fileDirectory);

			cloudResponse.status = "OK";
			cloudResponse.rawData = "";
		}

		return cloudResponse;
	
    }
    
    /**
     * Copies the stream into a new file named from a temp file "ccdata...dat", placed in
     * fileDirectory when that is valid, in chunks of 0x2000 (8192) bytes.
     */
    private static File getBytesFromInputStream(InputStream is, String fileDirectory) throws IOException 
    {
        ByteArrayOutputStream os = null;
        
        File newFile = FileUtil.createTempFile("ccdata",".dat");
        if(StringUtil.isValid(fileDirectory))
        {
        	File newFile2 = new File(fileDirectory+File.separator+newFile.getName());
        	// The temp file only supplies a unique name; it is deleted and the same name is reused
        	// in the target directory.
        	newFile.delete();
        	newFile = newFile2;
        }

        FileOutputStream fos = new FileOutputStream(newFile);
        os = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[0x2000];
        int quantityRead = 0;

        quantityRead = is.read(buffer);

        // read returns -1 only at end of stream, and each write copies exactly the bytes read, for
        // example 8192 and then a shorter final count.
        while(quantityRead != -1) 
        {
            fos.write(buffer, 0, quantityRead);
            quantityRead = is.read(buffer);
        }
        // Only the file stream is closed here; the input stream is left to the caller.
        fos.close();

        return newFile;
    }    	
}
