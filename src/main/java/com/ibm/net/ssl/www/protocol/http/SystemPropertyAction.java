/*
 * Privileged action that returns the value of one system property, named by a decoded constant, or
 * null when that property is unset.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction
  implements PrivilegedAction
{
  public Object run()
  {
    return System.getProperty(decryptString(""));
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String value) {
    char[] chars = value.toCharArray();

    int length = chars.length;
    int k = 0;

    do {
      // The name is decoded on each call rather than stored.
      chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 75 : k % 5 == 1 ? 50 : k % 5 == 2 ? 11 : k % 5 == 3 ? 45 : 56));
      k++;
    } while (k < length);

    return new String(chars);
  }
}
