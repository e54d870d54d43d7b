package com.ibm.net.ssl.www.protocol.http;

import java.net.InetSocketAddress;
import java.security.PrivilegedAction;

// Puts the proxy port in the holder: the one set, else that of the fall-back proxy, else the default port
class ProxyPortAction implements PrivilegedAction {

  private final HttpClientConnection owner;

  private final int[] portHolder;

  ProxyPortAction(HttpClientConnection owner, int[] portHolder) {
    this.owner = owner;
    this.portHolder = portHolder;
  }

  public Object run() {
    // Integer.getInteger gives null for a missing or non-numeric value.
    Integer port = Integer.getInteger("http.proxyPort");
    // The selector is asked only when neither host nor port is set. A host set without a port gets
    // the default port, not the selector's.
    if (port == null && System.getProperty("http.proxyHost") == null) {
      InetSocketAddress address = ProxyHostFallbackAction.selectProxy(owner);
      if (address != null) port = Integer.valueOf(address.getPort());
    }
    // The result goes through the holder because run always returns null.
    portHolder[0] = port != null ? port.intValue() : HttpClientConnection.DEFAULT_HTTP_PORT;
    return null;
  }
}
