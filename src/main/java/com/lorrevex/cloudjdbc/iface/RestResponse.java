/*
 * Plain mutable holder that the HTTP helpers fill with a request's status code, message, raw body,
 * parsed configuration, error text or downloaded file.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.File;

public class RestResponse
{
    public int code;
    public String uri;
    public String type;
    public String message;
    public String payload;
	public String status;
	public String rawData;
	public String errorMessage;
	public Configuration responseData;
	public File dataFile;
	public String nameid;
}
