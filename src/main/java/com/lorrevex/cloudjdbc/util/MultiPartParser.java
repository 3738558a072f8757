/*
 * Splits a response body into either an XML configuration or a list of MIME-style parts.
 * parse(byte[]) chooses by text prefix: a body starting with <env:Envelope or an XML declaration
 * becomes m_responseConf, and an empty body or one starting with "Error:" becomes a single part
 * with id "error". Any other body is scanned line by line for boundary, header and content lines.
 * Line scanning shares the cursor m_lastPos with getLineFromBuffer, which advances it and sets it
 * to -1 at the end of the buffer. getPart and getParts read the list afterwards.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.util.ArrayList;

public class MultiPartParser {
    private ArrayList<MultiPart> m_parts;
    private int m_lastPos = 0;
    private Configuration m_responseConf = null;

    /**
     * Returns the bytes from pos through the first CR and one following LF, and stores the index
     * after them in m_lastPos. Example: "ab\r\ncd" from 0 returns "ab\r\n" and sets m_lastPos to
     * 4; the next call returns "cd", since a last line without CR runs to the end. The call after
     * that, at pos 6, returns a single zero byte and sets m_lastPos to -1.
     */
    private byte[] getLineFromBuffer(byte[] buff, int pos) throws Exception {
        if (pos >= buff.length) {
            m_lastPos = -1;
            byte[] ret = new byte[1];
            ret[0] = 0;
            return ret;
        }
        // Walk up to the end of a line ////////////////////////////////////////
        int tPos = pos;
        while (buff[tPos++] != '\r') {
            if (tPos>=buff.length) {
                break;
            }
        }
        if (tPos < buff.length && buff[tPos] == '\n')
            tPos++;

        byte[] ret = new byte[tPos - pos];
        for (int i = pos; i < tPos; i++) {
            ret[i-pos] = buff[i];
        }
        // m_lastPos receives tPos before the increment, so the increment has no effect on it.
        m_lastPos = tPos++;
        return ret;
    }

    @Override
    public String toString(){
        String ret;
        if (m_parts==null&&m_responseConf!=null){
            ret = "XML Report\n";
            ret = m_responseConf.getXML().getFormattedString(4);
        }
        else {
            ret = "MultiPart Report\n";
            for (MultiPart p : m_parts) {
                ret += p.getContentId() + " | " + p.getContentType() + " | " + p.getEncoding() + " | " + p.getDataType() + "\n";
            }
        }
        return ret;
    }

    public Configuration getResponseConfig(){
        return this.m_responseConf;
    }

    /**
     * Matches the content id ignoring case, takes the first match and returns null if none
     * matches. parse must have built the part list first.
     */
    public MultiPart getPart(String id) {
        MultiPart ret = null;
        for (MultiPart p : m_parts) {
            if (p.getContentId().equalsIgnoreCase(id)) {
                ret = p;
                break;
            }
        }
        return ret;
    }

    public ArrayList<MultiPart> getParts() {
        return m_parts;
    }

    /**
     * Reads the whole file into memory and parses it. Read or parse errors are only printed,
     * leaving whatever state was set before the failure.
     */
    public void parse(String inFile) {
        m_parts = new ArrayList<MultiPart>();
        try {
            byte[] buff = FileUtil.fileToBytes(inFile);
            parse(buff);

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }

    }
    public void parse(byte[] buff) {
        System.out.println("Parsing array of [" + buff.length + "] bytes");
        if (new String(buff).startsWith("<env:Envelope")){
            m_responseConf = XMLBuilderUtil.convertToConfig(new String(buff));
        }
        else if (new String(buff).startsWith("<?xml")){
            String textBuff = new String(buff);
            // drop the XML declaration
            textBuff = textBuff.substring(textBuff.indexOf('>')+1);
            // Drops everything through the first '>' and rewrites every return tag pair to value
            // before conversion.
            textBuff = textBuff.replaceAll("<return>","<value>").replaceAll("</return>","</value>");
            m_responseConf = XMLBuilderUtil.convertToConfig(textBuff);
        }
        else {
            m_parts = new ArrayList<MultiPart>();
            if (buff.length==0||new String(buff).startsWith("Error:")){
                MultiPart mp = new MultiPart();
                mp.setContentId("error");
                mp.setContentType("error");
                mp.setEncoding("text");
                mp.setContents(buff);
                m_parts.add(mp);
            }
            else {
                try {
                    byte[] ba = getLineFromBuffer(buff, m_lastPos);
                    String boundary = new String(ba).replace("\n", "").replace("\r", "");
                    // Skips preamble lines until one starts with "------=_Part_". That whole line,
                    // with CR and LF removed, is then the boundary that splits parts.
                    while (!boundary.startsWith("------=_Part_")) {
                        ba = getLineFromBuffer(buff, m_lastPos);
                        boundary = new String(ba).replace("\n", "").replace("\r", "");
                    }
                    MultiPart mp = new MultiPart();
                    boolean contentFound = false;
                    // Each line that starts with the boundary stores the part built so far and
                    // starts a new one. The closing boundary also starts with it, so it stores the
                    // last part, and lines after the final boundary are never stored.
                    while (m_lastPos != -1) {
                        ba = getLineFromBuffer(buff, m_lastPos);
                        // When the last read hit the end, m_lastPos is -1 and the zero-byte
                        // placeholder is skipped, so the loop condition ends the scan.
                        if (m_lastPos < 0) {
                            continue;
                        }
                        String temp = new String(ba);
                        temp = temp.trim();
                        if (temp.startsWith(boundary)) {
                            // setup for next part
                            m_parts.add(mp);
                            mp = new MultiPart();
                            contentFound = false;
                            continue;
                        }

                        // Content lines are kept raw, with their line endings. The first line that
                        // is not a known header, normally the blank separator, switches the part
                        // to content and is itself dropped.
                        if (contentFound)
                            mp.addContent(ba);
                        else {
                            if (temp.startsWith("Content-Type: ")) {
                                mp.setContentType(temp.substring("Content-Type: ".length()));
                            } else if (temp.startsWith("Content-Transfer-Encoding: ")) {
                                mp.setEncoding(temp.substring("Content-Transfer-Encoding: ".length()));
                            } else if (temp.startsWith("Content-ID: ")) {
                                mp.setContentId(temp.substring("Content-ID: ".length()));
                            } else {
                                // end of the part headers, content follows
                                contentFound = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses a sample file from a fixed local path, prints the report and one part's text, and
     * writes another part's bytes to two output files.
     */
    public static void main(String[] args) {
        MultiPartParser mp = new MultiPartParser();
        mp.parse("/Users/user/Downloads/rrr/samplepart");

        System.out.println(mp);
        MultiPart text = mp.getPart("<a5714487-56a8-4eb6-8a6b-650542e8fab9>");
        System.out.println(new String(text.getContents()));

        MultiPart docPart = mp.getPart("<0cb84c89-e50e-4e6f-aeaf-8446e38a06f1>");
        try {
            FileUtil.writeBytesToFile("/Users/user/Downloads/rrr/one.pdf",docPart.getContents());
            FileUtil.writeBytesToFile("/Users/user/Downloads/rrr/one.docx",docPart.getContents());
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

}
