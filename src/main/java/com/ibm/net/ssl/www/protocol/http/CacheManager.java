package com.ibm.net.ssl.www.protocol.http;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

// Registry of the responses in flight
class CacheManager {

  static final CacheManager instance = new CacheManager();

  // Held weakly, so that a response nobody ends does not stay here
  private final Map inFlight = Collections.synchronizedMap(new WeakHashMap());

  // A request has started
  void track(ResponseState state) {
    // The value is only a marker; the map is used as a set of states.
    inFlight.put(state, Boolean.TRUE);
  }

  // Ends the tracking of a response; only the first end counts
  void untrack(ResponseState state) {
    if (!state.tryComplete()) inFlight.remove(state);
  }

  // The response has no body of known length to follow
  void abort(ResponseState state) {
    // Both ways of ending a response go through untrack, so they follow the same rule.
    untrack(state);
  }

  // The response body has been closed
  void remove(ResponseState state) {
    untrack(state);
  }
}
