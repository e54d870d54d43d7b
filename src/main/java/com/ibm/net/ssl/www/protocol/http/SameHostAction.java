/*
 * Resolves both names to their full address lists under privilege and compares every pair, so one
 * shared address is enough; the boolean travels back through the caller's array because run
 * returns null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

// Tells whether two host names share an address; the answer goes to result[0].
class SameHostAction implements PrivilegedAction {

  private final String host1;
  private final String host2;
  private final boolean[] result;

  SameHostAction(String host1, String host2, boolean[] result) {
    this.host1 = host1;
    this.host2 = host2;
    this.result = result;
  }

  public Object run() {
    // Reset first, so a name that fails to resolve leaves false rather than an earlier answer.
    result[0] = false;
    try {
      InetAddress[] addrs1 = InetAddress.getAllByName(host1);
      InetAddress[] addrs2 = InetAddress.getAllByName(host2);
      for (int i = 0; i < addrs1.length; i++) {
        for (int j = 0; j < addrs2.length; j++) {
          if (addrs1[i].equals(addrs2[j])) {
            result[0] = true;
            return null;
          }
        }
      }
    } catch (UnknownHostException e) {
    }
    return null;
  }
}
