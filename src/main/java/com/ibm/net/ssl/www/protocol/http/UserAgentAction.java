package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the user agent the application names; null when unset
class UserAgentAction implements PrivilegedAction {

  public Object run() {
    // An empty value is returned as set; only an unset property gives null.
    return System.getProperty("http.agent");
  }
}
