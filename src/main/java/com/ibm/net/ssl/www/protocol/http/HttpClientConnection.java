/*
 * Manages one client socket that sends HTTP requests and reads their responses, either through a
 * proxy or directly, and parks idle connections in a shared keep-alive cache so they can be
 * reused. Callers get an instance from obtain or getConnection, which either reuses a cached
 * connection for the URL or builds a new one whose constructor connects at once. A request is
 * written with sendRequest or sendRequestWithBody, and readResponse then parses the headers,
 * decides keep-alive and wraps the input stream so the body length is bounded. Finally, release
 * either caches the connection or closes it. All instances share the cache, the keep-alive switch
 * and the parsed non-proxy host list.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import com.ibm.net.ssl.www.protocol.https.HeaderTable;
import com.ibm.net.ssl.www.protocol.https.HostListException;
import com.ibm.net.ssl.www.protocol.https.NonProxyHostList;

public class HttpClientConnection extends NetworkClient
{
  /**
   * Set when obtain hands out a cached connection, and cleared before each reconnect attempt.
   */
  protected boolean reused = false;
  /**
   * Stops the same connection from being put into the cache twice. cacheConnection sets it and
   * obtain clears it on reuse, both while holding this object's lock.
   */
  private boolean inCache;
  /**
   * Holds the last headers sent, so that a failed read can resend the request once, together with
   * requestBody.
   */
  HeaderTable request;
  RequestBody requestBody = null;
  /**
   * Becomes true after one resend, so a second failure is thrown instead of retried. It is reset
   * after a keep-alive body stream is set up.
   */
  boolean retrying = false;
  private static NonProxyHostList nonProxyHosts = null;
  /**
   * Holds the raw host list that nonProxyHosts was built from, so the list is parsed again only
   * when the setting changes.
   */
  private static String lastNonProxyHosts = null;
  private static final int CONNECTION_LIMIT = 100;
  static final int DEFAULT_HTTP_PORT = 80;
  public static String proxyHost = null;
  public static int defaultPort = DEFAULT_HTTP_PORT;
  private String lastProxyHost = null;
  private int lastProxyPort = -1;
  protected boolean direct;
  public boolean usingProxy = false;
  protected String hostAddress;
  protected int port;
  protected static KeepAliveCache connectionCache = new KeepAliveCache();
  private static boolean keepAliveEnabled = true;

  /**
   * Set from the response headers. While it is true, connect() returns without opening a new
   * socket.
   */
  volatile boolean keepAlive = false;
  /**
   * Counts the requests still allowed on this socket. It stays -1 until a response sets it, and
   * release decrements it and caches the connection only while the value stays above zero.
   */
  int maxRequests = -1;
  int keepAliveTime = 0;
  protected URL url;
  public boolean released = false;

  static
  {
    // Boolean.valueOf is true only for "true" in any case, so any other value that is present
    // turns keep-alive off, and an absent value leaves it on.
    String setting = (String)AccessController.doPrivileged(new KeepAliveEnabledAction());
    if (setting != null)
      keepAliveEnabled = Boolean.valueOf(setting).booleanValue();
    else
      keepAliveEnabled = true;
  }

  protected int getDefaultPort() {
    return DEFAULT_HTTP_PORT;
  }

  public static synchronized void resetCache()
  {
  }

  int getKeepAliveTime()
  {
    return this.keepAliveTime;
  }

  private String getProxyHost()
  {
    // Falls back to a second lookup when the first finds nothing. An empty string counts as no
    // proxy.
    String host = (String)AccessController.doPrivileged(new ProxyHostAction(this));
    if (host == null) {
      host = (String)AccessController.doPrivileged(new ProxyHostFallbackAction(this));
    }

    if ((host != null) && (host.length() == 0)) host = null;
    return host;
  }

  private int getProxyPort()
  {
    // The privileged action reports its result through this one-element array, and the value stays
    // 0 if nothing is written to it.
    int[] portHolder = new int[1];
    portHolder[0] = 0;

    AccessController.doPrivileged(new ProxyPortAction(this, portHolder));

    return portHolder[0];
  }

  public boolean isKeepAliveEnabled() {
    return keepAliveEnabled;
  }

  private boolean isNonProxyHost(String host)
  {
    // Locking on the class guards the two static fields shared by all instances.
    synchronized (getClass())
    {
      String hosts = (String)AccessController.doPrivileged(new NonProxyHostsAction(this));

      if (hosts == null) {
        nonProxyHosts = null;
      }
      else if (!hosts.equals(lastNonProxyHosts)) {
        NonProxyHostList hostList = new NonProxyHostList();
        StringTokenizer tokenizer = new StringTokenizer(hosts, "", false);
        try {
          while (tokenizer.hasMoreTokens()) {
            // Tokens are lowercased; connect passes a lowercased host name. A HostListException
            // stops adding tokens, but the partial list is still installed.
            hostList.put(tokenizer.nextToken().toLowerCase(), Boolean.TRUE);
          }
        } catch (HostListException e) {
          System.err.println(new StringBuffer().append(decryptString("")).append(e).toString());
        }
        nonProxyHosts = hostList;
      }

      // This is updated even when the setting is null, so a setting that appears later still
      // triggers a rebuild.
      lastNonProxyHosts = hosts;
    }
    if (nonProxyHosts == null) {
      return false;
    }

    return nonProxyHosts.get(host) != null;
  }

  protected HttpClientConnection()
  {
  }

  private HttpClientConnection(URL url) throws IOException {
    this(url, null, -1, false);
  }

  protected HttpClientConnection(URL url, boolean direct)
    throws IOException
  {
    this(url, null, -1, direct);
  }

  public HttpClientConnection(URL url, String host, int proxyPort) throws IOException {
    this(url, host, proxyPort, false);
  }

  /**
   * A negative proxyPort becomes the default port, so (url, host, -1) gives lastProxyPort 80. A
   * direct connection leaves lastProxyHost null. The host is resolved to a numeric address, or
   * kept as written if DNS fails, and the connection opens before the constructor returns.
   */
  private HttpClientConnection(URL url, String host, int proxyPort, boolean direct) throws IOException {
    this.direct = direct;
    if (!direct) {
      this.lastProxyHost = host;
      this.lastProxyPort = (proxyPort < 0 ? getDefaultPort() : proxyPort);
    }
    try
    {
      this.hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
    } catch (UnknownHostException e) {
      this.hostAddress = url.getHost();
    }
    this.url = url;
    this.port = url.getPort();
    if (this.port == -1) {
      this.port = getDefaultPort();
    }
    connect();
  }

  public static HttpClientConnection getConnection(URL url)
    throws IOException
  {
    return getConnection(url, true);
  }

  public static HttpClientConnection getConnection(URL url, boolean useCache)
    throws IOException
  {
    return obtain(url, null, -1, useCache);
  }

  /**
   * Cached connections are keyed by URL alone, so host and proxyPort only matter when a new
   * connection is built. A reused connection still passes the security manager's connect check,
   * and its url is replaced so later request lines use the new one.
   */
  public static HttpClientConnection obtain(URL url, String host, int proxyPort, boolean useCache) throws IOException {
    HttpClientConnection connection = null;
    if (useCache) {
      connection = connectionCache.get(url, null);
      if (connection != null) {
        synchronized (connection) {
          connection.reused = true;
          connection.inCache = false;
        }
      }
    }

    if (connection == null) {
      connection = new HttpClientConnection(url, host, proxyPort);
    } else {
      SecurityManager securityManager = System.getSecurityManager();
      if (securityManager != null) {
        securityManager.checkConnect(url.getHost(), url.getPort());
      }
      connection.url = url;
    }
    return connection;
  }

  /**
   * For example, maxRequests 5 from the headers becomes 4 and the connection is cached, while 1
   * becomes 0 and -1 becomes -2, and both are closed. An error on the print stream also forces a
   * close.
   */
  public void release()
  {
    if (this.released) {
      return;
    }
    this.maxRequests -= 1;
    if ((this.maxRequests > 0) && (isKeepAlive()) && (!this.printStream.checkError()))
    {
      cacheConnection();
    }
    else closeConnection();
  }

  protected synchronized void cacheConnection()
  {
    if (this.inCache) {
      return;
    }
    this.inCache = true;
    connectionCache.put(this.url, null, this);
  }

  /**
   * This closes whichever connection the cache holds for this URL, which may not be this instance.
   */
  public void closeCachedConnection()
  {
    HttpClientConnection cached = connectionCache.get(this.url, null);
    if (cached != null)
      cached.closeConnection();
  }

  public void openConnection(String host, int port)
    throws IOException
  {
    // The output is buffered without auto-flush, so each send method flushes it explicitly. The
    // encoding-aware PrintStream is chosen only when a system property compares at or above a
    // constant. TCP_NODELAY sends small request writes without delay.
    this.socket = createSocket(host, port);
    try {
      if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0)
        this.printStream = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false, this.encoding);
      else
        this.printStream = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false);
    } catch (UnsupportedEncodingException e) {
      throw new InternalError(new StringBuffer().append(this.encoding).append(decryptString("")).toString());
    }

    this.socket.setTcpNoDelay(true);
  }

  /**
   * Returns false here, so the retry paths skip owner.tunnelWithAuth() unless a subclass returns
   * true.
   */
  public boolean isPersistent()
  {
    return false;
  }

  public boolean isReused() {
    return this.reused;
  }

  public void resetConnection()
    throws IOException, UnknownHostException
  {
  }

  /**
   * Runs the connect action with this code's privileges and rethrows its checked exception as the
   * IOException it is cast to.
   */
  private synchronized void connectPrivileged(String host, int port)
    throws IOException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedConnectAction(this, host, port));
    } catch (PrivilegedActionException e) {
      throw ((IOException)e.getException());
    }
  }

  private void connectDirectly(String host, int port) throws IOException, UnknownHostException {
    // Calls NetworkClient's openConnection directly, skipping this class's override that builds
    // the encoding-aware print stream.
    super.openConnection(host, port);
  }

  private synchronized void connectPrivilegedProxy(String host, int port) throws IOException
  {
    try {
      AccessController.doPrivileged(new PrivilegedConnectAction(this, host, port));
    }
    catch (PrivilegedActionException e) {
      throw ((IOException)e.getException());
    }
  }

  private boolean isLoopbackAddress(String host)
  {
    // Null and empty hosts return false, and a host equal to a constant name is accepted at once.
    // Otherwise the host is parsed as dotted decimal parts, each at most 255, with the first part
    // 127, and four parts are needed to pass the final check.
    if ((host == null) || (host.length() == 0)) {
      return false;
    }
    if (host.equalsIgnoreCase(decryptString("")))
      return true;
    if (!Character.isDigit(host.charAt(0)))
      return false;
    boolean firstPart = true;
    int parts = 0;
    char[] chars = host.toCharArray();
    for (int j = 0; j < chars.length; j++)
    {
      char c = chars[j];
      if ((c < '0') || (c > '9'))
        return false;
      int octet = 0;
      while (c != '.')
      {
        if ((c < '0') || (c > '9'))
          return false;
        // 48 is '0', so "127" builds 1, then 12, then 127.
        octet = octet * 10 + c - 48;
        j++;
        if (j >= chars.length)
          break;
        c = chars[j];
      }

      if (octet > 255)
        return false;
      // the first part must be 127
      if (firstPart) {
        firstPart = false;
        if (octet != 127) {
          return false;
        }
      }
      parts++;
    }
    if ((parts != 4) || (host.endsWith(""))) {
      return false;
    }
    return true;
  }

  /**
   * The first proxy choice that applies is used. A proxy already chosen is used unless the host is
   * loopback. Next comes the configured proxy, unless the connection is direct, loopback or listed
   * as a non-proxy host by name or by address. Otherwise the socket connects straight to the host.
   * A failed proxy connection is swallowed and falls through to the direct path. The two branches
   * differ only in which connect helpers they call.
   */
  protected synchronized void connect() throws IOException
  {
    SecurityManager securityManager = System.getSecurityManager();
    if (securityManager != null) {
      securityManager.checkConnect(this.hostAddress, this.port);
    }

    if (this.keepAlive) {
      return;
    }

    if (this.url.getHost() == null) {
      throw new UnknownHostException(new StringBuffer().append(decryptString("")).append(this.url).toString());
    }

    // Lowercased to match the lowercased non-proxy list.
    String host = this.url.getHost().toLowerCase();
    boolean loopback = isLoopbackAddress(host);

    if ((!this.url.getProtocol().equals(decryptString(""))) && (!this.url.getProtocol().equals(decryptString("")))) {
      if ((this.lastProxyHost != null) && (!loopback)) {
        connectPrivilegedProxy(this.lastProxyHost, this.lastProxyPort);
        this.usingProxy = true;
        return;
      }
      String proxy = getProxyHost();
      if ((proxy != null) && (!this.direct) && (!loopback) && (!isNonProxyHost(host)) && (!isNonProxyHost(this.hostAddress)))
        try
        {
          int proxyPort = getProxyPort();
          connectPrivilegedProxy(proxy, proxyPort);
          // Remembering the proxy lets a reconnect during a retry reuse it without reading the
          // settings again.
          this.lastProxyHost = proxy;
          this.lastProxyPort = proxyPort;
          this.usingProxy = true;
          return;
        } catch (IOException e) {
        }
      super.openConnection(this.hostAddress, this.port);
      this.usingProxy = false;
      return;
    }
    if ((this.lastProxyHost != null) && (!loopback)) {
      connectPrivileged(this.lastProxyHost, this.lastProxyPort);
      this.usingProxy = true;
      return;
    }
    String proxy = getProxyHost();
    if ((proxy != null) && (!this.direct) && (!loopback) && (!isNonProxyHost(host)) && (!isNonProxyHost(this.hostAddress)))
      try
      {
        int proxyPort = getProxyPort();
        connectPrivileged(proxy, proxyPort);
        this.lastProxyHost = proxy;
        this.lastProxyPort = proxyPort;
        this.usingProxy = true;
        return;
      } catch (IOException e) {
      }
    openConnection(this.hostAddress, this.port);
    this.usingProxy = false;
  }

  public String getRequestFile()
    throws IOException
  {
    // An empty path becomes "". Through a proxy, the path is prefixed with the protocol, host and
    // any explicit port, which gives the absolute form a proxy needs.
    String file = this.url.getFile();
    if ((file == null) || (file.length() == 0)) {
      file = "";
    }
    if (usingProxy) {
      String prefix = new StringBuffer().append(this.url.getProtocol()).append(decryptString("")).append(this.url.getHost()).toString();
      if (this.url.getPort() != -1) {
        prefix = new StringBuffer().append(prefix).append("").append(this.url.getPort()).toString();
      }
      file = new StringBuffer().append(prefix).append(file).toString();
    }
    // 10 is '\n'. A newline would end the request line early, so such a path is rejected.
    if (file.indexOf(10) == -1)
      return file;
    throw new MalformedURLException(decryptString(""));
  }

  public void sendRequest(HeaderTable headers)
    throws IOException
  {
    this.request = headers;
    this.request.print(this.printStream);
    this.printStream.flush();
  }

  public void sendRequestWithBody(HeaderTable headers, RequestBody body)
    throws IOException
  {
    this.request = headers;
    this.request.print(this.printStream);
    this.requestBody = body;
    if (this.requestBody != null) this.requestBody.writeTo(this.printStream);
    this.printStream.flush();
  }

  /**
   * The BufferedInputStream supports the mark and reset that parseResponseHeaders relies on. An
   * interrupted read is closed and rethrown without a retry. Any other IOException triggers one
   * reconnect and resend of the stored request and body, then a recursive read.
   */
  public boolean readResponse(HeaderTable headers, ResponseState state, SecureHttpURLConnection owner) throws IOException {
    try {
      this.inputStream = this.socket.getInputStream();
      this.inputStream = new BufferedInputStream(this.inputStream);
      return parseResponseHeaders(headers, state, owner);
    }
    catch (InterruptedIOException e) {
      closeConnection();
      throw e;
    }
    catch (IOException e) {
      closeConnection();
      this.reused = false;
      if ((this.retrying) || (this.request == null))
        throw e;
      this.retrying = true;
      connect();
      if (isPersistent()) {
        owner.tunnelWithAuth();
      }
      resetConnection();
      sendRequestWithBody(this.request, this.requestBody);
      return readResponse(headers, state, owner);
    }
  }

  public int setReadTimeout(int timeout)
    throws SocketException
  {
    // Returns the old timeout so the caller can restore it.
    int previous = this.socket.getSoTimeout();
    this.socket.setSoTimeout(timeout);
    return previous;
  }

  private boolean parseResponseHeaders(HeaderTable headers, ResponseState state, SecureHttpURLConnection owner) throws IOException
  {
    // These values are cleared first, so a response without keep-alive headers cannot inherit
    // limits from an earlier one.
    this.maxRequests = -1;
    this.keepAliveTime = 0;

    String connectionHeader = null;
    boolean hasStatusLine = false;

    byte[] head = new byte[8];
    try {
      int bytesRead = 0;
      // The first 8 bytes are only peeked at. reset rewinds to the mark, so the header parser
      // still sees the whole status line.
      this.inputStream.mark(10);
      while (bytesRead < 8) {
        int n = this.inputStream.read(head, bytesRead, 8 - bytesRead);
        if (n < 0) {
          break;
        }
        bytesRead += n;
      }

      // the reply has a status line if it starts with "HTTP/1."
      hasStatusLine = (head[0] == 72) && (head[1] == 84) && (head[2] == 84) && (head[3] == 80) && (head[4] == 47) && (head[5] == 49) && (head[6] == 46);

      this.inputStream.reset();
      if (hasStatusLine) {
        headers.parse(this.inputStream);

        // Through a proxy, one header is consulted first, and a second one is used when the first
        // is absent.
        if (this.usingProxy) {
          connectionHeader = headers.findValue(decryptString(""));
        }

        if (connectionHeader == null) {
          connectionHeader = headers.findValue(decryptString(""));
        }

        if ((connectionHeader != null) && (connectionHeader.toLowerCase().equals(decryptString("")))) {
          KeepAliveHeaderParser parser = new KeepAliveHeaderParser(headers.findValue(decryptString("")));

          if (parser != null) {
            // When a parameter is missing, maxRequests defaults to 50 through a proxy or 5
            // otherwise, and keepAliveTime defaults to 60 or 5.
            this.maxRequests = parser.getIntParam(decryptString(""), this.usingProxy ? 50 : 5);

            this.keepAliveTime = parser.getIntParam(decryptString(""), this.usingProxy ? 60 : 5);
          }
        }
        else if (head[7] != 48) {
          if (connectionHeader != null)
            this.maxRequests = 1;
          else
            this.maxRequests = 5;
        }
      }
      else if (bytesRead != 8) {
        if ((this.retrying) || (this.request == null))
          throw new SocketException(decryptString(""));
        this.retrying = true;
        closeConnection();
        this.reused = false;
        connect();
        if (isPersistent()) {
          owner.tunnelWithAuth();
        }
        resetConnection();
        sendRequestWithBody(this.request, this.requestBody);
        return readResponse(headers, state, owner);
      }
      else {
        headers.add(decryptString(""), decryptString(""));
      }
    } catch (IOException e) {
      throw e;
    }

    int responseCode = -1;
    try {
      // For "HTTP/1.1 200 OK", the first space is at index 8, spaces are skipped to index 9, and
      // "200" is parsed. Any failure leaves -1.
      String statusLine = headers.getValue(0);
      int k = statusLine.indexOf(32);
      while (statusLine.charAt(k) == ' ') k++;
      responseCode = Integer.parseInt(statusLine.substring(k, k + 3));
    } catch (Exception e) {
    }
    if (responseCode == 100) {
      // A 100 response is followed by the real response on the same stream, so its headers are
      // dropped and parsing starts again.
      headers.consume();
      return parseResponseHeaders(headers, state, owner);
    }

    int contentLength = -1;
    String transferEncoding = null;
    try {
      transferEncoding = headers.findValue(decryptString(""));
    } catch (Exception e) {
    }
    if ((transferEncoding != null) && (transferEncoding.equalsIgnoreCase(decryptString("")))) {
      // A chunked body marks its own end, so the connection stays alive, and the allowance becomes
      // at least 1 if no header set it.
      this.inputStream = new ChunkedInputStream(this.inputStream, this, headers);
      if (this.maxRequests < 0)
        this.maxRequests = 1;
      this.keepAlive = true;
      this.retrying = false;
    } else {
      try {
        contentLength = Integer.parseInt(headers.findValue(decryptString("")));
      }
      catch (Exception e)
      {
      }
      // Without chunking, keep-alive also needs a known length, or a 304 or 204 reply, which has
      // no body. For example, maxRequests 5 with length 120 keeps the connection alive.
      if ((this.maxRequests > 1) && ((contentLength >= 0) || (responseCode == 304) || (responseCode == 204)))
      {
        this.keepAlive = true;
      }
      else if (this.keepAlive) {
        this.keepAlive = false;
      }
    }
    if (contentLength > 0) {
      state.classify(this.url.getFile(), headers.findValue(decryptString("")));

      state.setRange(0, contentLength);
      if (isKeepAlive()) {
        // The keep-alive stream receives this connection; the fixed-length stream does not.
        this.inputStream = new ContentLengthInputStream(this.inputStream, state, this);

        this.retrying = false;
      } else {
        this.inputStream = new FixedLengthInputStream(this.inputStream, state);
      }
    } else {
      // With no positive length, the cache state for this response is aborted. The method returns
      // whether a status line was seen.
      CacheManager.instance.abort(state);
    }
    return hasStatusLine;
  }

  public synchronized InputStream getInputStream() {
    return this.inputStream;
  }

  public OutputStream getOutputStream() {
    return this.printStream;
  }

  public String toString() {
    return new StringBuffer().append(getClass().getName()).append("").append(this.url).append("").toString();
  }

  public final boolean isKeepAlive() {
    // Both the global switch and the last response must allow keep-alive.
    return (isKeepAliveEnabled()) && (this.keepAlive);
  }

  protected void finalize()
    throws Throwable
  {
  }

  public void closeConnection()
  {
    try {
      // keepAlive is cleared first so that a later connect() opens a new socket. Errors from close
      // are ignored.
      this.keepAlive = false;
      this.socket.close();
    }
    catch (Exception e)
    {
    }
  }

  public String getCachedProxyHost()
  {
    // Returns null when the connection is direct, even if a proxy was tried and failed.
    if (!this.usingProxy) {
      return null;
    }
    return this.lastProxyHost;
  }

  public int getCachedProxyPort()
  {
    return this.lastProxyPort;
  }

  static void connectOn(HttpClientConnection connection, String host, int port) throws IOException, UnknownHostException
  {
    connection.connectDirectly(host, port);
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String value)
  {
    char[] chars = value.toCharArray();

    int length = chars.length;
    int k = 0;

    do {
      // XOR with the same key undoes itself, so applying it twice returns the input.
      chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 75 : k % 5 == 1 ? 14 : k % 5 == 2 ? 61 : k % 5 == 3 ? 20 : 123));
      k++;
    } while (k < length);

    return new String(chars);
  }

}
