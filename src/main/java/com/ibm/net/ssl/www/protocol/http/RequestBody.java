package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

// The request body, kept in memory until its length is known and it is sent after the headers
class RequestBody extends OutputStream {

  /**
   * The whole body stays in memory so size() can give its length before writeTo sends it; nothing
   * bounds its growth.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  // Set by close; the body can no longer change
  private boolean closed;

  public synchronized void write(int b) throws IOException {
    checkOpen();
    buffer.write(b);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    buffer.write(b, off, len);
  }

  // Freezes the body
  public synchronized void close() {
    // Later writes throw IOException; size and writeTo still work.
    closed = true;
  }

  public synchronized int size() {
    return buffer.size();
  }

  // Writes the whole body to the given stream
  public synchronized void writeTo(PrintStream out) throws IOException {
    buffer.writeTo(out);
  }

  private void checkOpen() throws IOException {
    if (closed) throw new IOException("request body already closed");
  }
}
