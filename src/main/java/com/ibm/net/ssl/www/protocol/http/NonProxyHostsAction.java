package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the hosts to be reached without the proxy; null when unset
class NonProxyHostsAction implements PrivilegedAction {

  private final HttpClientConnection owner;

  NonProxyHostsAction(HttpClientConnection owner) {
    this.owner = owner;
  }

  /**
   * Meant for AccessController.doPrivileged, so the property read is checked against this code's
   * permissions rather than its callers'.
   */
  public Object run() {
    return System.getProperty("http.nonProxyHosts");
  }
}
