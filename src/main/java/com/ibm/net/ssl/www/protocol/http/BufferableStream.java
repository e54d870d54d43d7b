package com.ibm.net.ssl.www.protocol.http;

// A response body stream that can pull the rest of its body into memory so the connection can be reused
public interface BufferableStream {

  // Returns true if the rest of the body has arrived and is now buffered
  boolean bufferRemaining();
}
