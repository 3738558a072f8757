/*
 * Returns a random version-4 UUID as its 36-character string.
 */
package com.lorrevex.cloudjdbc.coreutil;

import java.util.UUID;

public class uuidGenerator { 
  static public String getUUID() { 
    String uuid = UUID.randomUUID().toString();
    return uuid;
  }
}
