package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

import org.junit.jupiter.api.Test;

// The entries and SecureHttpURLConnection cannot load here (their static
// initialisers decode hidden strings), so these cover the parts they rest on.
class AuthSupportTest {

  @Test
  void switchesAreOnUnlessSetFalse() {
    assertEquals(Boolean.TRUE, new BooleanPropertyAction().run());
    assertEquals(Boolean.TRUE, new ProxyAuthCacheAction().run());
    assertEquals(Boolean.TRUE, new ServerAuthCacheAction().run());
    System.setProperty("securehttp.auth.serverCache", "false");
    try {
      assertEquals(Boolean.FALSE, new ServerAuthCacheAction().run());
      assertEquals(Boolean.TRUE, new ProxyAuthCacheAction().run());
    } finally {
      System.clearProperty("securehttp.auth.serverCache");
    }
  }

  @Test
  void sameHostComparesResolvedAddresses() {
    boolean[] same = new boolean[] { true };
    new SameHostAction("127.0.0.1", "127.0.0.2", same).run();
    assertFalse(same[0]);
    new SameHostAction("localhost", "127.0.0.1", same).run();
    assertTrue(same[0]);
  }

  @Test
  void passwordRequestReachesTheAuthenticator() throws Exception {
    final String[] asked = new String[2];
    Authenticator.setDefault(new Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        asked[0] = getRequestingPrompt();
        asked[1] = getRequestingScheme();
        return new PasswordAuthentication("user", "secret".toCharArray());
      }
    });
    try {
      InetAddress addr = InetAddress.getByName("127.0.0.1");
      PasswordAuthentication pa = (PasswordAuthentication) new RequestPasswordAuthAction("localhost", addr, 8080, "http", "realm1", "Digest").run();
      assertEquals("user", pa.getUserName());
      assertEquals("realm1", asked[0]);
      assertEquals("Digest", asked[1]);
    } finally {
      Authenticator.setDefault(null);
    }
    assertNull(new RequestPasswordAuthAction("localhost", null, 8080, "http", "realm1", "Basic").run());
  }

  @Test
  void nonceCountRestartsWithEachNonce() {
    AuthState state = new AuthState();
    state.renew("n1", null);
    String cnonce = state.cnonce;
    assertEquals(32, cnonce.length());
    assertEquals("00000001", state.nextCount());
    assertEquals("00000002", state.nextCount());
    state.renew("n2", "opaque");
    assertEquals("n2", state.nonce);
    assertNotEquals(cnonce, state.cnonce);
    assertEquals("00000001", state.nextCount());
  }
}
