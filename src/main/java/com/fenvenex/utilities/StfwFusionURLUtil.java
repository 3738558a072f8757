package com.fenvenex.utilities;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StfwFusionURLUtil
{
	public static String normalizeURL( String input )
	{
		try
		{
			String output = input;
			hackLog.write( "normalizeURL : " + input );
			if ( !output.startsWith( "https://" ) )
			{
				hackLog.write( output );
				// They may have just entered the hostname or something else
				return output.replace( "/", "" );
			}
			
			if ( output.startsWith( "https://" ) )
			{
				// accept all cookie handling
				CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );
				// Create the URL
				final URL url = new URL( output );
				// Open the connection
				final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Follow redirects so the login page gets downloaded
				HttpURLConnection.setFollowRedirects( true );
				// Get the response code anyway
				final int responseCode = connection.getResponseCode();
				if ( responseCode == 200 )
				{
					final BufferedReader browser = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
					
					String inp;
					final StringBuilder buf = new StringBuilder();
					while ( ( inp = browser.readLine() ) != null )
					{
						buf.append( inp );
					}
					browser.close();
					
					// Lowercasing lets the "forgotpassword" and "href" searches match regardless
					// of the page's case.
					final String buffStr = buf.toString().toLowerCase();
					final String buffUPStr = buffStr.toUpperCase();
					
					// A "Single Sign-On" page means the SSO login flow
					if ( buffUPStr.contains( "Single Sign-On".toUpperCase() ) )
					{
						// it's not technically right to assume the name only from the URL format
						if ( output.startsWith( "https://login-" ) )
						{
							output = output.substring( "https://login-".length() );
							// Now strip off anything following the name in the SSO URL
							if ( output.indexOf( "/" ) != -1 )
							{
								output = output.substring( 0, output.indexOf( "/" ) );
							}
						}
					}
					// The login page has a "forgot password" link
					else if ( buffStr.indexOf( "forgotpassword" ) != -1 && buffStr.lastIndexOf( "href" ) != -1 )
					{
						// We know from the above "if" that we have page back with a forgot password link
						// So all we got to do is find th href
						final String href = buffStr.substring( buffStr.lastIndexOf( "href", buffStr.indexOf( "forgotpassword" ) ), buffStr.indexOf( "forgotpassword" ) ).replace( "https://", "" );
						// At this point we need to extract the text between the quotes, the start of the hostname
						final int startIndex = href.indexOf( "\"" ) + 1;
						output = href.substring( startIndex );
						
						// Check to see if they also included the port number
						if ( output.indexOf( ":" ) > 0 )
						{
							output = output.substring( 0, output.indexOf( ":" ) );
						}
						
						// Check to see if they also included a slash
						if ( output.indexOf( "/" ) > 0 )
						{
							output = output.substring( 0, output.indexOf( "/" ) );
						}
						hackLog.write( output );
					}
					else
					{
						// We need everything between https:// and the first /
						final int startIndex = output.indexOf( "https://" ) + "https://".length();
						output = output.substring( startIndex );
						// Get rid of everything from the next slash on
						if ( output.indexOf( "/" ) != -1 )
						{
							output = output.substring( 0, output.indexOf( "/" ) );
						}
						
						// Make sure we don't take the login string for the hostname
						if ( output.toLowerCase().contains( "login" ) )
						{
							// A host containing "login" is taken as a login page rather than the
							// target, so null is returned.
							output = null;
						}
					}
				}
				else
				{
					hackLog.write( "Error: " + responseCode );
				}
			}
			return output;
		}
		catch ( MalformedURLException e )
		{
			hackLog.write( e.getMessage() );
			hackLog.write( e );
		}
		catch ( IOException e )
		{
			hackLog.write( e.getMessage() );
			hackLog.write( e );
		}
		catch ( Exception e )
		{
			hackLog.write( e.getMessage() );
			return null;
		}
		// Connection problems leave the original url
		return input;
	}
	
}
