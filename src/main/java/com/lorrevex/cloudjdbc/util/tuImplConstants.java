/*
 * Holds the utility version string that LorreVexUtil.getVersion returns.
 */
package com.lorrevex.cloudjdbc.util;

public interface tuImplConstants {
    public String TE_UTIL_VERSION="1.5";
}
