package com.lorrevex.cloudjdbc.coreutil;

import com.fenvenex.utilities.StfwFusionURLUtil;

import java.net.ConnectException;
import java.util.ArrayList;

public class JDBCUrlParser {
  /*
   * Will determine whether this driver will accept these parameters
   */
  public static boolean accept(String urlRequest) {
    // Prefix match is case-sensitive, and parseUrl repeats the same two checks, so keep both
    // places in step.
    if (urlRequest.startsWith("jdbc:twoewes:saas") || urlRequest.startsWith("jdbc:jtds:sybase")) {
      return true;
    }
    return false;
  }

  /*
   * Contacting the Saas remote server is more than just adding a hostname and port.
   * We need to know which entry to load
   */
  public static JcbcParts parseUrl(String urlRequest) throws ConnectException {
      try {
      System.out.println(urlRequest);
      /*
       * Breakup the URL into parts first
       */
      if (urlRequest.startsWith("jdbc:twoewes:saas") || urlRequest.startsWith("jdbc:jtds:sybase")) {
        System.out.println("Is acceptable driver request");
      } else {
        throw new ConnectException("Unknown driver");
      }
      ArrayList<String> breakup =  StringSplitter.split(urlRequest, ':');      
      for (int i=1; i<=breakup.size(); i++) {
        System.out.println("    " + StringUtil.lpad(i, 5, "") + " " + breakup.get(i - 1));
      }
      String actualHost     = null;
      String actualPort     = null;
      String actualDatabase = null;
      /*
       * If the value here is "//@https" we know this goes to the externally exposed endpoint
       */
      if (breakup.get(3).equalsIgnoreCase("//https") || breakup.get(3).equalsIgnoreCase("@https") || breakup.get(3).equalsIgnoreCase("//@https")) {
        System.out.println("type2 - " + breakup.get(3));
        /*
         * This means we need to have the protocol on the key, can not default in
         */
        actualHost = "https://" + breakup.get(4).replace("@", "").replace("//", "");
        actualHost = StfwFusionURLUtil.normalizeURL(actualHost);        
        if (!StringUtil.isValid(actualHost)) {
          throw new ConnectException("Unable to validate host");
        }
        /*
         * Load up the port and database if it resides on this section
         */
        if (breakup.size() >= 6) {;
          String portDatabasePart = breakup.get(5);
          ArrayList<String> portDatabaseSplit = StringSplitter.split(portDatabasePart, '/');
          if (portDatabaseSplit.size() >= 1) {
            actualPort = portDatabaseSplit.get(0);
            if (portDatabaseSplit.size() >= 2) {
              actualDatabase = portDatabaseSplit.get(1);
              /*
               * FA needs us to drop anything after the ";" symbol
               */
              if  (actualDatabase.indexOf(";") != -1) {
                actualDatabase = actualDatabase.substring(0, actualDatabase.indexOf(";"));
              } 
            }
          }
        }
      } else {
        /*
         * Ok this is not a fusion url
         */
        System.out.println("type1 - " + breakup.get(3));
        // Host carries no scheme here, and port and database sit one part earlier, in part 4.
        actualHost = breakup.get(3).replace("@", "").replace("//", "");
        /*
         * Load up the port and database if it resides on this section
         */
        if (breakup.size() >= 5) {;
          String portDatabasePart = breakup.get(4);
          ArrayList<String> portDatabaseSplit = StringSplitter.split(portDatabasePart, '/');
          if (portDatabaseSplit.size() >= 1) {
            actualPort = portDatabaseSplit.get(0);
            if (portDatabaseSplit.size() >= 2) {
              actualDatabase = portDatabaseSplit.get(1);
              /*
               * FA needs us to drop anything after the ";" symbol
               */
              if  (actualDatabase.indexOf(";") != -1) {
                actualDatabase = actualDatabase.substring(0, actualDatabase.indexOf(";"));
              } 
            }
          }
        }
      }
      // The placeholder "-- not selected --" counts as no database.
      if (StringUtil.isValid(actualDatabase)) {
        if (actualDatabase.equalsIgnoreCase("-- not selected --")) {
          actualDatabase = null;
        }
      }
      // A blank or localhost host is replaced by the database value, so hostname may end up null.
      if (!StringUtil.isValid(actualHost)) {
        actualHost = actualDatabase;
      } else {
        if (actualHost.equalsIgnoreCase("localhost")) {
          actualHost = actualDatabase;
        }
      }
      System.out.println("actualHost      : " + actualHost);
      System.out.println("actualPort      : " + actualPort);
      System.out.println("actualDatabase  : " + actualDatabase);
      JcbcParts p = new JcbcParts();
      p.hostname = actualHost;
      // A missing port or 5000 becomes 443, and any other port is kept as given.
      if (StringUtil.isValid(actualPort)) {
        if (actualPort.equalsIgnoreCase("5000")) {
          actualPort = "443";
        }
      } else {
        actualPort = "443";
      }
      p.port     = actualPort;
      p.database = actualDatabase;
      return p;
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      throw new ConnectException(e.getMessage());
    }
  }  
  
  public static void main(String[] args) {
    try {
      String x = "";
      System.out.println(JDBCUrlParser.parseUrl("jdbc:jtds:sybase://@https://fusion-demo.example/fscmUI/faces/FuseWelcome?fnd=%3B%3B%3B%3Bfalse%3B256%3B%3B%3B&_afrLoop=22687230147358251&_afrWindowMode=0&_afrWindowId=v1xvflbb6&_adf.ctrl-state=wb9mrzg6a_1&_afrFS=16&_afrMT=screen&_afrMFW=1658&_afrMFH=1253&_afrMFDW=5120&_afrMFDH=1440&_afrMFC=10&_afrMFCI=0&_afrMFM=0&_afrMFR=96&_afrMFG=0&_afrMFS=0&_afrMFO=0")); 
      
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
