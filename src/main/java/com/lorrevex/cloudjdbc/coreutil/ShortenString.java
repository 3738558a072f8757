/*
 * Shortens identifiers made of delimiter-separated segments, splitting with StringSplitter and
 * always rejoining the pieces with '_', whatever the delimiter. shortenToLength repeatedly applies
 * shortPhrases until a target length is reached.
 */
package com.lorrevex.cloudjdbc.coreutil;

public class ShortenString {
	
	/**
	 * Keeps the first len characters of each segment; "PLATFORM" with len 4 becomes "PLAT".
	 */
	public static String shorten ( String str, char delim, int len )
	{
		
		String rec = "";
		boolean first=true;
		for (String rc : StringSplitter.split(str, delim) ) {
			if ( rc.length() > len )
				rec = rec + (first?"":"_") + rc.substring(0,len);
			else
				rec = rec + (first?"":"_") + rc;
			first = false;
		}
			
		
		
		return rec;
	}
	
	/**
	 * Drops the last len characters from each segment longer than len; "PLATFORM" with len 1
	 * becomes "PLATFOR", while segments of len characters or fewer stay whole.
	 */
	public static String shortPhrases ( String str, char delimChar, int len ) 
	{
		String rec = "";
		boolean first=true;
		for (String rc : StringSplitter.split(str, delimChar) ) {
			if ( rc.length() > len )
				rec = rec + (first?"":"_") + rc.substring(0,rc.length()-len);
			else
				rec = rec + (first?"":"_") + rc;
			first = false;
		}
		return rec;
	}
	
	public static String shortenToLength ( String str, char delimChar, int targetLength )
	{
		String rec = null;
		int lenStr = str.length();
		if ( lenStr > targetLength)
		{
			int delimCount = StringSplitter.split(str, delimChar).size();
			// For the sample in main, 70 characters in 11 segments against a target of 30 gives an
			// excess of 40; 11/40 is 0, so cut is 1 and each pass trims one character per long
			// segment.
			int cut = Math.max(1, delimCount / (lenStr - targetLength));
			rec = str;
			for (int i=0; i < lenStr; i++) {
				rec = ShortenString.shortPhrases(rec, delimChar, cut);
				if ( rec.length() <= targetLength)
				{
					break;
				}
			}
		}
		else
			rec = str;
		
		return rec;
	}

	
	public static void main(String[] args) {
		
		String str = "XTRAIN1.XBXLA_EVENTS_ADXX_XLA_H_ACME_PLATFORM_ADXX_XLA_L_ACME_PLATFORM";

		System.out.println ( ShortenString.shorten(str,'_',4));
		
		String str2 = ShortenString.shortPhrases(str,'_',1);
		System.out.println ( str2 );

		String str3 = ShortenString.shortPhrases(str2,'_',1);
		System.out.println ( str3 );

		String str4 = ShortenString.shortenToLength(str, '_', 30);
		System.out.println ( str4.length() + " : " + str4);
		
	}
}
