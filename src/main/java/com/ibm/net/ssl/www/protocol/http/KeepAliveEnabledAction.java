package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the switch for persistent connections; null when unset
class KeepAliveEnabledAction implements PrivilegedAction {

  public Object run() {
    // The raw value is passed on; an unset property is left for the caller to handle.
    return System.getProperty("http.keepAlive");
  }
}
