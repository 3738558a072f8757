package com.lorrevex.cloudjdbc.coreutil;

import java.util.ArrayList;

/**
 * Utilities to convert common String and numeric types to booleans
 */
public class BoolUtil
{
  /**
   * Interpret a String that contains common boolean types (e.g. ON, OFF)
   * 
   * @param bool The value to interpret
   * @param defaultValue If the submitted value cannot be interpreted
   */
  public static boolean interpretBoolean(String bool, boolean defaultValue)
  {
    // Word matches come first and ignore case. Anything else falls back to numericBool, so "2" or
    // "-5" give true, while unknown text or padded values like " yes" give defaultValue.
    if(bool == null)
    {
      return defaultValue;
    }
    if(bool.equalsIgnoreCase("true"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("on"))
    {
      return true;
    }    
    if(bool.equalsIgnoreCase("yes"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("1"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("y"))
    {
      return true;
    }    
    if(bool.equalsIgnoreCase("false"))
    {
      return false;
    }
    if(bool.equalsIgnoreCase("off"))
    {
      return false;
    }    
    if(bool.equalsIgnoreCase("no"))
    {
      return false;
    }
    if(bool.equalsIgnoreCase("0"))
    {
      return false;
    }
    if(bool.equalsIgnoreCase("n"))
    {
      return false;
    }    
    return numericBool(bool, defaultValue);
  }
  
  /**
   * Determines if a string is a valid boolean
   * 
   * @param bool
   * @return
   */
  public static boolean isValid(String bool)
  {
    // Accepts exactly the ten words interpretBoolean recognizes. Other numbers such as "2" return
    // false here, even though interpretBoolean maps them to true.
    if(bool == null)
    {
      return false;
    }
    if(bool.equalsIgnoreCase("true"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("on"))
    {
      return true;
    }    
    if(bool.equalsIgnoreCase("yes"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("1"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("y"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("false"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("off"))
    {
      return true;
    }    
    if(bool.equalsIgnoreCase("no"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("0"))
    {
      return true;
    }
    if(bool.equalsIgnoreCase("n"))
    {
      return true;
    }
    return false; 
  }
  
  /**
   * 
   * Returns a list of valid booleans
   * 
   * @return
   */
  public static ArrayList<String> validValueList()
  {
    ArrayList<String> validValues = new ArrayList<String>();
    validValues.add("true");
    validValues.add("false");
    validValues.add("on");
    validValues.add("off");    
    validValues.add("1");
    validValues.add("0");
    validValues.add("y");
    validValues.add("n");
    return validValues;
  }

  /**
   * Converts a boolean to an integer
   * 
   * @param bool The boolean condition to convert
   */
  public static int toInt(boolean bool)
  {
    if (bool)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }
  
  /**
   * Converts a boolean to a string
   * 
   * @param bool The boolean condition to convert
   */
  public static String toString(boolean bool)
  {
    if (bool)
    {
      return "1";
    }
    else
    {
      return "0";
    }
  } 

  /**
   * Converts a number to a boolean (0 = false, anything else = true)
   * 
   * @param num The numeric representation to convert
   * 
   */
  private static boolean numericBool(int num)
  {
    if (num == 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Converts a number to a boolean (0 = false, anything else = true)
   * 
   * @param num The numeric representation (if not numeric, will return false)
   * 
   */  
  public static boolean numericBool(String num)
  {
    // Non-numeric, null or out-of-int-range input yields false.
    return numericBool(num, false);
  }
  
  /**
   * Converts a number to a boolean (0 = false, anything else = true)
   * 
   * @param num The numeric representation to convert (if not numeric, will return the default value)
   * @param defaultValue the default value to return if the value is not numeric
   * 
   */
  public static boolean numericBool(String num, boolean defaultValue)
  {
    // parseInt rejects null, blanks, decimals and values beyond int range, such as "3000000000",
    // so all of these return defaultValue.
    try
    {
      int value = Integer.parseInt(num);
      return numericBool(value);
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }
}
