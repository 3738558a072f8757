/*
 * Reduces a host name to a short lower-cased account code taken from its leading characters; null
 * or invalid input yields an empty string.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.util.Locale;

public class HostUtils
{
	public static String resolveCloudAccount(String host)
	{
		String result = "";

		if(! StringUtil.isValid(host))
		{
			return result;
		}
               
        // The prefix test ignores case, so "FA" also matches.
        if(host.toLowerCase(Locale.ROOT).startsWith("fa"))
        {
            // For "fa-xyz" this is substring(3, 4), the single character after the prefix.
            result = host.substring("fa-".length(), 4);
        }
        else
        {
            // A host shorter than four characters makes substring throw
            // StringIndexOutOfBoundsException.
            result = host.substring(0, 4);
        }

        return result.toLowerCase(Locale.ROOT);
	}
}
