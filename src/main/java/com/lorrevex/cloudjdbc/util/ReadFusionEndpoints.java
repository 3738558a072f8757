/*
 * Downloads an HTML page listing REST endpoints for one application area and reads it line by line
 * into an ordered map of tasks. Each task holds its endpoints both by name and in page order. go
 * picks the page path from appType and takes the host from system property fdbc.docs.url, falling
 * back to a built-in default. It then runs a small line-based state machine: nothing is recorded
 * before a line starting with <section>, and reading stops at </section>. Inside the section,
 * panel headings give task names, the line after a panel-body line gives the description, and each
 * <dt> line gives one endpoint.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class ReadFusionEndpoints {

    /**
     * Endpoints are stored twice: keyed by name for lookup and in a list for page order. A
     * repeated name replaces the map entry, but both copies stay in the list.
     */
    public class RestTask {
        public String name;
        public String description;
        public LinkedHashMap<String, RestEndpoint> endpoints = new LinkedHashMap<String, RestEndpoint>();
        public ArrayList<RestEndpoint> endpointList = new ArrayList<RestEndpoint>();

        public RestTask(String n, String d){
            this.name = n;
            this.description = d;
        }
        /**
         * Spaces become underscores and a # is appended; for example, task "Invoice Lines" gives
         * "Invoice_Lines#".
         */
        public String getTableName(){
            return this.name.replace(" ","_") + "#";
        }
    }

    public class RestEndpoint {
        public String name;
        public String method;
        public String path;
        public RestEndpoint(String name, String method, String path){
            this.name=name;
            this.method=method;
            this.path=path;
        }
    }

    public LinkedHashMap<String, RestTask> go(String appType) {
        LinkedHashMap<String, RestTask> ret = new LinkedHashMap<String, RestTask>();

        URL restEndpoints=null;
        String docs = System.getProperty("fdbc.docs.url", "https://docs.oracle.com");
        // Matching ignores case, and any other or null appType falls to the final branch, which
        // uses the same page as SERVICES_FSCM.
        if ("SERVICES_FSCM".equalsIgnoreCase(appType)){
            restEndpoints = null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/financials/24a/farfa/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        else if ("SERVICES_HCM".equalsIgnoreCase(appType)){
            restEndpoints=null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/human-resources/24a/farws/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        else if ("SERVICES_SCM".equalsIgnoreCase(appType)){
            restEndpoints=null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/supply-chain-and-manufacturing/24a/fasrp/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        else if ("SERVICES_CRM".equalsIgnoreCase(appType)){
            restEndpoints=null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/sales/faaps/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        else if ("SERVICES_P2P".equalsIgnoreCase(appType)){
            restEndpoints=null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/procurement/24a/fapra/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        else if ("SERVICES_PPM".equalsIgnoreCase(appType)){
            restEndpoints=null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/project-management/24a/fapap/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            restEndpoints = null;
            try {
                restEndpoints = new URL(docs + "/en/cloud/saas/financials/24a/farfa/rest-endpoints.html");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // The connection is cast to HttpsURLConnection, so the configured host must use https,
            // or a ClassCastException escapes.
            HttpsURLConnection con = (HttpsURLConnection) restEndpoints.openConnection();
            int responseCode = con.getResponseCode();
            Map<String,List<String>> headers =con.getHeaderFields();
            // Any response code below 300 counts as success and is read as the page.
            if (responseCode<300){
                InputStream html = con.getInputStream();

                String line = readline(html);
                String activeTask="";
                String activeDescription="";
                RestTask currentTask= null;
                // searchForEndpoint turns on at <section> and never turns off. searchForTaskName,
                // set by a panel-body line, makes the very next line count as the description.
                boolean searchForEndpoint=false;
                boolean searchForTaskName=false;
                while (line!=null) {
                    if (searchForEndpoint){
                        if (line.startsWith("<div class=\"panel-heading\">")){
                            // The heading tag and its closing </div> must both be on this line, or
                            // substring throws.
                            activeTask=line.substring(line.indexOf("div class=\"panel-heading\">")+"div class=\"panel-heading\">".length(),line.indexOf("</div>"));
                        }
                        else if (searchForTaskName){
                            searchForTaskName=false;
                            String temp = line.replace("<div>","");
                            temp=temp.replace("</div>","");
                            activeDescription=temp;
                            // A new description line closes the previous task, which is stored
                            // only at this point or after the loop. Tasks are keyed by name, so a
                            // repeated task name replaces the earlier entry.
                            if (currentTask!=null){
                                ret.put(currentTask.name, currentTask);
                            }
                            RestTask ww = new RestTask(activeTask, activeDescription);
                            currentTask=ww;
                        }
                        else if (line.startsWith("<div class=\"panel-body\">")){
                            searchForTaskName=true;
                        }
                        else if (line.startsWith("<dt>")){
                            searchForTaskName=false;
                            // This is a RestEndpoint
                            String oneLine = line.substring(line.indexOf("html\">")+6);
                            /*
                            <a href="#InvoicesRESTService-getInvoice">getInvoice</a></code>
                                <dt class="endpointMethod">Method: <code>GET</code>
                                <dt class="endpointPath">Path: <code>/fscmRestApi/resources/version/invoices/invoice</code>

                             */
                            String fullTaskName = oneLine.substring(0, oneLine.indexOf("</a>"));
                            int startMethod = oneLine.indexOf("Method:");
                            int startPath = oneLine.indexOf("Path:");
                            String temp = oneLine.substring(startMethod, startPath);
                            temp = temp.substring(temp.indexOf(">")+1);
                            String method = temp.substring(0, temp.indexOf("<")).toUpperCase();
                            temp = oneLine.substring(startPath);
                            temp = temp.substring(temp.indexOf("/")+1);
                            temp = temp.substring(0, temp.indexOf("</code>"));
                            String path = temp;
                            RestEndpoint e = new RestEndpoint(fullTaskName.trim(),method.trim(),path.trim());
                            currentTask.endpointList.add(e);
                            currentTask.endpoints.put(e.name,e);
                        }
                        else if (line.startsWith("</dl>")){
                            activeTask="";
                            activeDescription="";
                            searchForTaskName=false;
                        }
                    }
                    else if (line.trim().startsWith("<section>")){
                        searchForEndpoint=true;
                    }
                    else if (line.trim().startsWith("</section>")){
                        break;
                    }
                    line = readline(html);
                }
                // Stores the last task, which no later description line closed.
                if (currentTask!=null){
                    ret.put(currentTask.name, currentTask);
                }
                html.close();
            }
            else {
                // Only the first Content-Encoding value is checked. A gzip error body is unzipped
                // and printed whole, a body with any other encoding prints nothing, and one with
                // no such header prints at most its first 20000 characters. In each of these cases
                // the result map stays empty.
                if (headers.containsKey("Content-Encoding")){
                    List<String> res = headers.get("Content-Encoding");
                    if ("gzip".equalsIgnoreCase(res.get(0))){
                        InputStream in2 = con.getErrorStream();
                        GZIPInputStream gzInput = new GZIPInputStream(in2);
                        String html2 = IOUtils.getStringFromInputStream(gzInput);
                        System.out.println(html2);
                    }
                }
                else {
                    InputStream in2 = con.getErrorStream();
                    String html2 = IOUtils.getStringFromInputStream(in2);
                    System.out.println(html2.substring(0,Math.min(20000, html2.length())));
                }
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return ret;
    }

    /**
     * Reads one byte at a time up to, but not including, LF (10), and returns null only when the
     * stream is already at its end. Form feed (12) bytes are skipped and CR is kept. Each byte is
     * decoded as US-ASCII, so bytes above 127 become replacement characters.
     */
    private String readline(InputStream in) throws IOException {
        int oneInt = in.read();
        if (oneInt<0){
            return null;
        }
        String ret = "";
        while (true){
            if (oneInt<0){
                break;
            }
            if (oneInt==10){
                break;
            }
            if (oneInt==12){
                oneInt = in.read();
                continue;
            }
            byte[] b = new byte[1];
            b[0] = (byte) oneInt;
            ret += new String(b, StandardCharsets.US_ASCII);
            oneInt = in.read();
        }
        return ret;
    }

    /**
     * Fetches the SERVICES_FSCM page and prints each task with its endpoints indented below it.
     */
    public static void main(String[] args){
        ReadFusionEndpoints rfe = new ReadFusionEndpoints();
        String appType="SERVICES_FSCM";
        LinkedHashMap<String, RestTask> temp = rfe.go(appType);
        Set<String> keys = temp.keySet();
        for (String k: keys){
            RestTask temp2 = temp.get(k);
            System.out.println(temp2.name + "  " + temp2.description);
            for (RestEndpoint r: temp2.endpointList){
                System.out.println("      " + r.name + "  " + r.method + "  " + r.path);
            }
        }
    }
}
