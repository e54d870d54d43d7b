/*
 * Keeps the Digest exchange of one entry on an AuthState that the entries of a protection space
 * share. answerChallenge stores the challenge's algorithm and qop and renews the nonce under the
 * state's lock. It then builds the header through getHeaderValue, which uses up one nonce count on
 * each call that has a qop. canRetry renews the nonce only for a stale challenge. takeAuthInfo
 * checks the server's rspauth with the same hashes and takes its nextnonce.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.StringTokenizer;

// HTTP Digest authentication (RFC 7616): answers the server's nonce with a hash of
// the credentials, the request method and the request URI. Algorithms are MD5,
// SHA-256 and SHA-512-256, each also in its -sess form; qop is auth or none.
class DigestAuthEntry extends CacheEntry {

  static final char DIGEST_KIND = 'D';

  PasswordAuthentication credentials;
  /**
   * Shared with the other entries of the same protection space; hold its lock while reading or
   * changing its fields.
   */
  AuthState authState;

  // Scheme name as the challenge gave it
  private final String scheme;

  DigestAuthEntry(boolean proxy, String host, int port, String realm, String scheme, PasswordAuthentication credentials, AuthState authState) {
    super(proxy ? PROXY_SCHEME : SERVER_SCHEME, DIGEST_KIND, host, port, realm);
    this.scheme = scheme;
    this.credentials = credentials;
    this.authState = authState;
  }

  DigestAuthEntry(boolean proxy, URL url, String realm, String scheme, PasswordAuthentication credentials, AuthState authState) {
    super(proxy ? PROXY_SCHEME : SERVER_SCHEME, DIGEST_KIND, url, realm);
    this.scheme = scheme;
    this.credentials = credentials;
    this.authState = authState;
  }

  boolean isPreemptive() {
    return true;
  }

  String getHeaderName() {
    return schemeChar == PROXY_SCHEME ? "Proxy-Authorization" : "Authorization";
  }

  // The Authorization value for a request, counting one more use of the nonce.
  // Null when there is no nonce yet or the algorithm is unknown.
  String getHeaderValue(URL url, String method) {
    String uri = requestUri(url);
    // The hashed method must match the request actually sent, so the CONNECT of a tunnel is used
    // in place of the caller's method.
    if (tunnels(url)) {
      method = "CONNECT";
    }
    // Nonce, cnonce and count are read under one lock, so a renew from another thread cannot mix
    // an old nonce with a new count.
    synchronized (authState) {
      if (authState.nonce == null) {
        return null;
      }
      MessageDigest md = digestFor(authState.algorithm);
      if (md == null) {
        return null;
      }
      String user = credentials.getUserName();
      String ha1 = ha1(md, authState.nonce, authState.cnonce);
      String ha2 = hash(md, method + ":" + uri);
      StringBuffer value = new StringBuffer(scheme);
      value.append(" username=").append(quote(user));
      value.append(", realm=").append(quote(realm));
      value.append(", nonce=").append(quote(authState.nonce));
      value.append(", uri=").append(quote(uri));
      // With a qop, nc and cnonce join the hash; the first call after renew gets nc "00000001",
      // because the count restarts at 0 and nextCount increments before formatting.
      if (authState.qop != null) {
        String nc = authState.nextCount();
        value.append(", response=").append(quote(hash(md, ha1 + ":" + authState.nonce + ":" + nc + ":" + authState.cnonce + ":" + authState.qop + ":" + ha2)));
        value.append(", qop=").append(authState.qop);
        value.append(", nc=").append(nc);
        value.append(", cnonce=").append(quote(authState.cnonce));
      } else {
        value.append(", response=").append(quote(hash(md, ha1 + ":" + authState.nonce + ":" + ha2)));
      }
      value.append(", algorithm=").append(authState.algorithm);
      if (authState.opaque != null) {
        value.append(", opaque=").append(quote(authState.opaque));
      }
      return value.toString();
    }
  }

  // Takes the nonce, algorithm and qop of a new challenge and answers it
  boolean answerChallenge(SecureHttpURLConnection connection, KeepAliveHeaderParser parser, String challenge) {
    // A challenge without a nonce cannot be answered.
    if (parser == null || parser.getValue("nonce") == null) {
      return false;
    }
    String qop = null;
    String offered = parser.getValue("qop");
    if (offered != null) {
      // Only "auth" is accepted from the offered list; a qop offering no auth, such as just
      // "auth-int", is refused, while an absent qop answers without one.
      StringTokenizer st = new StringTokenizer(offered, ", ");
      while (st.hasMoreTokens()) {
        if (st.nextToken().equalsIgnoreCase("auth")) {
          qop = "auth";
        }
      }
      if (qop == null) {
        return false;
      }
    }
    String algorithm = parser.getValue("algorithm");
    synchronized (authState) {
      // MD5 is assumed when the challenge names no algorithm.
      authState.algorithm = (algorithm == null ? "MD5" : algorithm);
      authState.qop = qop;
      authState.renew(parser.getValue("nonce"), parser.getValue("opaque"));
    }
    // Null here means digestFor knows no digest for the algorithm, so the challenge goes
    // unanswered.
    String value = getHeaderValue(connection.getURL(), connection.currentMethod());
    if (value == null) {
      return false;
    }
    connection.setHeaderInternal(getHeaderName(), value);
    return true;
  }

  // A challenge marked stale only wants the same credentials under its new nonce
  boolean canRetry(String challenge) {
    if (challenge == null) {
      return false;
    }
    KeepAliveHeaderParser parser = new KeepAliveHeaderParser(challenge);
    String nonce = parser.getValue("nonce");
    // Without stale=true the server rejected the credentials themselves, so sending them again is
    // pointless.
    if (!"true".equalsIgnoreCase(parser.getValue("stale")) || nonce == null) {
      return false;
    }
    // The renewal gives a new cnonce and restarts the count, so the next header is built on the
    // server's new nonce.
    authState.renew(nonce, parser.getValue("opaque"));
    return true;
  }

  // Checks the server's rspauth in Authentication-Info and takes its next nonce
  void takeAuthInfo(String authInfo, String method, URL url) throws ProtocolException {
    if (authInfo == null) {
      return;
    }
    KeepAliveHeaderParser parser = new KeepAliveHeaderParser(authInfo);
    String rspauth = parser.getValue("rspauth");
    String cnonce = parser.getValue("cnonce");
    String nc = parser.getValue("nc");
    String qop = parser.getValue("qop");
    synchronized (authState) {
      MessageDigest md = (authState.nonce == null ? null : digestFor(authState.algorithm));
      // When any of these parts is missing, or no digest is available, no check is made and only
      // nextnonce is taken.
      if (rspauth != null && cnonce != null && nc != null && qop != null && md != null) {
        // The rspauth hash uses an empty method, giving ":" followed by the URI.
        String ha2 = hash(md, ":" + requestUri(url));
        String expected = hash(md, ha1(md, authState.nonce, cnonce) + ":" + authState.nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        if (!expected.equalsIgnoreCase(rspauth)) {
          throw new ProtocolException("Digest rspauth of the response does not match");
        }
      }
      String nextnonce = parser.getValue("nextnonce");
      if (nextnonce != null) {
        authState.renew(nextnonce, authState.opaque);
      }
    }
  }

  // A proxy entry of an https URL answers for the CONNECT request of the tunnel
  private boolean tunnels(URL url) {
    return schemeChar == PROXY_SCHEME && "https".equalsIgnoreCase(url.getProtocol());
  }

  private String requestUri(URL url) {
    if (tunnels(url)) {
      return url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
    }
    String file = url.getFile();
    // An empty file part is sent as "/".
    return file.length() == 0 ? "/" : file;
  }

  private String ha1(MessageDigest md, String nonce, String cnonce) {
    String secret = hash(md, credentials.getUserName() + ":" + realm + ":" + new String(credentials.getPassword()));
    // For -sess the secret is hashed again with the nonce and a cnonce; takeAuthInfo passes the
    // server's cnonce here, not the state's.
    if (authState.algorithm.toLowerCase().endsWith("-sess")) {
      secret = hash(md, secret + ":" + nonce + ":" + cnonce);
    }
    return secret;
  }

  // The JDK digest for an algorithm name of RFC 7616, or null
  private static MessageDigest digestFor(String algorithm) {
    String name = algorithm;
    if (name.toLowerCase().endsWith("-sess")) {
      // Drops the five characters of "-sess", so "SHA-256-sess" looks up "SHA-256".
      name = name.substring(0, name.length() - 5);
    }
    if (name.equalsIgnoreCase("SHA-512-256")) {
      // The JDK names this algorithm "SHA-512/256".
      name = "SHA-512/256";
    }
    try {
      return MessageDigest.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      // Callers treat null as an unusable algorithm.
      return null;
    }
  }

  private static String hash(MessageDigest md, String text) {
    // The digest is written as lowercase hex, as HexFormat.of() formats it.
    return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String quote(String text) {
    // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
    // again; a"b becomes "a\"b".
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
