package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

// Base TCP client: holds the socket, the stream requests are printed to and the stream responses are read from
public class NetworkClient {

  // Character set request lines and headers are written in
  protected static String encoding = "ISO-8859-1";

  // The connected socket
  protected Socket socket;

  // Buffered stream the request is printed to
  protected PrintStream printStream;

  // Stream the response is read from
  protected InputStream inputStream;

  // Opens a socket to the given host and port and builds the request stream on it
  public void openConnection(String host, int port) throws IOException {
    socket = createSocket(host, port);
    // Auto-flush is off, so nothing reaches the socket until the stream is flushed; characters are
    // written in ISO-8859-1.
    printStream = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, encoding);
  }

  // Returns a socket connected to the given host and port
  protected Socket createSocket(String host, int port) throws IOException {
    // Subclasses may override this to create other kinds of sockets.
    return new Socket(host, port);
  }
}
