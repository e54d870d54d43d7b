package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Idle persistent connections, kept by the protocol, host and port of their URL and an extra key
 * (such as the socket factory of a secure connection). A connection is closed and dropped once it
 * has been idle for longer than its keep-alive time.
 */
public class KeepAliveCache {

  // Idle time allowed when the server gave none, in seconds
  private static final int DEFAULT_KEEP_ALIVE = 5;

  // Parked connections, the most recent first
  private final LinkedList idle = new LinkedList();

  private static class Entry {
    String route;
    Object extraKey;
    HttpClientConnection connection;
    long expiry;
  }

  // Takes out an idle connection for the URL and extra key, or returns null
  public synchronized HttpClientConnection get(URL url, Object extraKey) {
    // Expired connections are dropped first, so a connection past its keep-alive time is never
    // handed out.
    expire();
    String route = routeOf(url);
    for (Iterator it = idle.iterator(); it.hasNext(); ) {
      Entry entry = (Entry) it.next();
      // The extra key must match too, with null matching only null, so connections made by
      // different socket factories are never mixed.
      if (entry.route.equals(route) && (extraKey == null ? entry.extraKey == null : extraKey.equals(entry.extraKey))) {
        // Removed from the cache, so the caller owns the connection until it is parked again.
        it.remove();
        return entry.connection;
      }
    }
    return null;
  }

  // Parks a connection for later requests to the same URL and extra key
  public synchronized void put(URL url, Object extraKey, HttpClientConnection connection) {
    expire();
    int seconds = connection.getKeepAliveTime();
    Entry entry = new Entry();
    entry.route = routeOf(url);
    entry.extraKey = extraKey;
    entry.connection = connection;
    // A keep-alive time of 0 or less falls back to 5 seconds, for an expiry of now plus 5000 ms.
    entry.expiry = System.currentTimeMillis() + 1000L * (seconds > 0 ? seconds : DEFAULT_KEEP_ALIVE);
    // Added at the front, so get returns the most recently parked match.
    idle.addFirst(entry);
  }

  // Closes and drops the connections idle for too long
  private void expire() {
    long now = System.currentTimeMillis();
    for (Iterator it = idle.iterator(); it.hasNext(); ) {
      Entry entry = (Entry) it.next();
      if (entry.expiry <= now) {
        it.remove();
        // The connection is closed after it leaves the list, so no caller can get it once it has
        // expired.
        entry.connection.closeConnection();
      }
    }
  }

  private static String routeOf(URL url) {
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    return url.getProtocol() + "://" + url.getHost().toLowerCase() + ":" + port;
  }
}
