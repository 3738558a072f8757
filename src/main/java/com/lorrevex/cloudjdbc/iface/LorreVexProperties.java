/*
 * Builds the per-user configuration as a Properties object from the user's home directory. The
 * constructor records the home path and the local host name, then reads a Base64
 * user|license|ident record from .lorrevex/connection.properties, or seeds a fresh identity when
 * that file is absent. An optional enterprise.key file is decrypted with part of the license and
 * checked against the stored license, the host name and an expiry time to set the validity and
 * enterprise flags. setLicense writes the record back in the same layout, and getLoginString and
 * getLoginPayload turn the stored properties into login tokens.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.uuidGenerator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.HostName;
import com.lorrevex.cloudjdbc.util.SecureString;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

@SuppressWarnings("serial")
public class LorreVexProperties extends Properties
{
	/**
	 * Outcome of the constructor's checks, read through isValid.
	 */
	private boolean isvalid = false;
	/**
	 * Set only by the UNLOCKED/ENTERPRISE check or a current enterprise key; read through
	 * isEnterprise.
	 */
	private boolean isenterprise = false;
	
	public LorreVexProperties() throws SQLException
	{
		super();
		
        try
        {
        	hackLog.write("get properties");
        	
	        String userhome = System.getProperty("user.home");
	        String userhost = InetAddress.getLocalHost().getHostName();
	        
	        this.put("home", userhome);
	        this.put("host", userhost);

			hackLog.write("userHome: " + userhome);
			hackLog.write("userHost: " + userhost);

	        File userfolder = new File(userhome + File.separator + ".lorrevex");
	        // Ensures the .lorrevex folder exists before the record file is read or later written
	        // by setLicense.
	        if(!userfolder.exists()) userfolder.mkdir();
	
	        File connfile = new File(getProperty("home") + File.separator + ".lorrevex" + File.separator + "connection.properties");
	        if(!connfile.exists())
	        {
	        	// With no record yet, a new identity is generated, license and user are blank, and
	        	// the configuration counts as invalid.
	        	this.put("ident", uuidGenerator.getUUID());
	        	this.put("license", "");
	        	this.put("user", "");
	        	this.isvalid = false;
	        }
	        else
	        {
	        	// The bytes are turned into text with the platform default charset.
	        	String filestring = new String(FileUtil.fileToBytes(connfile));
	        	
	        	// A blank file leaves ident, license and user unset, so the getProperty calls
	        	// below return null for them.
	        	if(StringUtil.isValid(filestring.trim()))
	        	{
	        		String decodedstring = Base64Util.decode64(filestring.trim());
	        		// The decoded record needs at least three '|'-separated fields in the order
	        		// user, license, ident, as setLicense writes them; fewer fields make
	        		// tokens.get throw.
	        		ArrayList<String> tokens = StringSplitter.split(decodedstring, '|');
	        		String username = tokens.get(0);
	        		String license  = tokens.get(1);
	        		String identity = tokens.get(2);
	        		
        			this.put("ident", identity);
        			this.put("license", license);
        			this.put("user", username);
        			this.isvalid = true;

        			hackLog.write(toString());
	        	}
	        }    
	        
	        // Both comparisons ignore case, so "unlocked" with ident "enterprise" also marks the
	        // configuration valid and enterprise.
	        if(getProperty("license").equalsIgnoreCase("UNLOCKED") && getProperty("ident").equalsIgnoreCase("ENTERPRISE"))
	        {
	        	this.isvalid = true;
	        	this.isenterprise = true;
	        }
	        
	        // check for secret key
	        File lickeyfile = new File(getProperty("home")+File.separator+".lorrevex"+File.separator+"enterprise.key");
	        
	        if(lickeyfile.exists())
	        {
                byte[] entstring = FileUtil.fileToBytes(lickeyfile);
                
                // The key is the license with every "sub_" removed, then characters 1 to 16
                // (substring(1,17)), so the remaining license needs at least 17 characters.
                String registered = SecureString.decrypt(getProperty("license").replace("sub_", "").substring(1,17), new String(entstring));
                
                // Only decrypted text containing both "LorreVex" and '|' is treated as a key;
                // anything else leaves the flags as already set.
                if(registered.contains("LorreVex") && registered.contains("|"))
                {
	        		// Field 0 is not read; fields 1 to 3 are the license, the host name and the
	        		// expiry time in epoch milliseconds.
	        		ArrayList<String> tokens = StringSplitter.split(registered, '|');
	        		String licenseKey = tokens.get(1);
	        		String hostname = tokens.get(2);
	        		String timeKey  = tokens.get(3);
	        		
	        		put("entid",licenseKey);
	        		
	        		// A mismatch aborts construction with SQLException instead of just clearing
	        		// the flags.
	        		if(!licenseKey.equalsIgnoreCase(getProperty("license")))
	        		{
						hackLog.write("Special Key Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
    	        		throw new SQLException("Special Key Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
	        		}
	        		
	        		if(!hostname.equalsIgnoreCase(HostName.getHostName()))
	        		{
		        		// A host field equal to "fenvenex" (case ignored) is accepted on any
		        		// machine.
		        		if(!"fenvenex".equalsIgnoreCase(hostname))
		        		{
		        			hackLog.write("Special Key Hostname Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
		        			throw new SQLException("Special Key Hostname Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
		        		}
	        		}
	        		
	        		Date expiredate = new Date();
	        		// A non-numeric time field makes Long.parseLong throw NumberFormatException,
	        		// which is not caught here.
	        		expiredate.setTime(Long.parseLong(timeKey));
	        		put("expire", timeKey);

	        		long currentTime = GregorianCalendar.getInstance().getTime().getTime();
	        		
	        		// An expiry equal to the current time still counts: timeKey 1000 passes at
	        		// clock 999 or 1000 and fails at 1001.
	        		if(expiredate.getTime() >= currentTime)
	        		{
						hackLog.write("Special Key Match");
						isvalid = true;
						isenterprise = true;
	        		}
	        		else
	        		{
						hackLog.write("Special Key Match, but expired. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
						// An expired key clears both flags even when the record or the UNLOCKED
						// check had set them.
						isvalid = false;
						isenterprise = false;
	        		}

        			hackLog.write(toString());
                }
	        }
        }
        catch(UnknownHostException e)
        {
			hackLog.write("Properties: " + e.getMessage());
			hackLog.write(e);
        	// Host lookup and file failures both reach callers as SQLException wrapping the
        	// original exception.
        	throw new SQLException(e);
        }
        catch(IOException e)
        {
			hackLog.write("Properties: " + e.getMessage());
			hackLog.write(e);
        	throw new SQLException(e);
        }
	}
	
    public boolean isValid()
    {
    	return this.isvalid;
    }
    
    public boolean isEnterprise()
    {
    	return this.isenterprise;
    }
    
    /**
     * Shows the record path plus identity, user, license and host; the constructor logs it after
     * reading the record or key.
     */
    public String toString()
    {
    	String result = "LorreVex Configuration ["+getProperty("home")+File.separator+".lorrevex"+File.separator+"connection.properties]\n";
    	result = result + "identity "+getProperty("ident")+"\n";
    	result = result + "user     "+getProperty("user")+"\n";
    	result = result + "license  "+getProperty("license")+"\n";
    	result = result + "host     "+getProperty("host")+"\n";
    	
    	return result;
    }
    
    /**
     * Updates user and license in memory, then overwrites the record with Base64 of
     * user|license|ident, the layout the constructor reads back; the validity flags are left
     * unchanged.
     */
    public void setLicense(String username, String license) throws SQLException
    {
    	try
        {
	    	this.put("license", license);
	    	this.put("user", username);
	    	
	    	String filestring = Base64Util.encode64(username+"|"+license+"|"+this.getProperty("ident"));		
	        File connfile = new File(getProperty("home") + File.separator + ".lorrevex" + File.separator + "connection.properties");
	
	        // getBytes uses the platform default charset, matching the decoding in the
	        // constructor.
	        FileUtil.writeBytesToFile(connfile, filestring.getBytes());
        }
        catch(IOException e)
        {
        	throw new SQLException(e);
        }
    }
    
    public String getLoginString(final String accountcode)
    {
    	// Base64 of six '|'-separated fields: user, license, ident, host, the given account code
    	// and the fixed version "6.6".
    	String token64 = Base64Util.encode64(getProperty("user") + "|" + getProperty("license") + "|" + getProperty("ident") + "|" + getProperty("host") + "|" + accountcode + "|6.6");
    	
    	return token64;
    }
    
    public String getLoginPayload(final String accountcode)
    {
    	// JSON text with the same fields as getLoginString under the keys username, identity,
    	// subscription, hostname, accountcode and version, assembled by string concatenation.
    	String result = "{\n";
    	
    	result = result + "    \"username\":\""+getProperty("user")+"\"\n";
    	result = result + "  , \"identity\":\""+getProperty("ident")+"\"\n";
    	result = result + "  , \"subscription\":\""+getProperty("license")+"\"\n";
    	result = result + "  , \"hostname\":\""+getProperty("host")+"\"\n";
    	result = result + "  , \"accountcode\":\""+accountcode+"\"\n";
    	result = result + "  , \"version\":\"6.6\"\n";
    	
    	result = result + "}";
    	return result;
    }
}
