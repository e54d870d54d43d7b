package com.ibm.net.ssl.www.protocol.http;

// A user specified host and port that requests are sent through
public class Endpoint {

  final String host;

  // A negative port means the default port
  final int port;

  public Endpoint(String host, int port) {
    this.host = host;
    this.port = port;
  }

  // Port used when a URL names none
  public int getDefaultPort() {
    // Gives the plain HTTP port for every endpoint of this class.
    return HttpClientConnection.DEFAULT_HTTP_PORT;
  }
}
