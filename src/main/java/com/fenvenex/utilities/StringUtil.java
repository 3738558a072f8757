/*
 * Static string helpers: a null-or-empty check, padding to a width, splitting on a delimiter or on
 * whitespace, joining, fixed-length chunking, and a console dump of a JDBC result set. The
 * splitters can collapse runs of delimiters, keep delimiters, and group text between double
 * quotes. Chunking keeps an escape backslash together with the character it escapes.
 * Base64Util.decode64 relies on isValid to reject null and empty input.
 */
package com.fenvenex.utilities;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class StringUtil
{
	/**
	 * Only null and the empty string fail; a string of spaces counts as valid.
	 */
	public static boolean isValid( String str )
	{
		if ( str == null )
		{
			return false;
		}
		
		if ( "".equalsIgnoreCase( str ) )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * The part before the first dot is kept through its last sep, then "latest" follows, then the
	 * last dot-segment from its first sep onward, or nothing if that segment has no sep. Input
	 * whose first dot is not past index 0 comes back unchanged. With sep "-", "app-1.2-beta" gives
	 * name "app-1" and extension ".2-beta", so the result is "app-latest-beta".
	 */
	public static String swapVersionLatest( String input, String sep )
	{
		if ( input.indexOf( "." ) > 0 )
		{
			final String name = input.substring( 0, input.indexOf( "." ) );
			final String extension = input.substring( input.lastIndexOf( "." ) );
			input = name.substring( 0, name.lastIndexOf( sep ) + 1 ) + "latest" + extension.substring( extension.indexOf( sep ) < 0 ? extension.length() : extension.indexOf( sep ) );
		}
		return input;
	}
	
	
	public static String rpad( String body, int finalSize )
	{
		return rpad( body, finalSize, " " );
	}
	
	/**
	 * Appends pad once per missing character, so a multi-character pad overshoots finalSize; a
	 * body already at or past finalSize is returned without truncation.
	 */
	public static String rpad( String body, int finalSize, String pad )
	{
		String padded = body;
		if ( body.length() < finalSize )
		{
			for ( int index = 0; index < ( finalSize - body.length() ); index++ )
			{
				padded = padded + pad;
			}
		}
		return padded;
	}
	
	public static String lpad( String body, int finalSize )
	{
		return lpad( body, finalSize, " " );
	}
	
	/**
	 * Counts padding the same way as rpad, but places the copies in front of body.
	 */
	public static String lpad( String body, int finalSize, String pad )
	{
		String padded = body;
		String prefix = "";
		if ( body.length() < finalSize )
		{
			for ( int index = 0; index < ( finalSize - body.length() ); index++ )
			{
				prefix = prefix + pad;
			}
		}
		padded = prefix + body;
		return padded;
	}
	
	public static String cpad( String body, int finalSize )
	{
		return cpad( body, finalSize, " " );
	}
	
	public static String cpad( String body, int finalSize, String pad )
	{
		String padded = body;
		if ( body.length() < finalSize )
		{
			// Both sides get the same count from integer halves: "abc" padded to 7 gets 3 - 1 = 2
			// on each side, length 7. When the two lengths differ in parity, the total misses
			// finalSize by one.
			final int front = finalSize / 2 - body.length() / 2;
			final int back = front;
			String leftpad = "";
			for ( int p = 0; p < front; p++ )
			{
				leftpad = leftpad + pad;
			}
			
			padded = leftpad + body;
			for ( int p = 0; p < back; p++ )
			{
				padded = padded + pad;
			}
		}
		return padded;
	}
	
	public static ArrayList<String> split( String str, char delimiter )
	{
		return split( str, delimiter, false, false, false );
	}
	
	/**
	 * Runs the same algorithm as the delimiter split below, with space and tab both acting as the
	 * delimiter.
	 */
	public static ArrayList<String> splitWhitespace( String str, boolean skipleadingdelim, boolean keepdelimiters, boolean quoteAware )
	{
		int leftIndex = 0;
		int rightIndex = 0;
		int pad = 0;
		final ArrayList splitStr = new ArrayList();
		if ( skipleadingdelim )
		{
			boolean quoteStarted = false;
			for ( rightIndex = 0; rightIndex < str.length(); rightIndex++ )
			{
				// if we have to unquote and we do we unquote
				if ( '"' == str.charAt( rightIndex ) && ( quoteStarted ) && quoteAware )
				{
					quoteStarted = false;
				}
				else if ( ' ' != str.charAt( rightIndex ) && '\t' != str.charAt( rightIndex ) )
				{
					leftIndex = rightIndex;
					break;
				}
				else
				{
					if ( '"' == str.charAt( rightIndex ) && ( !quoteStarted ) && quoteAware )
					{
						quoteStarted = true;
					}
				}
			}
		}
		else
		{
			leftIndex = 0;
			rightIndex = 0;
		}
		boolean quoteStarted = false;
		while ( rightIndex < str.length() )
		{
			if ( '"' == str.charAt( rightIndex ) && ( quoteStarted ) && quoteAware )
			{
				quoteStarted = false;
			}
			else if ( '"' == str.charAt( rightIndex ) && ( !quoteStarted ) && quoteAware )
			{
				quoteStarted = true;
			}
			
			if ( !quoteAware )
			{
				if ( ' ' == str.charAt( rightIndex ) || '\t' == str.charAt( rightIndex ) )
				{
					splitStr.add( str.substring( leftIndex, rightIndex ) );
					if ( keepdelimiters )
					{
						leftIndex = rightIndex;
					}
					else
					{
						leftIndex = rightIndex + 1;
					}
					if ( skipleadingdelim )
					{
						while ( rightIndex < str.length() && ( ' ' == str.charAt( rightIndex ) || '\t' == str.charAt( rightIndex ) ) )
						{
							rightIndex++;
							leftIndex++;
						}
						rightIndex--;
						if ( !keepdelimiters )
						{
							leftIndex--;
						}
					}
				}
			}
			else
			{
				if ( ( ' ' == str.charAt( rightIndex ) || '\t' == str.charAt( rightIndex ) ) && ( !quoteStarted ) )
				{
					String piece = str.substring( leftIndex, rightIndex );
					if ( quoteAware )
					{
						piece = piece.replace( "\"", "" );
					}
					splitStr.add( piece );
					if ( keepdelimiters )
					{
						leftIndex = rightIndex;
					}
					else
					{
						leftIndex = rightIndex + 1;
					}
					if ( skipleadingdelim )
					{
						while ( rightIndex < str.length() && ( ' ' == str.charAt( rightIndex ) || '\t' == str.charAt( rightIndex ) ) )
						{
							rightIndex++;
							leftIndex++;
						}
						rightIndex--;
						if ( !keepdelimiters )
						{
							leftIndex--;
						}
					}
				}
			}
			rightIndex++;
		}
		splitStr.add( str.substring( leftIndex ) );
		return splitStr;
	}
	
	/**
	 * Cuts str at each delimiter, and the text after the last cut is always added, so "a,b,"
	 * yields "a", "b", "" and an empty str yields one empty piece. With keepdelimiters, the next
	 * piece starts at the delimiter itself: "a,b" gives "a", ",b".
	 */
	public static ArrayList<String> split( String str, char delimiter, boolean skipleadingdelim, boolean keepdelimiters, boolean quoteAware )
	{
		int leftIndex = 0;
		int rightIndex = 0;
		int pad = 0;
		final ArrayList splitStr = new ArrayList();
		if ( skipleadingdelim )
		{
			// Moves leftIndex to the first non-delimiter so leading delimiters produce no empty
			// piece; if str holds only delimiters, no break occurs and the whole str comes back as
			// one piece.
			boolean quoteStarted = false;
			for ( rightIndex = 0; rightIndex < str.length(); rightIndex++ )
			{
				// if we have to unquote and we do we unquote
				if ( '"' == str.charAt( rightIndex ) && ( quoteStarted ) && quoteAware )
				{
					quoteStarted = false;
				}
				else if ( delimiter != str.charAt( rightIndex ) )
				{
					leftIndex = rightIndex;
					break;
				}
				else
				{
					if ( '"' == str.charAt( rightIndex ) && ( !quoteStarted ) && quoteAware )
					{
						quoteStarted = true;
					}
				}
			}
		}
		else
		{
			leftIndex = 0;
			rightIndex = 0;
		}
		boolean quoteStarted = false;
		while ( rightIndex < str.length() )
		{

			if ( '"' == str.charAt( rightIndex ) && ( quoteStarted ) && quoteAware )
			{
				quoteStarted = false;
			}
			else if ( '"' == str.charAt( rightIndex ) && ( !quoteStarted ) && quoteAware )
			{
				quoteStarted = true;
			}
			
			if ( !quoteAware )
			{
				if ( delimiter == str.charAt( rightIndex ) )
				{
					splitStr.add( str.substring( leftIndex, rightIndex ) );
					if ( keepdelimiters )
					{
						leftIndex = rightIndex;
					}
					else
					{
						leftIndex = rightIndex + 1;
					}
					if ( skipleadingdelim )
					{
						// Collapses a run of delimiters. For "a,,b", rightIndex walks from 1 to 3
						// and leftIndex from 2 to 4. Then rightIndex steps back to 2 and leftIndex
						// to 3, so the loop's increment resumes at 'b' and the result is "a", "b".
						while ( rightIndex < str.length() && delimiter == str.charAt( rightIndex ) )
						{
							rightIndex++;
							leftIndex++;
						}
						rightIndex--;
						if ( !keepdelimiters )
						{
							leftIndex--;
						}
					}
				}
			}
			else
			{
				if ( ( delimiter == str.charAt( rightIndex ) ) && ( !quoteStarted ) )
				{
					// In quote-aware mode, each double quote flips quoteStarted, so a delimiter
					// inside quotes does not cut. Pieces cut here have every double quote removed:
					// "\"x\",y" gives x first.
					String piece = str.substring( leftIndex, rightIndex );
					if ( quoteAware )
					{
						piece = piece.replace( "\"", "" );
					}
					splitStr.add( piece );
					if ( keepdelimiters )
					{
						leftIndex = rightIndex;
					}
					else
					{
						leftIndex = rightIndex + 1;
					}
					if ( skipleadingdelim )
					{
						while ( rightIndex < str.length() && delimiter == str.charAt( rightIndex ) )
						{
							rightIndex++;
							leftIndex++;
						}
						rightIndex--;
						if ( !keepdelimiters )
						{
							leftIndex--;
						}
					}
				}
			}
			rightIndex++;
		}
		splitStr.add( str.substring( leftIndex ) );
		return splitStr;
	}
	
	/**
	 * A sep follows every element, including the last: ["a", "b"] with ',' gives "a,b,", and an
	 * empty list gives "".
	 */
	public static String combine( ArrayList<String> arr, char sep )
	{
		String s = "";
		for ( Iterator itr = arr.iterator(); itr.hasNext() ; )
		{
			final String element = (String) itr.next();
			s = s + element + sep;
		}
		return s;
	}
	
	/**
	 * Each element is cast to String, so a non-String element throws ClassCastException, and a
	 * null element becomes "null".
	 */
	public static String combine( Object[] arr, char sep )
	{
		String s = "";
		for ( int i = 0; i < arr.length; i++ )
		{
			s = s + (String) arr[i] + sep;
		}
		return s;
	}
	
	/**
	 * Cuts str into chunks of regLen characters; a regLen of zero throws ArithmeticException at
	 * the division below.
	 */
	public static String[] split( String str, int regLen )
	{
		byte[] b = str.getBytes();
		if ( regLen > str.length() )
		{
			return new String[]
			{
				str
			};
		}
		
		// There are always pieces + 1 slots, so a length divisible by regLen ends with an empty
		// chunk: "abcd" with 2 gives "ab", "cd", "".
		int pieces = str.length() / regLen;
		String[] strArr = new String[pieces + 1];
		
		for ( int i = 0; i < pieces + 1; i++ )
		{
			if ( i * regLen + regLen > str.length() )
			{
				strArr[i] = str.substring( i * regLen );
			}
			else
			{
				strArr[i] = str.substring( i * regLen, i * regLen + regLen );
			}
			// Keep an escape backslash together with the character it escapes
			if ( i > 0 )
			{
				// A chunk ending in a backslash hands it to the next chunk. The characters a, b,
				// backslash, c, d with regLen 3 become "ab" and backslash plus "cd", so a chunk
				// can grow to regLen + 1.
				if ( strArr[i - 1].charAt( strArr[( i - 1 )].length() - 1 ) == '\\' )
				{
					strArr[( i - 1 )] = strArr[( i - 1 )].substring( 0, strArr[( i - 1 )].length() - 1 );
					strArr[i] = '\\' + strArr[i];
				}
			}
		}
		
		return strArr;
	}
	
	public static void printSQLResultSet( ResultSet rs )
	{
		try
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			int cc = rsmd.getColumnCount();
			String sep = "";
			String heading = "";
			for ( int i = 1; i <= cc; i++ )
			{
				String col = rsmd.getColumnName( i );
				// Each column is twice as wide as its name, for the header, the dashes and every
				// value.
				int width = col.length() * 2;
				col = com.lorrevex.cloudjdbc.coreutil.StringUtil.rpad( col, width, " " );
				sep = sep + com.lorrevex.cloudjdbc.coreutil.StringUtil.rpad( "-", width, "-" ) + " ";
				heading = heading + col + " ";
			}
			System.out.println( heading );
			System.out.println( sep );
			// Reads rows until next() is false, which leaves the cursor past the last row; an
			// SQLException ends printing silently.
			while ( rs.next() )
			{
				for ( int i = 1; i <= cc; i++ )
				{
					String colName = rsmd.getColumnName( i );
					int width = colName.length() * 2;
					Object value = rs.getObject( i );
					String strValue = "";
					if ( value instanceof String )
					{
						strValue = (String) value;
					}
					else if ( value instanceof Integer )
					{
						strValue = ( (Integer) value ).toString();
					}
					else if ( value instanceof Calendar )
					{
						strValue = ( (Calendar) value ).toString();
					}
					else if ( value != null )
					{
						// Types other than String, Integer and Calendar print only their simple
						// class name, not their value.
						strValue = value.getClass().getSimpleName();
					}
					// A null column value leaves strValue as the literal "" and prints as <null>;
					// longer values are cut to the column width.
					if ( ( strValue == null ) || ( strValue == "" ) )
					{
						strValue = "<null>";
					}
					else if ( strValue.length() > width )
					{
						strValue = strValue.substring( 0, width );
					}
					System.out.print( com.lorrevex.cloudjdbc.coreutil.StringUtil.rpad( strValue, width, " " ) + " " );
				}
				System.out.println();
			}
		}
		catch ( SQLException sqlex )
		{
		}
	}
}
