/*
 * Thin wrappers over the JDK basic Base64 encoder and decoder; the String overloads convert with
 * the platform default charset in both directions.
 */
package com.lorrevex.cloudjdbc.coreutil;

import java.util.Base64;

public class Base64Util
{
  public static String encode64(String plainValue)
  {
    return Base64.getEncoder().encodeToString(plainValue.getBytes());
  }
  
  public static byte[] encode64(byte[] plainValue)
  {
    return Base64.getEncoder().encode(plainValue);
  }
  
  public static String decode64(String base64)
  {
    return new String(Base64.getDecoder().decode(base64.getBytes()));
  }

  public static byte[] decode64(byte[] base64)
  {
    return Base64.getDecoder().decode(base64);
  }  
  
  /**
   * 
   * Returns "true" if the String is in BASE64 format
   * 
   * @param base64
   * @return
   */
  public static boolean isBase64(String base64)
  {
    // Validity is tested by decoding and discarding the result: the decoder's
    // IllegalArgumentException yields false, while a null argument throws NullPointerException
    // instead.
    boolean rValue = false;
    try
    {
      decode64(base64);
      rValue = true;
    }
    catch(IllegalArgumentException e)
    {
    }
    return rValue;
  }  
}
