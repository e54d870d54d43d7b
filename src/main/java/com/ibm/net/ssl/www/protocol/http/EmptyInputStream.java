package com.ibm.net.ssl.www.protocol.http;

import java.io.InputStream;

// The body of a response that has none: always at end of stream
class EmptyInputStream extends InputStream {

  public int read() {
    // The array reads of InputStream are built on this method, so they report end of stream as
    // well.
    return -1;
  }
}
