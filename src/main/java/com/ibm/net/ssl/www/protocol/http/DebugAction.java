package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the debug switch; null when unset
class DebugAction implements PrivilegedAction {

  public Object run() {
    // The raw value is passed on; reading meaning from it is left to the caller.
    return System.getProperty("javax.net.debug");
  }
}
