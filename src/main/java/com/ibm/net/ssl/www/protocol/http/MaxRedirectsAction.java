package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the most redirects to follow for one request
class MaxRedirectsAction implements PrivilegedAction {

  public Object run() {
    // An unset or non-numeric property gives the connection's default.
    return Integer.getInteger("http.maxRedirects", SecureHttpURLConnection.defaultMaxRedirects);
  }
}
