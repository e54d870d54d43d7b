/*
 * Privileged action that decides whether native proxy support is used and, if so, loads a native
 * library. nativeEnabled is set only when two system properties match constants; otherwise it
 * keeps its prior value. It is turned off again when a third property sorts below a constant.
 * libraryEnabled is turned off when another property is set. Each early exit returns null.
 * Otherwise, the result is a property value or a constant default.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class NativeLibraryLoaderAction
  implements PrivilegedAction
{
  public Object run()
  {
    String str1 = System.getProperty(decryptString(""));
    String str2 = System.getProperty(decryptString(""));
    if ((str1.toUpperCase().startsWith(decryptString(""))) && ((str2.equals(decryptString("")) || (str2.equals(decryptString(""))) || (str2.equals(decryptString("")))))) {
      ProxyConfig.nativeEnabled = true;
    }
    if (!ProxyConfig.nativeEnabled) {
      return null;
    }
    // compareTo orders the strings lexicographically, not numerically.
    if (System.getProperty(decryptString("")).compareTo(decryptString("")) < 0) {
      ProxyConfig.nativeEnabled = false;
    }
    if (!ProxyConfig.nativeEnabled) {
      return null;
    }
    if (System.getProperty(decryptString("")) != null) {
      ProxyConfig.libraryEnabled = false;
    }
    if (!ProxyConfig.libraryEnabled) {
      return null;
    }
    // If the library cannot be found, the error propagates out of run.
    System.loadLibrary(decryptString(""));
    String str3 = System.getProperty(decryptString(""));
    if (str3 == null) {
      str3 = decryptString("");
    }
    return str3;
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String value)
  {
    char[] chars = value.toCharArray();

    int length = chars.length;
    int k = 0;

    do {
      chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 26 : k % 5 == 1 ? 99 : k % 5 == 2 ? 78 : k % 5 == 3 ? 1 : 25));
      k++;
    } while (k < length);

    return new String(chars);
  }
}
