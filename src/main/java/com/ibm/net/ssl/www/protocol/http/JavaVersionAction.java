/*
 * run yields the java.version system property, a String, or null when unset.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads the Java version
class JavaVersionAction implements PrivilegedAction {

  public Object run() {
    return System.getProperty("java.version");
  }
}
