package com.ibm.net.ssl.www.protocol.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.util.Iterator;

// Falls back to the proxy the default proxy selector (system proxies included) gives for the connection's URL; null when none
class ProxyHostFallbackAction implements PrivilegedAction {

  private final HttpClientConnection owner;

  ProxyHostFallbackAction(HttpClientConnection owner) {
    this.owner = owner;
  }

  public Object run() {
    InetSocketAddress address = selectProxy(owner);
    // getHostString gives the name as the selector gave it, without a reverse lookup.
    return address == null ? null : address.getHostString();
  }

  // Address of the first HTTP proxy the default selector gives for the connection's URL, or null
  static InetSocketAddress selectProxy(HttpClientConnection connection) {
    ProxySelector selector = ProxySelector.getDefault();
    // With no default selector installed there is no fallback.
    if (selector == null) return null;
    try {
      // DIRECT and SOCKS entries are skipped; only the first HTTP entry with a socket address
      // counts. A URL that is not a valid URI gets no fallback rather than an error.
      for (Iterator it = selector.select(connection.url.toURI()).iterator(); it.hasNext(); ) {
        Proxy proxy = (Proxy) it.next();
        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) return (InetSocketAddress) proxy.address();
      }
    } catch (URISyntaxException e) {
    }
    return null;
  }
}
