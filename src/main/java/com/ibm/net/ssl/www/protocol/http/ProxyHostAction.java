package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the proxy host; null when unset
class ProxyHostAction implements PrivilegedAction {

  private final HttpClientConnection owner;

  ProxyHostAction(HttpClientConnection owner) {
    this.owner = owner;
  }

  /**
   * An empty value is returned as set; only an unset property gives null.
   */
  public Object run() {
    return System.getProperty("http.proxyHost");
  }
}
