/*
 * Builds the Basic header value once, when the entry is made, and then hands back that same string
 * for every request, for every challenge and for the header it sets on the connection. A rejected
 * credential ends the exchange because canRetry is always false, and no Authentication-Info is
 * read.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

// HTTP Basic authentication: the same credential is sent with every request
// of the protection space, also before the server asks for it.
class BasicAuthEntry extends CacheEntry {

  static final char BASIC_KIND = 'B';

  // Complete header value
  private final String credential;

  /**
   * The PasswordAuthentication forms encode the pair once and then delegate to the String forms.
   */
  BasicAuthEntry(boolean proxy, String host, int port, String realm, PasswordAuthentication passAuth) {
    this(proxy, host, port, realm, encode(passAuth));
  }

  /**
   * The credential must already be the full header value, scheme word included, since it is sent
   * exactly as given.
   */
  BasicAuthEntry(boolean proxy, String host, int port, String realm, String credential) {
    super(proxy ? PROXY_SCHEME : SERVER_SCHEME, BASIC_KIND, host, port, realm);
    this.credential = credential;
  }

  BasicAuthEntry(boolean proxy, URL url, String realm, PasswordAuthentication passAuth) {
    this(proxy, url, realm, encode(passAuth));
  }

  BasicAuthEntry(boolean proxy, URL url, String realm, String credential) {
    super(proxy ? PROXY_SCHEME : SERVER_SCHEME, BASIC_KIND, url, realm);
    this.credential = credential;
  }

  /**
   * Joins user and password with a colon, encodes the UTF-8 bytes in Base64 and puts "Basic " in
   * front.
   */
  private static String encode(PasswordAuthentication passAuth) {
    String pair = passAuth.getUserName() + ":" + new String(passAuth.getPassword());
    return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
  }

  // The deepest directory that holds both paths, ending in '/'
  static String resolvePath(String entryPath, String requestedPath) {
    // Example: for "/a/b/c.html" and "/a/bx/d", slashes match at 0 and 2, so end is 3, and the
    // loop stops at 'b'/'x', giving "/a/". With no shared slash the result is "".
    int end = 0;
    int limit = Math.min(entryPath.length(), requestedPath.length());
    for (int i = 0; i < limit && entryPath.charAt(i) == requestedPath.charAt(i); i++) {
      if (entryPath.charAt(i) == '/') {
        end = i + 1;
      }
    }
    return entryPath.substring(0, end);
  }

  boolean isPreemptive() {
    return true;
  }

  String getHeaderName() {
    return schemeChar == PROXY_SCHEME ? "Proxy-Authorization" : "Authorization";
  }

  String getHeaderValue(URL url, String method) {
    return credential;
  }

  boolean answerChallenge(SecureHttpURLConnection connection, KeepAliveHeaderParser parser, String challenge) {
    connection.setHeaderInternal(getHeaderName(), credential);
    return true;
  }

  // A rejected Basic credential is never worth sending again
  boolean canRetry(String challenge) {
    return false;
  }

  void takeAuthInfo(String authInfo, String method, URL url) {
  }
}
