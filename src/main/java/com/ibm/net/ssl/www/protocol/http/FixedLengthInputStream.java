package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Yields at most the response's length, taken from the range set on its state, and reports progress back to it
public class FixedLengthInputStream extends FilterInputStream {

  boolean closed;

  // Length of the body
  int limit;

  // Bytes read or skipped so far
  int count;

  ResponseState responseState;

  public FixedLengthInputStream(InputStream in, ResponseState state) {
    super(in);
    responseState = state;
    // The body length is taken from the state's initial value; count starts at 0.
    limit = state.initialValue;
  }

  public synchronized int read() throws IOException {
    checkNotClosed();
    if (count >= limit) return -1;
    int b = in.read();
    if (b != -1) advance(1);
    return b;
  }

  public synchronized int read(byte[] b, int off, int len) throws IOException {
    checkNotClosed();
    if (count >= limit) return -1;
    // Reads are capped at the bytes left in the body, so nothing is taken from the response after
    // it on the same connection.
    int n = in.read(b, off, Math.min(len, limit - count));
    // n is 0 when len is 0; only bytes actually read are counted.
    if (n > 0) advance(n);
    return n;
  }

  public synchronized long skip(long n) throws IOException {
    checkNotClosed();
    long skipped = in.skip(Math.min(n, limit - count));
    // The cast cannot overflow, because skipped is at most limit - count.
    if (skipped > 0) advance((int) skipped);
    return skipped;
  }

  public synchronized int available() throws IOException {
    checkNotClosed();
    return Math.min(in.available(), limit - count);
  }

  // Leaves the connection open so that it can be reused
  public synchronized void close() throws IOException {
    if (closed) return;
    // The stream below stays open and unread bytes stay in it; only the response's tracking ends.
    closed = true;
    CacheManager.instance.remove(responseState);
  }

  // The count would go wrong if the stream below were reset
  public boolean markSupported() {
    return false;
  }

  public void mark(int readLimit) {
  }

  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  private void advance(int n) {
    count += n;
    // Reports bytes done and total, so the state always holds the current position.
    responseState.setRange(count, limit);
  }

  private void checkNotClosed() throws IOException {
    if (closed) throw new IOException("stream closed");
  }
}
