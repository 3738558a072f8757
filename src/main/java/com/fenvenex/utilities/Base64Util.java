/*
 * Converts text, byte arrays or a whole file to and from standard Base64 with the JDK encoder and
 * decoder, plus a validity check that relies on decode64 throwing on bad input. The String
 * variants turn text into bytes and back with the platform default charset.
 */
package com.fenvenex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class Base64Util
{
	
	public static String encode64( String txt )
	{
		final Base64.Encoder encoder = Base64.getEncoder();
		final String encoded = encoder.encodeToString( txt.getBytes() );
		return encoded;
	}
	
	public static byte[] encode64( byte[] bytes )
	{
		final Base64.Encoder encoder = Base64.getEncoder();
		final byte[] encoded = encoder.encode( bytes );
		return encoded;
	}
	
	public static String decode64( String encoded )
	{
		// Null or empty input yields null instead of throwing, so isBase64 reports true for those
		// inputs.
		if ( !StringUtil.isValid( encoded ) )
		{
			return null;
		}
		
		final Base64.Decoder decoder = Base64.getDecoder();
		byte[] dec;
		
		dec = decoder.decode( encoded.getBytes() );
		return new String( dec );
	}
	
	public static byte[] decode64( byte[] bytes )
	{
		final Base64.Decoder decoder = Base64.getDecoder();
		final byte[] dec = decoder.decode( bytes );
		return dec;
	}
	
	public static boolean isBase64( String maybeBase64 )
	{
		
		try
		{
			decode64(maybeBase64);
			return true;
		}
		catch ( IllegalArgumentException iae )
		{
			return false;
		}
	}
	
	public static File decodeBase64( File encryptedFile ) throws IOException {
		Base64.Decoder decoder = Base64.getDecoder();
		// The decoded output goes to a sibling file named after the input plus ".enc", which is
		// overwritten if it exists.
		File f = new File(encryptedFile.getAbsoluteFile() + ".enc");
		try ( FileInputStream fin = new FileInputStream(encryptedFile);
		      FileOutputStream fout = new FileOutputStream(f);
		      InputStream b64i = decoder.wrap(fin) )
		{
			int c;
			// The wrapping stream decodes Base64 text into raw bytes as they are read; malformed
			// data surfaces as an IOException from read.
			while ( (c = b64i.read() ) != -1 )
			{
				fout.write(c);
			}
		}
		return f;
	}
}
