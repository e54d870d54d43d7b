/*
 * Privileged action that returns the local host name in upper case, or a constant name when the
 * local host cannot be resolved.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

class LocalHostNameAction
  implements PrivilegedAction
{
  private final ProxyConfig owner;

  LocalHostNameAction(ProxyConfig config)
  {
    this.owner = config;
  }

  public Object run() {
    String hostName;
    try {
      hostName = InetAddress.getLocalHost().getHostName().toUpperCase();
    } catch (UnknownHostException e) {
      // The fallback means run returns a name even when the lookup fails.
      hostName = decryptString("");
    }
    return hostName;
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String value)
  {
    char[] chars = value.toCharArray();

    int length = chars.length;
    int k = 0;

    do {
      // The key here differs from those in the other classes.
      chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 123 : k % 5 == 1 ? 103 : k % 5 == 2 ? 46 : k % 5 == 3 ? 89 : 72));
      k++;
    } while (k < length);

    return new String(chars);
  }
}
