package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Fixed-length stream that releases or closes its connection when closed
public class ContentLengthInputStream extends FixedLengthInputStream implements BufferableStream {
  
  // The connection backing this stream
  HttpClientConnection connection;
  
  // Set once the remaining bytes have been buffered in memory
  boolean drained;

  // Wraps a stream together with its state and connection
  public ContentLengthInputStream(InputStream in, ResponseState state, HttpClientConnection connection) {
    super(in, state);
    this.connection = connection;
  }

  // Skip the rest or close the connection, then release this stream
  public void close() throws IOException {
    if (closed) return;
    try {
      if (limit > count) {
        long remainingBytes = limit - count;
        // If the rest is already available, skip it instead of closing the connection
        if (remainingBytes <= available()) {
          long skipped = 0;
          while (skipped < remainingBytes) {
            remainingBytes -= skipped;
            skipped = skip(remainingBytes);
          }
        } else {
          connection.closeConnection();
        }
      }
      if (!closed && !drained) {
        connection.release();
      }
    } finally {
      CacheManager.instance.remove(responseState);
      in = null;
      connection = null;
      closed = true;
    }
  }

  // Does not support mark/reset operations
  public boolean markSupported() {
    return false;
  }

  // Does not support mark operation
  public void mark(int readLimit)  {
  }
  
  // Does not support reset operation
  public void reset() throws IOException {
    throw new IOException(decode(""));
  }
  
  @Override
  public synchronized boolean bufferRemaining() {
    try {
      if (closed) return false;
      if (count >= limit) return false;
      if (in.available() < limit-count) return false;
      byte [] rem = new byte[limit-count];
      new DataInputStream(in).readFully(rem);
      in = new ByteArrayInputStream(rem);
      drained=true;
      return true;
    } catch (IOException e) {
      return false;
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
          chars[i] = (char)(chars[i] ^ 0x18);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x60);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x60);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x4F);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x61);
          break;
      }
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
