/*
 * Static string helpers for the driver: fixed-width padding and truncation, Base64 and gzip round
 * trips, line breaking, number parsing with defaults, and reversible token escaping for XML and
 * JSON text. rpad, lpad and cpad do the core work, and fixLength, the numeric overloads,
 * addCommentBreaks and printSQLResultSet all build on them. toSafeXML and fromSafeXML mirror each
 * other: each finds a region bounded by the two marker fields, copies it through untouched,
 * converts the text before it and recurses on the text after it. Apart from those two public
 * marker strings, no state is shared between calls.
 */
package com.lorrevex.cloudjdbc.coreutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtil {

  /**
   * Marker pair that bounds a region toSafeXML and fromSafeXML copy verbatim. The fields are
   * public and not final, so reassigning either changes how both methods split their input.
   */
  static public String SAFEAREA_START="^hydrastartsafe^";
  static public String SAFEAREA_END="^hydraendsafe^";

  /**
   * Pads with spaces or truncates so the result has exactly count characters, e.g.
   * fixLength("abc", 5) gives "abc  " and fixLength("abcdef", 4) gives "abcd".
   */
  static public String fixLength(String s, int count) { return rpad(s, count, " "); } 

  static public String toBase64(String str) { return Base64Util.encode64(str); }
  static public byte[] toBase64(byte[] s) { return Base64Util.encode64(s); }
  static public String fromBase64(String s) { return Base64Util.decode64(s); }
  static public byte[] fromBase64(byte[] s) { return Base64Util.decode64(s); }

  /**
   * Strips control characters and then the wider \p{C} "other" category before trimming; a null
   * input comes back as null.
   */
  static public String removeNonPrintables(String s) { 
     if (s!=null) {
       return s.replaceAll("[\\p{Cntrl}]", "").replaceAll("\\p{C}", "").trim();
     } else {
      return s;
     }
  } 

  /**
   * Percent-encodes only these six characters; everything else, including an existing '%', is left
   * as is, and a null uri throws NullPointerException.
   */
  static public String encodeURI(String uri) {
    String s = uri.replaceAll(" ","%20").replaceAll("!","%21").replaceAll("'","%27").replaceAll("[(]","%28").replaceAll("[)]","%29").replaceAll("~","%7E"); 
    return s;
  }

  /**
   * Gzips the bytes of the string in the platform default charset and returns the compressed bytes
   * as Base64 text. gzip.close() must run before out.toByteArray() so that the gzip trailer has
   * been written; if an IOException occurs, the input is returned unchanged.
   */
  static public String compressString(String value) {
     ByteArrayOutputStream out = new ByteArrayOutputStream();;
     GZIPOutputStream gzip = null;
     try { 
        gzip = new GZIPOutputStream(out);
        gzip.write(value.getBytes());
        gzip.close();
        byte[] b64Bytes = Base64Util.encode64(out.toByteArray());
        value = new String(b64Bytes);
     } catch (IOException e) { 
        //return unzipped value
     }
     return value;
  }

  /**
   * Undoes compressString: it Base64-decodes, gunzips and rebuilds the string with the default
   * charset. If the gzip stream raises an IOException, the original argument is returned as given.
   */
  static public String uncompressString(String value) { 
     byte[] b64bytes = Base64Util.decode64(value.getBytes());
     ByteArrayInputStream bis = new ByteArrayInputStream(b64bytes);
     GZIPInputStream gzip = null;
     try { 
        gzip = new GZIPInputStream(bis);
        byte[] bytes = FileUtil.getBytesFromInputStream(gzip);
        value = new String(bytes);
     } catch (IOException e) { 
        //return the input value unchanged
     }
     return value;
  }

  /**
   * Appends chr once for each missing character, or keeps only the first len characters when str
   * is longer; null counts as "". A multi-character chr is appended whole each time, so rpad("ab",
   * 4, "xy") yields "abxyxy" rather than 4 characters.
   */
  static public String rpad(String str, int len, String chr) {
    String ret = "";
    if (str == null) str = "";
    int pad_len = str.length();
    if (pad_len > len) {
      ret = str.substring(0, len);
    } else {
      ret = new String(str);
      for (int i = len - pad_len; i > 0; i--) {
        ret += chr;
      }
    }
    return ret;
  }

  /**
   * Same rule as rpad with the padding placed in front, e.g. lpad("7", 3, "0") gives "007"; an
   * over-long input still keeps its first len characters.
   */
  static public String lpad(String str, int len, String chr) {
    String ret = "";
    if (str == null) str = "";
    int pad_len = str.length();
    if (pad_len > len) {
      ret = str.substring(0, len);
    } else {
      for (int i = len - pad_len; i > 0; i--) {
        ret += chr;
      }
      ret += str;
    }
    return ret;
  }
    
  /**
   * Centres str, and when the padding count is odd the extra pad goes on the right: cpad("ab", 5,
   * "*") has padCount 3, left 1 and right 2, giving "*ab**".
   */
  static public String cpad(String str, int len, String chr) {
    String ret = "";
    if (str == null) str = "";
    int pad_len = str.length();
    if (pad_len > len) {
      ret = str.substring(0, len);
    } else {
      int padCount = len-pad_len;
      int left = padCount/2;
      int right = padCount-left;
      for (int i = left; i > 0; i--) {
        ret += chr;
      }
      ret += str;
      for (int i = right; i > 0; i--) {
        ret += chr;
      }
    }
    return ret;
  }

   
  /**
   * Numeric overloads turn the number into text and delegate; for the Long versions, a null
   * argument throws NullPointerException when it is unboxed.
   */
  static public String rpad(Long x, int len, String chr) { return rpad(Long.toString(x), len, chr); }
  static public String lpad(Long x, int len, String chr) { return lpad(Long.toString(x), len, chr); }
  static public String cpad(Long x, int len, String chr) { return cpad(Long.toString(x), len, chr); }
  static public String rpad(int x, int len, String chr)  { return rpad(Integer.toString(x), len, chr); }
  static public String lpad(int x, int len, String chr)  { return lpad(Integer.toString(x), len, chr); }
  static public String cpad(int x, int len, String chr)  { return cpad(Integer.toString(x), len, chr); }

  /**
   * Removes LF and CRLF line endings; a lone CR is kept.
   */
  static public String removeBreaks(String inputStr) {
     return inputStr.replaceAll("\\r?\\n", "");
  }

  /**
   * Cuts the input into size-long chunks and puts "\n" before each one, so the result always
   * starts with a newline. The loop runs limit+1 times, so an exact multiple of size yields a
   * trailing empty chunk: "abcdef" with size 3 gives "\nabc\ndef\n". A size of zero throws
   * ArithmeticException.
   */
  static public String addBreaks(String inputStr, int size) {
    int length = inputStr.length();
    String ret = "";
    int limit = length / size;
    for (int i=0; i<=limit; i++) {
        int start = (i*size);
        int end = ((i*size)+size);
        String substr = "";
        if (end > inputStr.length()) {
           substr = inputStr.substring(i*size);
        } else {
           substr = inputStr.substring(i*size, ((i*size)+size));
        }
        ret += "\n" + substr;
    }
    return ret;
  }

  /**
   * Same as the three-argument form with no indent.
   */
  static public String addCommentBreaks(String inputStr, int size) {
    return addCommentBreaks(inputStr,size,0);
  }

  /**
   * Like addBreaks, but each chunk is prefixed by indent spaces and " * " to form block-comment
   * body lines. With indent 0, rpad truncates " " to "", so lines start with " * ".
   */
  static public String addCommentBreaks(String inputStr, int size, int indent) {
    int length = inputStr.length();
    String ret = "";
    int limit = length / size;
    for (int i=0; i<=limit; i++) {
        int start = (i*size);
        int end = ((i*size)+size);
        String substr = "";
        if (end > inputStr.length()) {
           substr = inputStr.substring(i*size);
        } else {
           substr = inputStr.substring(i*size, ((i*size)+size));
        }
        ret += "\n" + rpad(" ",indent," ") + " * " + substr;
    }
    return ret;
  }

  /**
   * False for null, for "" and for the text "null" in any case; whitespace-only strings count as
   * valid.
   */
  static public boolean isValid(String str) { 
    boolean valid = true;
    if (str==null) valid = false;
    if (str!=null && str.equalsIgnoreCase("")) valid = false;
    if (str!=null && str.equalsIgnoreCase("null")) valid = false;
    if (str!=null && str.length()<=0) valid = false;
    return valid;
  }

  /**
   * Unparseable or null input yields -1, which cannot be told apart from a parsed "-1".
   */
  static public int toInteger(String x) { return toInteger(x, -1); }

  /**
   * parseInt rejects null, blank, space-padded and out-of-range text; in every such case
   * defaultValue is returned.
   */
  static public int toInteger(String x, int defaultValue) { 
    try {
      return Integer.parseInt(x);    
    } catch (Exception e) {
      return defaultValue;
    }
  }

  static public long toLong(String x) { return toLong(x, -1); }

  /**
   * Same contract as toInteger, for the long range.
   */
  static public long toLong(String x, long defaultValue) { 
    try {
      return Long.parseLong(x);    
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * '&' is replaced first so that the entities added by the later replacements are not escaped
   * again; a null value becomes the text "null".
   */
  static public String xmlEscape(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Converts the text before the first start marker with tsxml, copies the region with its markers
   * verbatim, and recurses on the remainder so that each later region is preserved too. If there
   * is no end marker, everything from the start marker onward is copied verbatim. A null input
   * returns "".
   */
  static public String toSafeXML(String str) {
    String ret = "";
    if (str!=null) {
      int start = str.indexOf(SAFEAREA_START);
      int end = str.indexOf(SAFEAREA_END);
      int effectiveEnd = -1;
  
      if (start>=0) { //zero means we can at least parse the prefix.
        if (end>=0) {
          effectiveEnd = end+SAFEAREA_END.length();
        } else {
          effectiveEnd = str.length();
        }
        String prefix = str.substring(0, start);
        String safe = str.substring(start, effectiveEnd);
        String suffix = str.substring(effectiveEnd);
        // Recursion stops once a suffix has no start marker; an empty suffix converts to "".
        ret = tsxml(prefix) + safe + toSafeXML(suffix);
      } else {
        ret = tsxml(str);
      }
    }
    return ret;
  }

  /**
   * Replaces markup-sensitive characters with double-underscore word tokens; fsxml maps these
   * tokens back.
   */
  private static String tsxml(String str) {
      String ret = str.replaceAll("&", "__amp__").replaceAll(">", "__gt__").replaceAll("<", "__lt__");
      ret = ret.replaceAll("%", "__perc__").replaceAll("\n", "__newline__").replaceAll("124", "__pipe__");
      ret = ret.replaceAll("\"", "__quot__").replaceAll("'", "__apos__");
      return ret;
  }

  /**
   * Inverse of tsxml, which also accepts __qt__ and __sq__ as alternative quote tokens.
   */
  private static String fsxml(String str) {
      String ret = str.replaceAll("__quot__", "\"").replaceAll("__apos__", "'").replaceAll("__qt__", "\"").replaceAll("__sq__", "'").replaceAll("__gt__", ">").replaceAll("__lt__", "<").replaceAll("__perc__", "%");
      ret = ret.replaceAll("__newline__", "\n").replaceAll("__pipe__","124").replaceAll("__amp__", "&");
      return ret;
  }

  /**
   * Mirror of toSafeXML: only text outside the marker regions is passed through fsxml, and a null
   * input returns "".
   */
  static public String fromSafeXML(String str) {
    String ret = "";
    if (str!=null) {
      int start = str.indexOf(SAFEAREA_START);
      int end = str.indexOf(SAFEAREA_END);
      int effectiveEnd = -1;
  
      if (start>=0) { //zero means we can at least parse the prefix.
        if (end>=0) {
          effectiveEnd = end+SAFEAREA_END.length();
        } else {
          effectiveEnd = str.length();
        }
        String prefix = str.substring(0, start);
        String safe = str.substring(start, effectiveEnd);
        String suffix = str.substring(effectiveEnd);
        ret = fsxml(prefix) + safe + fromSafeXML(suffix);
      } else {
        ret = fsxml(str);
      }
    }
    return ret;
  }

  /**
   * Null, empty and "null" inputs are returned unchanged; otherwise only &, <, >, " and ' become
   * tokens, so unlike tsxml it keeps % and newlines.
   */
  static public String toSafeJson(String str) { 
     if (!isValid(str)) return str;
     String ret = str.replaceAll("&", "__amp__").replaceAll(">", "__gt__").replaceAll("<", "__lt__");
     ret = ret.replaceAll("\"", "__quot__").replaceAll("'", "__apos__");
     return ret;
  }

  /**
   * Inverse of toSafeJson, with the same pass-through for inputs that fail isValid.
   */
  static public String fromSafeJson(String str) { 
     if (!isValid(str)) return str;
     String ret = str.replaceAll("__amp__", "&").replaceAll("__gt__", ">").replaceAll("__lt__", "<");
     ret = ret.replaceAll("__quot__", "\"").replaceAll("__apos__", "'");
     return ret;
  }

  /**
   * Collects parameter names marked by c from the pieces StringSplitter returns. A piece starting
   * with c only has every c removed, so ":id," becomes "id,". A piece with c elsewhere first loses
   * its parentheses and single quotes, which are regex patterns for replaceAll, so "(:id)" becomes
   * "id".
   */
  static public ArrayList<String> getParams(String sql, char c) {
    String[] replace = new String[] { "\\)","\\(","'" };
    ArrayList<String> ret = new ArrayList<String>();
    for (String str : StringSplitter.split(sql,' ')) {
       if (str.startsWith(Character.toString(c))) { 
          str = str.replace(Character.toString(c), "");
          ret.add(str);
       } else if (str.indexOf(c)>=0) { 
          for (String r : replace) { 
              str = str.replaceAll(r,"");
          }
          str = str.replace(Character.toString(c),"");
          ret.add(str);
       }      
    } 
    return ret;
  }

  /**
   * Prints a text table: each column is twice as wide as its name, header names sit over dashes,
   * and values are cut to that width. Strings and Integers print their value, Calendars their
   * toString, and other non-null objects only their class simple name; null prints as "<null>". An
   * SQLException stops the output silently.
   */
  static public void printSQLResultSet(ResultSet rs) { 
      try { 
         ResultSetMetaData md = rs.getMetaData();
         int colCt = md.getColumnCount();
         String header = "";
         String column = "";
         for (int i=1; i<=colCt; i++) {
              String name = md.getColumnName(i);
              int width = name.length()*2;
              header += rpad(name,width," ") + " ";
              column += rpad("-",width,"-") + " ";
         }
         System.out.println(header);
         System.out.println(column);
         while (rs.next()) { 
            for (int i=1; i<=colCt; i++) {
               String name = md.getColumnName(i);
               int width = name.length()*2;
               Object o = rs.getObject(i);
               String str = "";
               if (o instanceof String) { 
                  str = (String)o;
               } else if (o instanceof Integer) {
                  str = ((Integer)o).toString();
               } else if (o instanceof Calendar) {
                  str = ((Calendar)o).toString();
               } else { 
                  str = (o == null) ? null : o.getClass().getSimpleName();
               }
               if (str==null || str=="") { 
                   str = "<null>";
               } else {
                   if (str.length()>width) { 
                       str = str.substring(0,width);
                   }
               }                    
               System.out.print(rpad(str,width," ") + " ");
            }
            System.out.println();
         }
      } catch (SQLException e) { 
      }
  }

  /**
   * Round-trip demo that prints the Base64 gzip text and then the restored string.
   */
  static public void main(String[] args) { 
     String s = compressString("The quick brown      fox went over\nthe hill");
     System.out.println(s);
     s = uncompressString(s);
     System.out.println(s);
  }

}
