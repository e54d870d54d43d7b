package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

// Opens the connection's socket to the given host and port (the server or the proxy)
class PrivilegedConnectAction implements PrivilegedExceptionAction {

  private final HttpClientConnection connection;

  private final String host;

  private final int port;

  PrivilegedConnectAction(HttpClientConnection connection, String host, int port) {
    this.connection = connection;
    this.host = host;
    this.port = port;
  }

  /**
   * Always returns null; an IOException reaches the doPrivileged caller wrapped in a
   * PrivilegedActionException.
   */
  public Object run() throws IOException {
    HttpClientConnection.connectOn(connection, host, port);
    return null;
  }
}
