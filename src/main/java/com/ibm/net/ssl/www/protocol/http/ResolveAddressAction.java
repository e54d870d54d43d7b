package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;

// Resolves a proxy host name for the password callback of a connection.
class ResolveAddressAction implements PrivilegedExceptionAction {

  private final String host;

  ResolveAddressAction(SecureHttpURLConnection connection, String host) {
    this.host = host;
  }

  /**
   * An unknown host reaches the doPrivileged caller wrapped in a PrivilegedActionException.
   */
  public Object run() throws UnknownHostException {
    return InetAddress.getByName(host);
  }
}
