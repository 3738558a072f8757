/*
 * Splits strings on a single delimiter character, optionally dropping empty fields or keeping the
 * delimiter as a prefix, and rejoins lists. It also cuts strings into fixed-width chunks without
 * separating a backslash from the character that follows it.
 */
package com.lorrevex.cloudjdbc.coreutil;

import java.util.ArrayList;

public class StringSplitter {

	public static ArrayList<String> split ( String inStr, char delimiter ) 
	{
		return split ( inStr, delimiter, false, false);
	}

	/**
	 * Without flags, "ALEX|B|||SAMPLE" on '|' gives ALEX, B, "", "", SAMPLE; a trailing delimiter
	 * yields a final empty field.
	 */
	public static ArrayList<String> split ( String inStr, char delimiter, boolean deleteEmptyFlds, boolean delimIsPrefix ) 
	{
		int kb = 0;
		int ke = 0;

		// Need to skip leading delimiters
		if ( deleteEmptyFlds )
		{
			for (ke=0; ke < inStr.length(); ke++) {
				if ( delimiter != inStr.charAt(ke) )
				{
					kb = ke;
					break;
				}
			}
		}

		ArrayList<String> segment = new ArrayList<String>();
		
		for (int i=ke; i< inStr.length(); i++) {
			if ( delimiter == inStr.charAt(i) ) 
			{
					segment.add (inStr.substring(kb , i));
					kb = i;
					// With delimIsPrefix, and no run skipping, the delimiter starts the next
					// segment: "a|b" gives "a" and "|b".
					if ( !delimIsPrefix )
						kb++;

					if ( deleteEmptyFlds )
					{
						// Consumes a run of delimiters, advancing kb past each one; the rollback
						// of i then lets the outer loop's increment land on the first
						// non-delimiter.
						while ( i < inStr.length() && delimiter == inStr.charAt(i) )
						{
							i++;
							kb++;
						}

						// Roll back one
						i--;
						
						if ( !delimIsPrefix )
							kb--;
					}
			}
		}
		segment.add (inStr.substring(kb));

		return segment;
	}

    /**
     * Appends the delimiter after every element, the last included: ["a","b"] with ',' gives
     * "a,b,"; an empty list gives "".
     */
    public static String combine (ArrayList <String> sa, char delimiter)
    {
        String result = "";

        for (String s : sa){
            result += s;
            result += delimiter;
        }

        return result;
    }

    public static String combine(Object[] arr, char delimiter) {
        String result = "";
        for (int i = 0; i < arr.length; i++) {
            result += (String) arr[i];
            result += delimiter;
        }

        return result;
    }


	public static String[] split ( String str, int len )
	{
		byte [] b = str.getBytes();

		if ( len > str.length() )
		{
			// nothing to split
			return new String [] { str };
		}
		
		// One more slot than full chunks holds the remainder; a 25-character string with len 10
		// gives chunks of 10, 10 and 5.
		int arrayCount = str.length() / len;
		String [] splitString = new String [ arrayCount + 1 ];
		
		for (int i = 0; i < splitString.length; i++) 
		{
			if ((i * len ) + len > str.length() )
			{
				splitString [i] = str.substring( i * len );
			}
			else
			{
				splitString [i] = str.substring( i * len, (i * len ) + len );
			}
				
			if ( i > 0 )
			{
				// A chunk ending in a backslash hands it to the next chunk so an escape sequence
				// stays whole; that next chunk can then hold len+1 characters.
				if ( splitString[i-1].charAt( splitString[i-1].length()-1 ) == (char) 0x5c)
				{
					// ok since we broke into this chunk,
					// we put that escape character into this chunk
					splitString[i-1] = splitString[i-1].substring(0,splitString[i-1].length()-1);
					splitString[i] = "\\" + splitString[i];
				}
			}
				
		}
		return splitString;
		
	}

	public static void main(String[] args) {
		String s = "ALEX|B|||SAMPLE";
        ArrayList <String> al = StringSplitter.split(s, '|');
        for (int i = 0; i < al.size(); i ++)
        {
        	System.out.println(i + " " + al.get(i));
        }
          

		String s1 = "%%%ALEX%s%%%SAMPLE";

        al = StringSplitter.split(s1, '%',true,true);
        for (int i = 0; i < al.size(); i ++)
        {
        	System.out.println(i + " " + al.get(i));
        }
        
        al = StringSplitter.split("   KEY   FLEX_VALUE_SET_NAME            VARCHAR2(60)", ' ',true,false);
        for (int i = 0; i < al.size(); i ++)
        {
        	System.out.println(i + " " + al.get(i));
        }
 
        String [] tArr = split("a123456789\\\"b123456789\\nc123456789"
        					+"0d1234567890e1234567890f123456789\\ng"
        					+"1234567890h1234567890i", 11);
        for (String string : tArr) {
        	System.out.println(string);
		}
}


}
