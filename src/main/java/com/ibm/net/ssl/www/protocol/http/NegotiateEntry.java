package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

// HTTP Negotiate authentication (RFC 4559): SPNEGO tokens from the JDK's GSS-API,
// exchanged over as many legs as the context needs. The context of the leg in
// progress is kept in the connection's authToken. Without a password the default
// credential is used; with one, a Kerberos login is made for it.
class NegotiateEntry extends CacheEntry {

  static final char NEGOTIATE_KIND = 'N';

  /**
   * Object identifier of the SPNEGO mechanism in the GSS-API.
   */
  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  // Password given on a retry, or null for the default credential
  private final PasswordAuthentication credentials;

  // Context of the latest exchange, for the server's final token
  private GSSContext context;

  NegotiateEntry(boolean proxy, String host, int port, PasswordAuthentication credentials) {
    super(proxy ? PROXY_SCHEME : SERVER_SCHEME, NEGOTIATE_KIND, host, port, "");
    this.credentials = credentials;
  }

  NegotiateEntry(boolean proxy, URL url, PasswordAuthentication credentials) {
    super(proxy ? PROXY_SCHEME : SERVER_SCHEME, NEGOTIATE_KIND, url, "");
    this.credentials = credentials;
  }

  // Whether the GSS-API offers SPNEGO
  static boolean isAvailable() {
    try {
      Oid spnego = new Oid(SPNEGO_OID);
      Oid[] mechs = GSSManager.getInstance().getMechs();
      // getMechs may return null, which counts as no SPNEGO.
      for (int i = 0; mechs != null && i < mechs.length; i++) {
        if (spnego.equals(mechs[i])) {
          return true;
        }
      }
    } catch (GSSException e) {
    }
    return false;
  }

  // Whether a default credential can be had to start an exchange
  static boolean isUsable() {
    try {
      // The credential is disposed at once; this only tests that one can be had.
      GSSManager.getInstance().createCredential(null, GSSCredential.DEFAULT_LIFETIME, new Oid(SPNEGO_OID), GSSCredential.INITIATE_ONLY).dispose();
      return true;
    } catch (GSSException e) {
      return false;
    }
  }

  // Every request needs a fresh token
  boolean isPreemptive() {
    // Tokens belong to one context, so no header can be sent before the server asks.
    return false;
  }

  String getHeaderName() {
    return schemeChar == PROXY_SCHEME ? "Proxy-Authorization" : "Authorization";
  }

  String getHeaderValue(URL url, String method) {
    // Null because a token exists only as the answer to a challenge.
    return null;
  }

  // Starts an exchange, or answers the server's token in the leg in progress
  boolean answerChallenge(SecureHttpURLConnection connection, KeepAliveHeaderParser parser, String challenge) {
    byte[] token = tokenOf(challenge);
    GSSContext ctx = context;
    try {
      // A new exchange starts when there is none, or when this connection is not on the leg of the
      // latest context.
      if (ctx == null || connection.authToken != ctx) {
        GSSManager manager = GSSManager.getInstance();
        Oid spnego = new Oid(SPNEGO_OID);
        // The server is named as the host-based service HTTP@host.
        GSSName peer = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
        ctx = manager.createContext(peer, spnego, credential(manager, spnego), GSSContext.DEFAULT_LIFETIME);
        context = ctx;
        connection.authToken = ctx;
        // Any token in the challenge is ignored; the first call of a new context takes an empty
        // input.
        token = new byte[0];
      } else if (token == null) {
        // the server turned the last token down
        return false;
      }
      byte[] reply = ctx.initSecContext(token, 0, token.length);
      // A null reply means the context has nothing more to send.
      if (reply == null) {
        return false;
      }
      connection.setHeaderInternal(getHeaderName(), "Negotiate " + Base64.getEncoder().encodeToString(reply));
      return true;
    } catch (GSSException e) {
      // Clearing the token makes the next challenge start a new exchange.
      connection.authToken = null;
      return false;
    }
  }

  boolean canRetry(String challenge) {
    return false;
  }

  // Takes the server's final token, which completes mutual authentication
  void takeAuthInfo(String authInfo, String method, URL url) throws IOException {
    GSSContext ctx = context;
    // The context is cleared before use, so the final token is taken once only.
    context = null;
    if (ctx == null) {
      return;
    }
    try {
      byte[] token = tokenOf(authInfo);
      // A context that is already established needs no more input.
      if (token != null && !ctx.isEstablished()) {
        ctx.initSecContext(token, 0, token.length);
      }
    } catch (GSSException e) {
      throw new IOException("Negotiate token of the response was refused", e);
    } finally {
      try {
        // Always disposed; a failure to dispose is ignored.
        ctx.dispose();
      } catch (GSSException e) {
      }
    }
  }

  // The token after "Negotiate" in a header value, or null
  private static byte[] tokenOf(String header) {
    if (header == null) {
      return null;
    }
    // A header may hold several challenges separated by commas; the first Negotiate challenge that
    // has a token is used.
    String[] parts = header.split(",");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      // 9 is the length of "Negotiate", matched ignoring case; "Negotiate" alone has no token.
      if (part.regionMatches(true, 0, "Negotiate", 0, 9) && part.length() > 9) {
        try {
          return Base64.getDecoder().decode(part.substring(9).trim());
        } catch (IllegalArgumentException e) {
          // A token that is not valid Base64 counts as no token.
          return null;
        }
      }
    }
    return null;
  }

  // Null for the default credential, else one from a Kerberos login with the password
  private GSSCredential credential(final GSSManager manager, final Oid spnego) throws GSSException {
    if (credentials == null) {
      return null;
    }
    CallbackHandler handler = new CallbackHandler() {
      public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
          // The login module receives the stored user name and password; any other callback type
          // fails the login.
          if (callbacks[i] instanceof NameCallback) {
            ((NameCallback) callbacks[i]).setName(credentials.getUserName());
          } else if (callbacks[i] instanceof PasswordCallback) {
            ((PasswordCallback) callbacks[i]).setPassword(credentials.getPassword());
          } else {
            throw new UnsupportedCallbackException(callbacks[i]);
          }
        }
      }
    };
    // The login uses this configuration instead of the system one: Krb5LoginModule alone,
    // required, with no options.
    Configuration config = new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
      }
    };
    try {
      LoginContext login = new LoginContext("negotiate", new Subject(), handler, config);
      login.login();
      // The credential is created as the logged-in subject, so it is drawn from the tickets the
      // login put there.
      return (GSSCredential) Subject.doAs(login.getSubject(), new PrivilegedExceptionAction() {
        public Object run() throws GSSException {
          return manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, spnego, GSSCredential.INITIATE_ONLY);
        }
      });
    } catch (LoginException e) {
      // A failed login is reported as having no credential.
      throw new GSSException(GSSException.NO_CRED);
    } catch (PrivilegedActionException e) {
      // run can throw only GSSException, so the cast always holds.
      throw (GSSException) e.getException();
    }
  }
}
