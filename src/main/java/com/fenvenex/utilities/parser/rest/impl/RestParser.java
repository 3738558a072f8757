/*
 * Sends HTTPS requests to one fixed URL and turns every outcome into a parsed table engine, so
 * callers read success data, error details and delete results the same way. makeCall handles GET
 * and postCall handles POST, DELETE and PATCH, and both add the caller's headers plus an
 * Authorization header from the credentials. A status of 300 or more becomes a one-row "Exception"
 * JSON document carrying the message and code. A success reply with a JSON Content-Type is parsed
 * by handleResponse and then passed to mergeTables, which copies child link rows onto their parent
 * rows as "link_" columns.
 */
package com.fenvenex.utilities.parser.rest.impl;

import com.fenvenex.utilities.FileUtils;
import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.exception.RestException;
import com.fenvenex.utilities.parser.ParserEngine;
import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.json.JsonParserEngine;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.TableParseException;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * The URL must use https, because each call casts the opened connection to HttpsURLConnection; any
 * other scheme fails that cast with a ClassCastException, which neither method catches.
 */
public class RestParser {

    private URL url;
    /**
     * When non-null, getCredentials() supplies the Authorization header value for every request.
     */
    private absRestCredentials credentials;
    /**
     * lastCode and lastMessage are only written by makeCall; postCall leaves them unchanged.
     */
    private int lastCode = 0;
    private String lastMessage = "";

    public RestParser(URL url) {
        this.url = url;
    }

