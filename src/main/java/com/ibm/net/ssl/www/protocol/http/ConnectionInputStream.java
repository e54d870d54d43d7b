package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// The response body as the caller reads it; at its end the connection finishes the response
class ConnectionInputStream extends FilterInputStream {

  // Cleared once the response has been finished
  private SecureHttpURLConnection connection;

  ConnectionInputStream(SecureHttpURLConnection connection, InputStream in) {
    super(in);
    this.connection = connection;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b == -1) finish();
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n == -1) finish();
    return n;
  }

  public void close() throws IOException {
    try {
      // The finally block closes the stream below even when finishing the response throws.
      finish();
    } finally {
      in.close();
    }
  }

  /**
   * The connection is cleared before the response is finished, so end of stream, repeated reads
   * and close finish it once only.
   */
  private synchronized void finish() throws IOException {
    if (connection == null) return;
    SecureHttpURLConnection done = connection;
    connection = null;
    SecureHttpURLConnection.finishResponseOf(done, true);
  }
}
