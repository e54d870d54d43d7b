/*
 * Wraps Authenticator.requestPasswordAuthentication in a PrivilegedAction so callers can run it
 * through AccessController.doPrivileged; the constructor only stores its six arguments, and run
 * hands them on unchanged.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.Authenticator;
import java.net.InetAddress;
import java.security.PrivilegedAction;

// Asks the installed Authenticator for a user name and password.
class RequestPasswordAuthAction implements PrivilegedAction {

  private final String host;
  private final InetAddress addr;
  private final int port;
  private final String protocol;
  private final String prompt;
  private final String scheme;

  RequestPasswordAuthAction(String host, InetAddress addr, int port, String protocol, String prompt, String scheme) {
    this.host = host;
    this.addr = addr;
    this.port = port;
    this.protocol = protocol;
    this.prompt = prompt;
    this.scheme = scheme;
  }

  public Object run() {
    // Returns the PasswordAuthentication, or null when no Authenticator is installed or it gives
    // none.
    return Authenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
  }
}
