package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;
import java.util.HexFormat;

// Digest state shared by the entries of one protection space: the server's
// nonce and opaque value, the agreed algorithm and qop, and the client's
// nonce and nonce count. Callers lock the object while they use it.
class AuthState {

  private static final SecureRandom random = new SecureRandom();

  String nonce;
  String opaque;
  String algorithm;
  String qop;
  String cnonce;
  private int nonceCount;

  // Takes a new server nonce; the count starts again under a new client nonce
  synchronized void renew(String nonce, String opaque) {
    this.nonce = nonce;
    this.opaque = opaque;
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    // A fresh client nonce of 16 random bytes, written as 32 lower-case hex digits.
    cnonce = HexFormat.of().formatHex(bytes);
    nonceCount = 0;
  }

  // Counts one more request under the current nonce, as the 8 hex digits of nc
  synchronized String nextCount() {
    // The count goes up before it is formatted, so the first request after renew sends
    // nc=00000001.
    return String.format("%08x", Integer.valueOf(++nonceCount));
  }
}
