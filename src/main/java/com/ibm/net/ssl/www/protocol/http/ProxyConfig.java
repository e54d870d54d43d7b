package com.ibm.net.ssl.www.protocol.http;

import java.security.AccessController;

// Switch for native authentication support, set once by NativeLibraryLoaderAction
class ProxyConfig {

  // Set when the platform supports the native library
  static boolean nativeEnabled;

  // Cleared when the native library is not to be loaded
  static boolean libraryEnabled = true;

  // Set once the loader has run to its end
  private static boolean loaded;

  private static boolean checked;

  // Runs the loader on first use; true if native support is on and its library is loaded
  static synchronized boolean isEnabled() {
    // checked is set before the load is tried, so a failed load is never retried and later calls
    // only report the first result.
    if (!checked) {
      checked = true;
      try {
        AccessController.doPrivileged(new NativeLibraryLoaderAction());
        loaded = true;
      } catch (UnsatisfiedLinkError e) {
        // Only a link failure is caught here; loaded stays false, so every later call answers
        // false.
        libraryEnabled = false;
      }
    }
    return loaded && nativeEnabled && libraryEnabled;
  }
}
