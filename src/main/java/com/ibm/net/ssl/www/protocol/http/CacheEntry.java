package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.HashMap;

// A cache entry stores connection information for reuse
abstract class CacheEntry implements Cloneable {

  // Scheme characters for cache key entries
  static final char SERVER_SCHEME = 's';
  static final char PROXY_SCHEME = 'p';

  // System property compared against version strings
  static String javaVersion = System.getProperty(decode(""));
  private static MessageCache cache = new MessageCache();

  // Flag indicating if threads asking for the same key wait for each other
  static boolean serializePrompts = ((Boolean)AccessController.doPrivileged(new BooleanPropertyAction())).booleanValue();
  private static HashMap pendingKeys = new HashMap();

  // Scheme character for cache key
  char schemeChar;
  
  // Kind character for cache key
  char kindChar;
  // Protocol as used in the cache key
  String protocol;
  String host;
  int port;
  // Realm that is part of the full cache key
  String realm;
  String path;

  // Claims the key for this thread, or waits while another thread holds it.
  // Returns true only if it had to wait.
  private static boolean awaitKeyLock(String key) {
    if (!serializePrompts) {
      return false;
    }
    synchronized (pendingKeys) {
      Thread thisThread = Thread.currentThread();
      Thread lockOwner = (Thread)pendingKeys.get(key);
      if (lockOwner == null) {
        pendingKeys.put(key, thisThread);
        return false;
      }
      if (lockOwner == thisThread) {
        return false;
      }
      while (pendingKeys.containsKey(key)) {
        try {
          pendingKeys.wait();
        } catch(InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    return true;
  }

  // Utility method: releases the lock for a key and wakes waiting threads
  private static void releaseKeyLock(String key) {
    synchronized (pendingKeys) {
      pendingKeys.remove(key);
      pendingKeys.notifyAll();
    }
  }

  // Clears the entire connection cache
  static void clearCache() {
    cache.dump();
  }
  
  // Base constructor used to create a minimal cache entry with just host and port
  CacheEntry(char scheme, char kind, String host, int port, String realm) {
    this.schemeChar = scheme;
    this.kindChar = kind;
    this.protocol="";
    this.host = host.toLowerCase();
    this.port = port;
    this.realm = realm;
    this.path = null;
  }
  
  // CacheEntry object cloning.
  public Object clone() {
    CacheEntry ce = null;
    try {
      ce = (CacheEntry)super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return ce;
  }
  
  // Create a CacheEntry based on a URL and scheme
  CacheEntry(char scheme, char kind, URL url, String realm) {
    this.schemeChar = scheme;
    this.kindChar = kind;
    protocol = url.getProtocol().toLowerCase();
    host = url.getHost().toLowerCase();
    port = url.getPort();
    if (port == -1 && javaVersion.compareTo(decode("")) >= 0) {
      port = url.getDefaultPort();
    }
    this.realm = realm;
    String file = null;
    if (javaVersion.compareTo(decode("")) >= 0) {
      file = url.getPath();
    } else {
      file = stripQuery(url.getFile());
    }
    if (file.length() == 0) {
      path = file;
    } else {
      path = trimPath(file);
    }
  }

  // Cut the path after its last '/' when the last segment contains a '.'
  static String trimPath(String file) {
    int end = file.lastIndexOf('/');
    int lastDot = file.lastIndexOf('.');
    String path;
    if (end != -1) {
      if (end < lastDot) {
        path = file.substring(0, end+1);
      } else {
        path = file;
      }
    } else {
      path = file;
    }
    return path;
  }

  // Locate a cached entry from a URL
  static CacheEntry fromUrl(URL url) {
    int tmpPort = url.getPort();
    if (tmpPort == -1 && javaVersion.compareTo(decode("")) >= 0) {
      tmpPort = url.getDefaultPort();
    }
    String key = new StringBuffer().append(decode("")).append(url.getProtocol().toLowerCase()).append("").append(url.getHost().toLowerCase()).append("").append(tmpPort).toString();
    return fromKeyAndUrl(key, url);
  }

  // Locate a cached entry from a URL, realm and kind
  static CacheEntry fromUrlWithType(URL url, String realm, char kind) {
    int tmpPort = url.getPort();
    if (tmpPort == -1 && javaVersion.compareTo(decode("")) >= 0) {
      tmpPort = url.getDefaultPort();
    }
    String key = new StringBuffer().append(decode("")).append(kind).append("").append(url.getProtocol().toLowerCase()).append("").append(url.getHost().toLowerCase()).append("").append(tmpPort).append("").append(realm).toString();
    CacheEntry cacheEntry = fromKeyAndUrl(key, null);
    if (cacheEntry == null && awaitKeyLock(key)) {
      // another thread held the key, look again
      cacheEntry = fromKeyAndUrl(key, null);
    }
    return cacheEntry;
  }

  // Retrieve entry from cache using a precalculated key and url.
  static CacheEntry fromKeyAndUrl(String key, URL url) {
    if (url == null) {
      return cache.get(key, null);
    }
    String file = null;
    if (javaVersion.compareTo(decode("")) >= 0) {
      file = url.getPath();
    } else {
      file = stripQuery(url.getFile());
    }
    return cache.get(key, file);
  }

  // Remove query and fragment information from a URL path
  private static String stripQuery(String file) {
    int pos = file.indexOf('#');
    String fstrip = (pos >= 0 ? file.substring(0, pos) : file);
    pos = fstrip.lastIndexOf('?');
    return (pos != -1 ? fstrip.substring(0, pos) : fstrip);
  }
  
  // Lookup a cache entry by host and port
  static CacheEntry fromHostPort(String host, int port) {
    String key = new StringBuffer().append(decode("")).append(host.toLowerCase()).append("").append(port).toString();
    return cache.get(key, null);
  }
    
  // Lookup a cache entry by key parts (host, port, realm)
  static CacheEntry fromKeyParts(String host, int port, String realm, char kind) {
    String key = new StringBuffer().append(decode("")).append(kind).append(decode("")).append(host.toLowerCase()).append("").append(port).append("").append(realm).toString();
    CacheEntry cacheEntry = cache.get(key, null);
    if (cacheEntry == null && awaitKeyLock(key)) {
      // another thread held the key, look again
      cacheEntry = cache.get(key, null);
    }
    return cacheEntry;
  }

  // Store this cache entry and unlock
  void store() {
    cache.put(buildKey(true), this);
    if (isPreemptive()) {
      cache.put(buildKey(false), this);
    }
    unlock();
  }
  
  // Unlock the cache key for this entry
  void unlock() {
    if (!serializePrompts) {
      return;
    }
    synchronized (pendingKeys) {
      releaseKeyLock(buildKey(true));
    }
  }
  
  // Remove this entry from the cache
  void evict() {
    cache.remove(buildKey(true), this);
    if (isPreemptive()) {
      cache.remove(buildKey(false), this);
    }
  }
  
  // When true the entry is also stored under the short key
  abstract boolean isPreemptive();
  
  abstract String getHeaderName();
  
  abstract String getHeaderValue(URL url, String method);
  
  abstract boolean answerChallenge(SecureHttpURLConnection connection, KeepAliveHeaderParser parser, String challenge);
  
  abstract boolean canRetry(String challenge);
  
  abstract void takeAuthInfo(String authInfo, String method, URL url) throws IOException;
  
  // Utility: build a cache key for this entry, the full key includes kind and realm
  String buildKey(boolean includeRealm) {
    if (includeRealm) {
      return new StringBuffer().append(schemeChar).append("").append(kindChar).append("").append(protocol).append("").append(host).append("").append(port).append("").append(realm).toString();
    } else {
      return new StringBuffer().append(schemeChar).append("").append(protocol).append("").append(host).append("").append(port).toString();
    }
  }

  /**
   * XOR string deobfuscation for strings
   */
  private static String decode(String pX) {
    char [] chars = pX.toCharArray();
    int i = 0;
    do {
      switch(i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x03);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x0F);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x7A);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x75);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x3A);
          break;
      }
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
