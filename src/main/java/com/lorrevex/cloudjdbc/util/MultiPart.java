/*
 * Represents one part of a multipart message. Contents build up through addContent, and the
 * content type and encoding classify the part. XML parts can be parsed into a Configuration and
 * searched for a SOAP fault, whose code, message and severity are left in the public e_fault
 * fields.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

public class MultiPart {
    /**
     * Stored as "xml" for any value containing text/xml, otherwise as given.
     */
    private String contentType;

    public String getContentType() {
        // A null type with BINARY encoding reports "bin"; every other case returns the stored
        // type, which may be null. Encoding must be set before a call with a null type, since it
        // is then compared.
        if (contentType == null && encoding.equalsIgnoreCase("BINARY")) {
            return "bin";
        } else {
            return contentType;
        }
    }

    public void setContentType(String contentType) {
        if (contentType != null && contentType.contains("text/xml")) {
            this.contentType = "xml";
        } else {
            this.contentType = contentType;
        }
    }
    public String getDataType() {
        // BINARY gives "binary". 8bit gives "configuration" when the stored type contains xml,
        // such as the normalised "xml", and "string" otherwise. Any other encoding gives "string".
        // The 8bit path needs a non-null content type.
        if (encoding.equalsIgnoreCase("BINARY")) {
            return "binary";
        } else if (encoding.equalsIgnoreCase("8bit")) {
            if (contentType.contains("xml")) {
                return "configuration";
            } else {
                return "string";
            }
        } else {
            return "string";
        }
    }
    private String encoding;
    private byte[] contents;
    private String contentId;

    public String e_faultCode, e_faultMessage, e_faultSeverity;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public byte[] getContents() {
        return contents;
    }

    public void setContents(byte[] multipartContents) {
        this.contents = multipartContents;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Appends to what is already held, so contents {1,2} plus {3} become {1,2,3}.
     */
    public void addContent(byte[] combineContents) {
        contents = combineByteArray(contents, combineContents);
    }

    public Configuration getConfigContent() {
        // Only a type equal to "xml" ignoring case is parsed, which setContentType produces from
        // text/xml; others return null.
        if (contentType.equalsIgnoreCase("xml")) {
            String cont = new String(contents);
            if (cont.startsWith("<?xml")) {
                // Drops everything up to the first "?>" so the XML declaration is not passed to
                // the converter. The bytes are decoded with the platform default charset.
                cont = cont.substring(cont.indexOf("?>") + 2);
            }
            return XMLBuilderUtil.convertToConfig(cont);
        } else {
            return null;
        }
    }

    private byte[] combineByteArray(byte[] combineTo, byte[] combineFrom) {
        byte[] combineContents = null;
        // With nothing held yet, the incoming array itself is kept rather than a copy, so later
        // changes the caller makes to it show through.
        if (combineTo == null) {
            combineContents = combineFrom;
        } else {
            // Combine them together
            combineContents = new byte[combineTo.length + combineFrom.length];
            System.arraycopy(combineTo, 0, combineContents, 0, combineTo.length);
            System.arraycopy(combineFrom, 0, combineContents, combineTo.length, combineFrom.length);
        }

        return combineContents;
    }

    public boolean checkFault() {
        // Looks for a SOAP fault: body/fault/detail/ServiceErrorMessage with code, message and severity;
        // the message holds an escaped <MESSAGE><text>...</text></MESSAGE> document
        boolean retVal = false;

        try {
            // For a non-XML part getConfigContent returns null and the next line throws
            // NullPointerException, which the catch turns into false.
            Configuration cc = getConfigContent();
            Configuration f = cc.getChild("body").getChild("fault");
            if (f.getName().equalsIgnoreCase("Fault")) {
                retVal = true;
                e_faultCode = f.getChild("detail").getChild("ServiceErrorMessage").getChild("code").getValue();

                String emsg = f.getChild("detail").getChild("ServiceErrorMessage").getChild("message").getValue();
                // Cuts the escaped text at the first <MESSAGE>, so any text before that document
                // is dropped before parsing.
                emsg = emsg.substring(emsg.indexOf("<MESSAGE>"));
                Configuration msg = XMLBuilderUtil.convertToConfig(emsg);
                e_faultMessage = msg.getChild("text").getValue();

                e_faultSeverity = f.getChild("detail").getChild("ServiceErrorMessage").getChild("severity").getValue();

            } else {
                retVal = false;
                e_faultCode = null;
                e_faultMessage = null;
                e_faultSeverity = null;
            }
        } catch (NullPointerException ne) {
            retVal = false;         // no fault
        }

        return retVal;
    }

}
