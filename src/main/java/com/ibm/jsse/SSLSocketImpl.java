/*
 * Wraps a plain Socket and layers an SSLite connection over it, which is built lazily by
 * ensureConnected the first time a session, a handshake or (presumably through the stream classes)
 * data is needed. Until that connection exists, socket options, addresses and state queries go to
 * the raw socket, and afterwards to the connection. Cipher suite, protocol and client-auth
 * settings are held in the SSLConfig given at construction, while client mode and session creation
 * are fields of this socket. The connection receives this object, and notifyHandshakeCompleted
 * looks up the session and informs the registered listeners.
 */
package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.HandshakeFilter;
import com.ibm.sslite.SSLiteConnection;
import com.ibm.sslite.SSLiteException;

final class SSLSocketImpl extends SSLSocket {

  // alert descriptions, indexed by alert code minus one
  static final String[] errorMessages = {null, null, null, null, null, null, null, null, null,
      decodeString(""), null, null, null, null, null, null, null, null, null,
      decodeString(""), decodeString(""),
      decodeString(""), null, null, null, null, null, null, null,
      decodeString(""), null, null, null, null, null, null, null,
      null, null, decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), decodeString(""),
      decodeString(""), null, null, null, null, null, null, null, null,
      decodeString(""), null, null, null, null, null, null, null, null,
      null, decodeString(""),
      decodeString(""), null, null, null, null, null, null, null,
      null, decodeString(""), null, null, null, null, null, null, null, null, null,
      decodeString("")};


  /**
   * Null until ensureConnected builds it; every delegating method below tests this field to pick
   * between the connection and the raw socket.
   */
  SSLiteConnection connection;
  Socket socket;
  private SSLConfig config;
  private InputStream inputStream;
  private OutputStream outputStream;
  private Vector handshakeListeners;
  /**
   * Read when the connection is built (negated into its server flag) and to choose the client or
   * server session cache; setUseClientMode refuses changes once the connection exists.
   */
  boolean useClientMode = true;
  boolean enableSessionCreation = true;

  // whether close() also closes the underlying socket
  boolean closeSocket = true;

  /**
   * Cached result of the last handshake; notifyHandshakeCompleted keeps it while its handshake
   * filter matches the one just finished.
   */
  SessionInfo session;

  // authentication type of the cipher suite negotiated on this socket
  String authType;

  static final byte STATE_INIT = (byte) 0;
  static final byte STATE_HANDSHAKE = (byte) 1;
  static final byte STATE_CONNECTED = (byte) 2;
  private byte state;

  /**
   * Looks up the session for the finished handshake and informs the listeners.
   */
  boolean notifyHandshakeCompleted(HandshakeFilter filter) {
    // A new filter means a new handshake, so the session is fetched again from the cache that
    // matches the current mode instead of reusing the old one.
    if (session == null || session.handshakeFilter != filter) {
      session = (useClientMode ? config.clientSessions : config.serverSessions)
          .getSession(filter, config);
    }
    Vector listeners = handshakeListeners;
    // Copies the listeners into an array first, so listeners added or removed during a callback do
    // not change this round; a null Vector means none were registered.
    Object[] list = listeners == null ? null : listeners.toArray();
    int count;
    // The do-while only starts when at least one listener is present, and one event object is
    // shared by all of them, called in the order they were added.
    if (list != null && (count = list.length) > 0) {
      HandshakeCompletedEvent e = new HandshakeCompletedEvent(this, session);
      int n = 0;
      do {
        ((HandshakeCompletedListener) list[n])
            .handshakeCompleted(e);
      } while (++n < count);
    }
    return true;
  }

  /**
   * Wraps an already created socket with the mode and session-creation flag set explicitly;
   * closeSocket stays true, so closing this socket also closes the one passed in.
   */
  SSLSocketImpl(Socket socket, SSLConfig config, boolean useClientMode, boolean enableSessionCreation) throws IOException {
    this.socket = socket;
    this.config = config;
    this.useClientMode = useClientMode;
    this.enableSessionCreation = enableSessionCreation;
  }


  SSLSocketImpl(Socket socket, String host, int port, SSLConfig config, boolean autoClose) throws IOException {
   // Reads a system property and, when it compares at or above a fixed string, requires the given
   // socket to be connected already, throwing SocketException if it is not.
   String javaVersion = System.getProperty(decodeString(""));
   if ((javaVersion.compareTo(decodeString("")) >= 0) &&
        (socket.isConnected() == false))
      throw new SocketException (decodeString(""));


    this.socket = socket;
    this.config = config;
    // autoClose decides whether close() reaches the wrapped socket; it is passed negated to the
    // connection in ensureConnected.
    this.closeSocket = autoClose;
  }

  SSLSocketImpl(String host, int port, SSLConfig config) throws IOException, UnknownHostException {
    // These constructors open a new TCP connection at once, so DNS and connect failures surface
    // here; client mode and session creation keep their defaults of true.
    socket = new Socket(host, port);
    this.config = config;
  }

  SSLSocketImpl(InetAddress host, int port, SSLConfig config) throws IOException, UnknownHostException {
    socket = new Socket(host, port);
    this.config = config;
  }
  SSLSocketImpl(String host, int port, InetAddress clientAddress, int clientPort, SSLConfig config) throws IOException, UnknownHostException {
    socket = new Socket(host, port, clientAddress, clientPort);
    this.config = config;
  }

  SSLSocketImpl(InetAddress host, int port, InetAddress clientAddress, int clientPort, SSLConfig config) throws IOException, UnknownHostException {
    socket = new Socket(host, port, clientAddress, clientPort);
    this.config = config;
  }

  SSLSocketImpl(SSLConfig config) {
    // Creates an unconnected socket; the caller must call connect(...) before a handshake can
    // succeed.
    socket = new Socket();
    this.config = config;
  }

  /**
   * create SSLite connection
   *
   * @throws IOException 
   */
  synchronized void ensureConnected() throws IOException {
    if (connection == null) {
      try {
        // Synchronized so that only one connection is ever built; passes this socket so the
        // connection can call back into it, and the server flag is the inverse of useClientMode.
        connection = new SSLiteConnection(socket, !closeSocket, config, !useClientMode, this);
      } catch (SSLiteException e) {
        // Reasons 1 and 2 become SSLHandshakeException with a message from errorMessages when the
        // alert code is between 1 and the table length, or a fixed message otherwise; every other
        // reason becomes SSLProtocolException.
        if (e.reason == 1 || e.reason == 2) {
          throw new SSLHandshakeException(
              (e.alert >= 1 && e.alert <= errorMessages.length) ? errorMessages[e.alert - 1] : decodeString(""));
        } else {
          if (e.reason == 4) {
            throw new SSLProtocolException(decodeString(""));
          } else {
            throw new SSLProtocolException(decodeString(""));
          }
        }
      }
    }
  }

  /**
   * close SSLite connection.
   *
   * @throws IOException 
   */
  public synchronized void close() throws IOException {
    // Once a connection exists, closing is left to it, and it was told at creation whether to keep
    // the socket open; without one, the raw socket is closed only when closeSocket is set.
    if (connection != null) {
      connection.close();
    } else if (closeSocket) {
      socket.close();
    }
  }

  /**
   * list cipher suites available (not nec. enabled connection)
   */
  public String[] getSupportedCipherSuites() {
    return config.getSupportedCipherSuites();
  }

  /**
   * currently enabled cipher suites
   */
  public String[] getEnabledCipherSuites() {
    return config.getEnabledCipherSuites();
  }

  /**
   * set currently enabled cipher suites
   * @param suites  suites to enable
   */
  public void setEnabledCipherSuites(String suites[]) {
    // A null array is rejected here before it reaches the config; protocols are checked the same
    // way below.
    if (suites == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    config.setEnabledCipherSuites(suites);
  }

  /**
   * list protocol suites.
   */
  public String[] getSupportedProtocols() {
    return config.getSupportedProtocols();
  }

  /**
   * currently enabled protocols.
   */
  public String[]  getEnabledProtocols() {
    return config.getEnabledProtocols();
  }

  /**
   * set enabled protocols.
   */
  public void setEnabledProtocols(String protocols[])throws IllegalArgumentException {
    if (protocols == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    config.setEnabledProtocols(protocols);
  }

  /**
   * client authentication requested
   */
  public  void setWantClientAuth(boolean flag) {
    config.setWantClientAuth(flag);
  }

  /**
   * client authentication requested
   */
  public  boolean getWantClientAuth() {
    return config.getWantClientAuth();
  }

  /**
   * retrieve current session.
   */
  public synchronized SSLSession getSession() {
    try {
      // Builds the connection so the handshake can fill in session; if that throws, the exception
      // is dropped and the current session, possibly null, is returned.
      ensureConnected();
    } catch (IOException e) {}
      return session;
  }

  /**
   * handshake listeners
   */
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    if (listener != null) {
      if (handshakeListeners == null) {
        // Created on the first add with capacity 1, growing by 2; stays null while no listener is
        // registered.
        handshakeListeners = new Vector(1, 2);
      }
      handshakeListeners.addElement(listener);
    } else {
      throw new IllegalArgumentException(decodeString(""));
    }
  }

  /**
   * remove listeners
   */
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    if (handshakeListeners == null) {
      // Throws both when nothing was ever added and when the given listener is not registered; the
      // Vector is reset to null once it empties.
      throw new IllegalArgumentException(decodeString(""));
    }
    if (!handshakeListeners.removeElement(listener)) {
      throw new IllegalArgumentException(decodeString(""));
    }
    if (handshakeListeners.isEmpty())
      handshakeListeners = null;
  }


  /**
   * start handshake on a new connection, or again on the existing one.
   */
  public synchronized void startHandshake() throws IOException {
    // The first call only builds the connection; later calls ask the existing connection to
    // handshake again using the current config.
    if (connection == null) {
      ensureConnected();
    } else {
      connection.startHandshake(config);
    }
  }

  /**
   * set IsClient
   */

  public synchronized void setUseClientMode(boolean mode) {
    // The mode is fixed once the connection exists, because it was passed into the connection's
    // constructor.
    if (connection == null) {
      useClientMode = mode;
    } else {
      throw new IllegalArgumentException(decodeString(""));
    }
  }

  /**
   * IsClient
   */
  public synchronized boolean getUseClientMode() {
    return useClientMode;
  }

  /**
   * set Client Authorisation
   */
  public synchronized void setNeedClientAuth(boolean need) {
    config.setNeedClientAuth(need);
  }

  /**
   * Client Authorisation
   */
  public synchronized boolean getNeedClientAuth() {
    return config.getNeedClientAuth();
  }

  /**
   * set Session Creation
   */
  public synchronized void setEnableSessionCreation(boolean flag) {
    enableSessionCreation = flag;
  }

  /**
   * Session Creation
   */
  public synchronized boolean getEnableSessionCreation() {
    return enableSessionCreation;
  }

  /**
   * input stream from connection
   *
   * @throws IOException 
   */
  public synchronized InputStream getInputStream() throws IOException {
    if (inputStream == null) {
      // Picks SocketInputStream only when the raw socket's stream is a FileInputStream; if
      // building it throws anything, NonFileSocketInputStream is used instead, and the stream is
      // cached for later calls.
      if (socket.getInputStream() instanceof FileInputStream)
        try {
          inputStream = new SocketInputStream(this);
        } catch (Throwable t) {
          inputStream = null;
        }

      if (inputStream == null)
        inputStream = new NonFileSocketInputStream(this);
    }

    return inputStream;
  }

  /**
   * output stream from connection
   *
   * @throws IOException 
   */
  public synchronized OutputStream getOutputStream() throws IOException {
    if (outputStream == null) {
      // Same choice as getInputStream: SocketOutputStream for a FileOutputStream, otherwise or on
      // any failure NonFileSocketOutputStream, cached after the first call.
      if (socket.getOutputStream() instanceof FileOutputStream)
        try {
          outputStream = new SocketOutputStream(this);
        } catch (Throwable t) {
          outputStream = null;
        }

      if (outputStream == null)
        outputStream = new NonFileSocketOutputStream(this);
    }

    return outputStream;
  }



  /**
   * set timeout on internal socket.
   *
   * @throws SocketException 
   */
  public synchronized void setSoTimeout(int timeout) throws SocketException {
    // Like the option and address methods below, this goes to the connection once it exists and to
    // the raw socket before that, so values set early apply to the socket the connection is built
    // on.
    if (connection != null)
      connection.setSoTimeout(timeout);
    else
      socket.setSoTimeout(timeout);
  }

  /**
   * get timeout from  internal socket.
   *
   * @throws SocketException 
   */
  public synchronized int getSoTimeout() throws SocketException {
    return (connection != null) ? connection.getSoTimeout() : socket.getSoTimeout();
  }

  public boolean getTcpNoDelay() throws SocketException {
    return (connection != null) ? connection.getTcpNoDelay() : socket.getTcpNoDelay();
  }

  public void setTcpNoDelay(boolean on) throws SocketException{
    if (connection != null) {
      connection.setTcpNoDelay(on);
    } else {
      socket.setTcpNoDelay(on);
    }
  }

  public void setSoLinger(boolean on, int linger) throws SocketException {
    if (connection != null) {
      connection.setSoLinger(on, linger);
    } else {
      socket.setSoLinger(on, linger);
    }
  }

  public int getSoLinger() throws SocketException {
    return (connection != null) ? connection.getSoLinger() : socket.getSoLinger() ;
 }

  public InetAddress getInetAddress() {
    return (connection != null) ? connection.getInetAddress() : socket.getInetAddress();
  }

  public InetAddress getLocalAddress() {
    return (connection != null) ? connection.getLocalAddress() : socket.getLocalAddress();
  }

  public int getPort() {
    return (connection != null) ? connection.getPort() : socket.getPort();
  }
  public int getLocalPort() {
    return (connection != null) ? connection.getLocalPort() : socket.getLocalPort();
  }

  public boolean getKeepAlive() throws SocketException {
    return (connection != null) ? connection.getKeepAlive() : socket.getKeepAlive();
  }

  public int getReceiveBufferSize() throws SocketException {
    return (connection != null) ? connection.getReceiveBufferSize() : socket.getReceiveBufferSize();
  }

  public int getSendBufferSize() throws SocketException {
    return (connection != null) ? connection.getSendBufferSize() : socket.getSendBufferSize();
  }

  public void setKeepAlive(boolean on) throws SocketException {
    if (connection != null){
      connection.setKeepAlive(on);
    } else {
      socket.setKeepAlive(on);
    }
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    if (connection != null) {
      connection.setReceiveBufferSize(size);
    } else {
      socket.setReceiveBufferSize(size);
    }
  }

  public void setSendBufferSize(int size) throws SocketException {
    if (connection != null) {
      connection.setSendBufferSize(size);
    } else {
      socket.setSendBufferSize(size);
    }
  }

  public void shutdownInput()throws IOException {
    // Half-closing is not offered; both shutdown methods always throw
    // UnsupportedOperationException.
    throw  new UnsupportedOperationException(decodeString(""));
  }
  public void shutdownOutput()throws IOException {
    throw new UnsupportedOperationException(decodeString(""));
  }


  public void bind(SocketAddress addr) throws IOException {
    if (connection != null) {
      connection.bind(addr);
    } else {
      socket.bind(addr);
    }
  }

  public void connect(SocketAddress addr)throws IOException {
    // A timeout of 0 means Socket.connect waits without limit.
    connect(addr, 0);
  }

  public void connect(SocketAddress addr, int timeout) throws IOException{
    // Only InetSocketAddress is accepted; any other SocketAddress gets a SocketException before
    // either target is touched.
    if (!(addr instanceof  InetSocketAddress)) throw new SocketException(decodeString(""));

    if (connection != null) {
      connection.connect(addr, timeout);
    } else {
      socket.connect(addr, timeout);
    }
  }

  public SocketChannel getChannel() {
    return (connection != null) ? connection.getChannel() : socket.getChannel();
  }

  public SocketAddress getLocalSocketAddress() {
    return (connection != null) ? connection.getLocalSocketAddress() : socket.getLocalSocketAddress();
  }

  public boolean getOOBInline() throws SocketException {
    // Out-of-band data is not offered; the three urgent-data methods always throw SocketException.
    throw new SocketException(decodeString(""));
  }

  public void setOOBInline(boolean on) throws SocketException{
    throw new SocketException(decodeString(""));
  }

  public void sendUrgentData(int data) throws SocketException {
    throw new SocketException(decodeString(""));
  }

  public SocketAddress getRemoteSocketAddress() {
    return (connection != null) ? connection.getRemoteSocketAddress() : socket.getRemoteSocketAddress();
  }

  public boolean getReuseAddress() throws SocketException {
    return (connection != null) ? connection.getReuseAddress() : socket.getReuseAddress();
  }

  public void setReuseAddress(boolean on) throws SocketException {
    if (connection != null) {
      connection.setReuseAddress(on);
    } else {
      socket.setReuseAddress(on);
    }
  }

  public int getTrafficClass() throws SocketException {
    return  (connection != null) ? connection.getTrafficClass() : socket.getTrafficClass();
  }

  public void setTrafficClass(int tc) throws SocketException{
    if (connection != null) {
      connection.setTrafficClass(tc);
    } else {
      socket.setTrafficClass(tc);
    }
  }

  public boolean isBound() {
    return (connection != null) ? connection.isBound() : socket.isBound();
  }

  public boolean isClosed() {
    return (connection != null) ? connection.isClosed() : socket.isClosed();
  }
  public boolean isConnected() {
    return (connection != null) ? connection.isConnected() : socket.isConnected();
  }
  public boolean isInputShutdown() {
    return (connection != null) ? connection.isInputShutdown() : socket.isInputShutdown();
  }
  public boolean isOutputShutdown() {
    return (connection != null) ? connection.isOutputShutdown() : socket.isOutputShutdown();
  }

    public String toString() {
      return (connection != null) ? connection.toString() : socket.toString();
    }
    
    // XORs every character with a repeating five-value key
    private static String decodeString(String asciihex){
		char [] chars = asciihex.toCharArray();
		int len = chars.length;
		int i = 0;
		// For length 1 the loop starts straight at the XOR step; for longer input it first passes
		// the end check. Each pass XORs the character at index i, increments i and returns once i
		// reaches the length, so every character is changed exactly once.
		boolean checkEnd = len > 1;
		while(true){
			if (checkEnd){
				if (i >= len)
					return new String(chars);
				checkEnd = false;
				continue;
			}
			char [] target = chars;
			int pos = i;
			while(true){
				char ch = target[pos];
				int key;
				// The key depends only on the index modulo 5; for example, index 7 gives 7 % 5 = 2
				// and takes the case-2 key.
				switch (i%5){
					case 0: 
						key = 112; break;
					case 1: 
						key = 74; break;
					case 2: 
						key = 85; break;
					case 3: 
						key = 17; break;
					default: 
						key = 102; break;
				}
				target[pos] = (char) (ch ^ key);
				i++;
				if (len != 0){
					checkEnd = true;
					break;
				}
				target = chars;
				pos = len;
			}
		}
	}
}