    public RestParser(URL url, absRestCredentials credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    /**
     * Builds basic credentials at once through setBasic, so the first call already carries them.
     */
    public RestParser(URL url, String username, String password) {
        this.url = url;
        setBasic(username, password);
    }

    public int getLastCode() {
        return lastCode;
    }

    public String getLastMessage() {
        return lastMessage;
    }


    /**
     * Replaces any earlier credentials object.
     */
    public void setBasic(String username, String password) {
        credentials = new RestBasicCredentials(0);
        ((RestBasicCredentials)credentials).setUsername(username);
        ((RestBasicCredentials)credentials).setPassword(password);
    }

            /**
             * Returns the parsed reply, a synthetic Exception table for statuses of 300 or more,
             * or null when a success reply has no JSON Content-Type; IO and parse failures are
             * rethrown wrapped in RuntimeException.
             */
            public absParserEngine makeCall(String method, RestCallProperties properties) {
        HttpsURLConnection conn = null;

        hackLog.write(this.getClass().getSimpleName() + ".makeCall: " + method + " [" + url.toString() + "]");

        int code = 0;
        InputStream stream = null;
        Map<String, List<String>> headers;
        absParserEngine engine = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();

            //add request header
            Iterator<String> headerNames = properties.keySet().iterator();
            // Each caller property becomes a request header; because Authorization is set
            // afterwards, the credentials value replaces any Authorization property.
            while (headerNames.hasNext()) {
                String key = headerNames.next();
                conn.setRequestProperty(key, properties.get(key));
            }
            if (credentials != null) conn.setRequestProperty("Authorization", credentials.getCredentials());

            // Only GET sets the method and reads the status here, so for any other method code
            // stays 0 and the success branch is taken.
            if("GET".equalsIgnoreCase(method)) {
                conn.setRequestMethod("GET");
                code = conn.getResponseCode();

            }

            headers = conn.getHeaderFields();
            lastCode = code;
            // Reading the response message or headers also sends the request if it has not been
            // sent yet.
            lastMessage = conn.getResponseMessage();
            hackLog.write("[" + code + "] [" + conn.getResponseMessage() + "]");
            // Statuses of 300 or more never reach handleResponse; the error body is read instead
            // and wrapped in JSON.
            if (code >= 300) {


                String responseText = null;
                // The map lookup uses the exact key "Content-Encoding", and only its first value
                // is checked for gzip.
                if (headers.containsKey("Content-Encoding") && "gzip".equalsIgnoreCase(headers.get("Content-Encoding").get(0))) {
                    hackLog.write(this.getClass().getName() + ".postCall  [gzip]");

                    List<String> listEnc = headers.get("Content-Encoding");
                    if ("gzip".equalsIgnoreCase(listEnc.get(0))) {
                        //need to unzip the output
                        try {
                            stream = conn.getErrorStream();
                            // A gzip error body must be unzipped before it can be read as text.
                            stream = new GZIPInputStream(stream);
                            responseText = FileUtils.getStringFromInputStream(stream);
                            hackLog.write(this.getClass().getName() + ".postCall  [" + responseText + "]");
                        } catch (Exception e) {
                            // Any failure while reading the body, including a missing error
                            // stream, falls back to the status message.
                            responseText = lastMessage;
                        }
                    }
                } else {
                    try {
                        stream = conn.getErrorStream();
                        if (stream == null) {
                            stream = conn.getInputStream();
                        }
                        responseText = FileUtils.getStringFromInputStream(stream);
                        hackLog.write(this.getClass().getName() + ".postCall Error [" + responseText + "]");
                    } catch (Exception e) {
                        responseText = lastMessage;
                    }
                }

                // The error JSON is parsed with the same engine type as a normal reply, so callers
                // can look for the Exception table and its XXERRORXX flag.
                engine = new JsonParserEngine(TableConstants.P_DATA);


                // Quotes and braces are removed and newlines become two spaces so the text can sit
                // inside a JSON string; a body {"error":"bad"} with status 404 gives Message
                // "error:bad" and Code "404".
                String payload = "{\"Exception\":{\"XXERRORXX\":\"true\",\"Message\":\"" + responseText.replace("\"", "").replace("{", "").replace("}", "").replace("\n","  ") + "\",\"Code\":\"" + code + "\"}}";
                stream = new ByteArrayInputStream(payload.getBytes());
                engine.parse(stream);

            } else {
                // Only a success status reads the normal input stream, which handleResponse parses
                // according to the Content-Type.
                stream = conn.getInputStream();
                engine = handleResponse(stream, headers, code);
            }
            return engine;


        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (TableParseException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Sends POST or PATCH with the payload as the body, or a DELETE with no body, and returns a
     * parsed engine in the same forms as makeCall, plus a "Delete" table after a successful
     * DELETE.
     */
    public absParserEngine postCall(String method, String payload, RestCallProperties properties) throws RestException {

        try {

            hackLog.write(this.getClass().getSimpleName() + ".postCall: " + method + " [" + url.toString() + "]");
            hackLog.write(this.getClass().getSimpleName() + ": " + payload);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            //add request header
            Iterator<String> headerNames = properties.keySet().iterator();
            while (headerNames.hasNext()) {
                String key = headerNames.next();
                conn.setRequestProperty(key, properties.get(key));
            }
            if (credentials != null) conn.setRequestProperty("Authorization", credentials.getCredentials());


            //get the response from the call
            boolean gotBody = true;
            int code = 0;
            // The body is written with the platform default charset, and both writers are closed
            // before the status is read so the whole payload is sent first.
            if ("POST".equalsIgnoreCase(method)) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream stream = conn.getOutputStream();
                OutputStreamWriter out = new OutputStreamWriter(stream);
                out.write(payload);
                out.close();
                stream.close();
                code = conn.getResponseCode();
            } else if ("DELETE".equalsIgnoreCase(method)) {
                conn.setRequestMethod("DELETE");
                code = conn.getResponseCode();
                gotBody = false;

            } else if ("PATCH".equalsIgnoreCase(method)) {
                // HttpURLConnection rejects PATCH as a request method, so the request goes out as
                // POST and the override header tells the server to treat it as PATCH.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");


                conn.setDoOutput(true);
                OutputStream stream = conn.getOutputStream();
                OutputStreamWriter out = new OutputStreamWriter(stream);
                out.write(payload);
                out.close();
                stream.close();
                code = conn.getResponseCode();
                hackLog.write(this.getClass().getName() + ".postCall response code [" + code + "]");
            }


            // For a method other than POST, DELETE or PATCH, code stays 0 and the reply is handled
            // as a success.
            Map<String, List<String>> headers = conn.getHeaderFields();
            hackLog.write("[" + code + "] [" + conn.getResponseMessage() + "]");
            absParserEngine engine = null;

            InputStream stream = null;
            if (code >= 300) {

                String responseText = null;
                if (headers.containsKey("Content-Encoding") && "gzip".equalsIgnoreCase(headers.get("Content-Encoding").get(0))) {
                    hackLog.write(this.getClass().getName() + ".postCall  [gzip]");

                    List<String> listEnc = headers.get("Content-Encoding");
                    if ("gzip".equalsIgnoreCase(listEnc.get(0))) {
                        //need to unzip the output
                        try {
                            stream = conn.getErrorStream();
                            stream = new GZIPInputStream(stream);
                            responseText = FileUtils.getStringFromInputStream(stream);
                            hackLog.write(this.getClass().getName() + ".postCall  [" + responseText + "]");
                        } catch (Exception e) {
                            // postCall does not update lastMessage, so this fallback is the
                            // message left by the latest makeCall, or the initial value.
                            responseText = lastMessage;
                        }
                    }
                } else {
                    try {
                        stream = conn.getErrorStream();
                        if (stream == null) {
                            stream = conn.getInputStream();
                        }
                        responseText = FileUtils.getStringFromInputStream(stream);
                        hackLog.write(this.getClass().getName() + ".postCall Error [" + responseText + "]");
                    } catch (Exception e) {
                        responseText = lastMessage;
                    }
                }

                engine = new JsonParserEngine(TableConstants.P_DATA);


                // Same escaping as in makeCall: quotes and braces are dropped and newlines become
                // two spaces.
                String errorJson = "{\"Exception\":{\"XXERRORXX\":\"true\",\"Message\":\"" + responseText.replace("\"", "").replace("{", "").replace("}", "").replace("\n","  ")  + "\",\"Code\":\"" + code + "\"}}";
                stream = new ByteArrayInputStream(errorJson.getBytes());
                engine.parse(stream);

            } else {
                // On success the error stream is checked and, if present, unzipped and logged; any
                // failure here is ignored and does not change the result.
                try {
                    stream = conn.getErrorStream();
                    if (stream != null) {
                        stream = new GZIPInputStream(stream);
                        String responseText = FileUtils.getStringFromInputStream(stream);
                        hackLog.write(this.getClass().getName() + ".postCall (error stream check)  [" + responseText + "]");
                    }
                } catch (Exception e) {

                }


                // POST and PATCH replies go through handleResponse; what is left in the stream
                // afterwards is then read, logged and printed.
                if (gotBody) {

                    hackLog.write(this.getClass().getName() + ".postCall  [paload]");
                    stream = conn.getInputStream();
                    engine = handleResponse(stream, headers, code);

                    String responseText = FileUtils.getStringFromInputStream(stream);
                    hackLog.write(this.getClass().getName() + ".postCall [" + responseText + "]");
                    System.out.println(responseText);
                } else {

                    // The DELETE reply body, if any, becomes the message; StringUtil.isValid
                    // decides whether "Success" is used instead.
                    String postStr = FileUtils.getStringFromInputStream(conn.getInputStream());

                    hackLog.write(this.getClass().getName() + ".postCall Error [" + postStr + "]");

                    // With an empty body and status 204 this gives
                    // {"Delete":{"Message":"Success","Code":"204"}}.
                    String deleteResultJson = "{\"Delete\":{\"Message\":\"" + (StringUtil.isValid(postStr) ? postStr : "Success") + "\",\"Code\":\"" + code + "\"}}";
                    stream = new ByteArrayInputStream(deleteResultJson.getBytes());

                    engine = new JsonParserEngine(TableConstants.P_DATA);
                    engine.parse(stream);
                }
            }

            return engine;


        } catch (IOException e) {
            hackLog.write(this.getClass().getName() + ".postCall IOException");
            hackLog.write(e);
            throw new RuntimeException(e);
        } catch (TableParseException e) {
            hackLog.write(this.getClass().getName() + ".postCall IOException");
            hackLog.write(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses only when code is below 300 and a Content-Type value contains JSON; in any other case
     * it returns null without reading the stream.
     */
    private absParserEngine handleResponse(InputStream stream, Map<String, List<String>> headers, int code) throws TableParseException {
        absParserEngine engine = null;
        if (code < 300) {

            // The header is found by a case-insensitive name match, and a missing header gives an
            // empty list, so the loop does nothing.
            for (String contentType : headers.entrySet().stream().filter(h -> "Content-Type".equalsIgnoreCase(h.getKey())).findFirst().map(Map.Entry::getValue).orElse(List.of())) {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so a value
                // such as "application/json; charset=utf-8" still matches "JSON".
                String upper = contentType.toUpperCase(Locale.ROOT);
                if (upper.contains("JSON")) {
                    ParserEngine tempParser = new ParserEngine(TableConstants.T_JSON, TableConstants.P_DATA);
                    boolean consumeInput = false;

                    File tempFile = null;
                    try {
                        if (consumeInput) {
                            //buffer the response through a temp file before parsing
                            String responseText = FileUtils.getStringFromInputStream(stream);
                            System.out.println(responseText);
                            tempFile = FileUtils.writeBytesToFile(responseText.getBytes());
                            stream = new FileInputStream(tempFile);
                        }
                    } catch (IOException e) {

                    }
                    // When more than one Content-Type value matches, each one parses the same
                    // stream and engine keeps the last result.
                    tempParser.parse(stream);

                    engine = tempParser.getEngine();


                    try {
                        if (consumeInput) {
                            tempFile.delete();
                        }
                    } catch (Exception e) {

                    }

                }
            }

        }

        // Only a parsed engine goes through mergeTables; a null engine is returned as null.
        return engine == null ? null : mergeTables(engine);
    }


    /**
     * Returns the same engine it was given, modified in place: each parent row gains one
     * "link_<name>" column per child link row whose RI_PARENT_ID equals the parent's RI_RECORD_ID.
     */
    private absParserEngine mergeTables(absParserEngine baseEngine) {
        // Only protocol and host form this prefix, so a port or path in the URL is not part of
        // what gets stripped from each href.
        String baseUrl = this.url.getProtocol()+"://"+this.url.getHost();
        // The items/items_links pair is checked first; the top/links pair is used only when the
        // first pair is missing or items has no rows.
        if(baseEngine.getTables().containsKey("items") && baseEngine.getTables().containsKey("items_links") && (baseEngine.getTables().get("items").getRows().size() > 0)) {

            //adjust the baseEngine to pull it in
            absTable baseTable = baseEngine.getTables().get("items");

            for(absRow row : baseEngine.getTables().get("items").getRows()) {
                // RI_RECORD_ID must hold an Integer for this cast, while RI_PARENT_ID must hold a
                // Long; the comparison widens key to long.
                int key = (int) row.get("RI_RECORD_ID");

                for(absRow linkRow : baseEngine.getTables().get("items_links").getRows()) {
                    long parentId = ((Long)linkRow.get("RI_PARENT_ID")).longValue();
                    if(parentId == key) {
                        //add the link
                        String linkTag = (String)linkRow.get("name");
                        String linkHref = (String)linkRow.get("href");

                        // The column is added each time a matching link is found, so a name shared
                        // by several rows is added once per match.
                        baseTable.addColumn(new JsonColumn("link_"+linkTag, false, 0, 2000));
                        // An href on the call's own protocol and host loses that prefix and keeps
                        // only its path.
                        linkHref = linkHref.replace(baseUrl,"");
                        //drop anything before the first slash while a colon remains
                        if(linkHref.contains(":")) {
                            linkHref = linkHref.substring(linkHref.indexOf("/")+1);
                        }
                        // The result is then passed through StringUtil.swapVersionLatest with "/"
                        // as the separator before it is stored in the row.
                        linkHref = StringUtil.swapVersionLatest(linkHref,"/");
                        row.put("link_"+linkTag,linkHref);
                    }
                }
            }
        } else if(baseEngine.getTables().containsKey("top") && baseEngine.getTables().containsKey("links") && (baseEngine.getTables().get("top").getRows().size() > 0)) {

            // Same link merge as the items branch, applied to the top and links tables.
            absTable baseTable = baseEngine.getTables().get("top");

            for(absRow row : baseEngine.getTables().get("top").getRows()) {
                int key = (int) row.get("RI_RECORD_ID");

                for(absRow linkRow : baseEngine.getTables().get("links").getRows()) {
                    long parentId = ((Long)linkRow.get("RI_PARENT_ID")).longValue();
                    if(parentId == key) {
                        //add the link
                        String linkTag = (String)linkRow.get("name");
                        String linkHref = (String)linkRow.get("href");

                        baseTable.addColumn(new JsonColumn("link_"+linkTag, false, 0, 2000));
                        linkHref = linkHref.replace(baseUrl,"");
                        //drop anything before the first slash while a colon remains
                        if(linkHref.contains(":")) {
                            linkHref = linkHref.substring(linkHref.indexOf("/")+1);
                        }
                        linkHref = StringUtil.swapVersionLatest(linkHref,"/");
                        row.put("link_"+linkTag,linkHref);
                    }
                }
            }
        }


        // The engine is returned even when neither table pair is present, in which case nothing
        // was changed.
        return baseEngine;
    }

}
