package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.CredentialProvider;
import com.ibm.net.ssl.www.protocol.https.HeaderTable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * An HTTP URL connection with HTTP basic, digest, and negotiate authentication support.
 * <p>
 * This implementation utilizes a cache for authentication information. Entries in the cache are
 * reused on subsequent requests.
 */
public class SecureHttpURLConnection extends HttpURLConnection {

    // The java properties version.
    final static String javaVersion;

    public final static String userAgent;

    final static int defaultMaxRedirects = 20;

    // The number of request attempts allowed.
    final static int maxRedirects = ((Integer) AccessController.doPrivileged(new MaxRedirectsAction())).intValue();

    // Whether proxy authorization information is cached.
    final static boolean proxyAuthCacheEnabled;

    // Whether server authorization information is cached.
    final static boolean serverAuthCacheEnabled;

    private static boolean debugEnabled = false;

    // String representation of blank string.
    final static String blankValue = "";

    // String representation of blank string.
    final static String blankText = "";

    // Headers set by application which should not be reported.
    private final static String[] restrictedHeaders;

    // Current client connection.
    protected HttpClientConnection delegate;

    // Output stream of the current client connection.
    protected PrintStream requestStream = null;

    // Provides application hook for challenge/response authentication.
    private static CredentialProvider credentialProvider;

    private HeaderTable requestHeaders; // Headers sent to the server.

    String challengeLocations; // Space-separated locations from the server challenge.

    AuthState authState; // Authentication state machine.

    // Proxy authorization headers retrieved from cache.
    CacheEntry proxyAuth = null;

    // Server authorization headers retrieved from cache.
    CacheEntry serverAuth = null;

    // Whether authentication information from the response may still be cached.
    boolean responseRetained = true;

    // Indicates the authentication request should be re-sent.
    private boolean serverRetryPending = false; // Used for Negotiate only.

    private boolean proxyRetryPending = false; // Used for Negotiate only.

    private boolean firstServerAttempt = true; // Used for Negotiate only.

    private boolean firstProxyAttempt = true; // Used for Negotiate only.

    Object authToken;

    // Request tracked with the cache manager.
    protected ResponseState cacheRequest;

    private HeaderTable responseHeaders; // Headers returned by server.

    private InputStream responseStream = null; // Stream returned by server.

    // Buffered request body.
    private RequestBody requestBody = null;

    // Indicates request headers which have been prepared.
    private boolean headersSent = false;

    // Indicates whether request has been re-sent to HTTP server or proxy.
    private boolean reconnectRequested = false;

    // Local follow-redirects setting.
    private boolean followRedirectsFlag = true;

    // Exception that occurred during getInputStream processing.
    private Exception pendingException = null;

    // Destination for response discard function.
    byte[] discardBuffer = new byte[128];

    // Host and port given at construction.
    protected Endpoint endpoint;

    // Drained connection kept for reuse.
    private HttpClientConnection cachedDelegate = null;

    // Initializes values read from system properties.
    static {
        javaVersion = (String) AccessController.doPrivileged(new JavaVersionAction());
        String agentBase = (String) AccessController.doPrivileged(new UserAgentAction());
        String debugProperty = (String) AccessController.doPrivileged(new DebugAction());
        if (null != debugProperty) {
            debugEnabled = debugProperty.equalsIgnoreCase(xorDecode(""));
        }

        if (null == agentBase) {
            userAgent = new StringBuffer().append(xorDecode("")).append(javaVersion).toString();
        } else {
            userAgent = new StringBuffer().append(agentBase).append(xorDecode("")).append(javaVersion).toString();
        }

        // Set caching flags.
        proxyAuthCacheEnabled = ((Boolean) AccessController.doPrivileged(new ProxyAuthCacheAction())).booleanValue();
        serverAuthCacheEnabled = ((Boolean) AccessController.doPrivileged(new ServerAuthCacheAction())).booleanValue();

        // Set restricted headers.
        restrictedHeaders = new String[] { xorDecode(""), xorDecode("") };
    }

    /**
     * Invokes the Authenticator for password authentication.
     */
    private static PasswordAuthentication requestPasswordAuth(String host, InetAddress addr, int port, String protocol, String prompt, String scheme) {
        return (PasswordAuthentication) AccessController.doPrivileged(new RequestPasswordAuthAction(host, addr, port, protocol, prompt, scheme));
    }

    /**
     * Ensures that the header is valid
     * 
     * @exception IllegalArgumentException
     */
    private void validateHeader(String key, String value) {
        // ensure that the key does not have new line char in it
        if (key.indexOf('\n') != -1) {
            throw new IllegalArgumentException(new StringBuffer().append(xorDecode("")).append(key).toString());
        }

        // ensure that the value contains a new line char
        // only if it is followed immediately by a whitespace
        // character
        if (value == null) {
            return;
        }
        for (int i = value.indexOf('\n'); i > -1; i = value.indexOf('\n', i + 1)) {
            if (i + 1 == value.length()) {
                throw new IllegalArgumentException(new StringBuffer().append(xorDecode("")).append(value).toString());
            }
            char ch = value.charAt(i + 1);
            if (ch != ' ' && ch != '\t') {
                throw new IllegalArgumentException(new StringBuffer().append(xorDecode("")).append(value).toString());
            }
        }
    }

    /**
     * Constructs and sends an HTTP request. This method repeats the request if the underlying
     * connection terminates before the data has been written successfully.
     */
    private void sendRequest() throws IOException {
        if (delegate.usingProxy)
            applyProxyAuthHeader(requestHeaders);

        if (!headersSent) {
            if (!reconnectRequested) {
                // Set request line in processed headers.
                String requestLine = new StringBuffer().append(method).append(" ").append(delegate.getRequestFile()).append(" ").append(xorDecode("")).toString();
                requestHeaders.setRequestLine(requestLine, null);
            }

            // Set other header fields if not already set.
            if (!getUseCaches()) {
                requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
                requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
            }

            requestHeaders.setIfAbsent(xorDecode(""), userAgent);
            int port = url.getPort();
            int defaultPort;
            String host = url.getHost();
            if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0)
                defaultPort = url.getDefaultPort();
            else
                defaultPort = endpoint.getDefaultPort();
            if (port != -1 && port != defaultPort)
                host = new StringBuffer().append(host).append("").append(String.valueOf(port)).toString();
            requestHeaders.setIfAbsent(xorDecode(""), host);
            requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
            if ((!reconnectRequested) && delegate.isKeepAliveEnabled()) {
                if (delegate.usingProxy) {
                    requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
                } else {
                    requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
                }
            } else {
                requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
            }

            // Pass conditionals to retrieve cache only if changed since.

            long since = getIfModifiedSince();
            if (since != 0) {
                Date date = new Date(since);
                SimpleDateFormat dateFormat = new SimpleDateFormat(xorDecode(""), Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone(xorDecode("")));
                requestHeaders.setIfAbsent(xorDecode(""), dateFormat.format(date));
            }

            CacheEntry instance = CacheEntry.fromUrl(url);
            if (instance != null && instance.isPreemptive()) {
                requestHeaders.setIfAbsent(instance.getHeaderName(), instance.getHeaderValue(url, method));
                serverAuth = instance;
            }

            if (requestBody != null) {
                // Describe the buffered body in the request headers.

                synchronized (requestBody) {
                    requestBody.close();
                    if (!method.equals(xorDecode(""))) {
                        requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
                    }

                    requestHeaders.setHeader(xorDecode(""), String.valueOf(requestBody.size()));
                }
            }

            headersSent = true;
        }

        // Send request headers and body, if any, to server.

        delegate.sendRequestWithBody(requestHeaders, requestBody);
        if (requestStream.checkError()) {
            String proxyHost = delegate.getCachedProxyHost();
            int proxyPort = delegate.getCachedProxyPort();
            releaseConnection();

            if (reconnectRequested) {
                throw new IOException(xorDecode(""));
            }

            reconnectRequested = true;
            if (proxyHost != null)
                connectViaProxy(url, proxyHost, proxyPort);
            else
                connectTo(url);

            requestStream = (PrintStream) delegate.getOutputStream();
            connected = true;

            responseHeaders = new HeaderTable();
            headersSent = false;
            sendRequest();
        }
    }

    protected void connectTo(URL url) throws IOException {
        connectUrl(url, false);
    }

    protected void connectUrl(URL url, boolean verify) throws IOException {
        delegate = HttpClientConnection.getConnection(url, verify);
    }

    protected void connectViaProxy(URL url, String host, int port) throws IOException {
        connectThroughProxy(url, host, port, false);
    }

    protected void connectThroughProxy(URL url, String host, int port, boolean verify) throws IOException {
        connectHost(url, host, port, verify);
    }

    protected void connectHost(URL url, String host, int port, boolean verify) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkConnect(host, port);
        }

        delegate = HttpClientConnection.obtain(url, host, port, verify);
    }

    /**
     * SecureHttpURLConnection constructor.
     * <p>
     * The specified <i>endpoint</i> is a host and port of a cooperating HTTP server to which this
     * connection is passed. This is useful when the caller wants to specify the connection point
     * explicitly. In this case, <i>aURL</i> should indicate the host in effect.
     *
     * @param aURL
     *                The URL to which this connection is passed to.
     * @param endpoint
     *                A user specified host and port.
     * @exception java.io.IOException
     *                A network problem occured during construction.
     */
    protected SecureHttpURLConnection(URL aURL, Endpoint endpoint) throws IOException {
        super(aURL);

        requestHeaders = new HeaderTable();
        responseHeaders = new HeaderTable();
        this.endpoint = endpoint;
    }

    /**
     * SecureHttpURLConnection constructor.
     * 
     * @param aURL
     *                The URL to which this connection is passed.
     * @param host
     *                A specific host to contact.
     * @param port
     *                A port number used to contact the specified host.
     * @exception java.io.IOException
     *                A network problem occured during construction.
     */
    public SecureHttpURLConnection(URL aURL, String host, int port) throws IOException {
        this(aURL, new Endpoint(host, port));
    }

    /**
     * Establish a CredentialProvider to supply authentication credentials on demand.
     * 
     * @param provider
     *                the new credential provider.
     * @see com.ibm.net.ssl.www.protocol.https.CredentialProvider
     */
    public static void setCredentialProvider(CredentialProvider provider) {
        credentialProvider = provider;
    }

    /**
     * Fetches the contents of a Web page, following redirections as necessary. Limits the redirect
     * depth to prevent a redirection loop from hanging the current thread.
     *
     * @return An input stream for the redirected resource.
     * @param conn
     *                The URL connection which was originally requested.
     * @exception java.io.IOException
     *                The resource could not be opened.
     */
    public static InputStream followRedirects(URLConnection conn) throws IOException {
        int redirectDepth = 0;
        boolean redirect = false;
        InputStream in = null;

        do {
            if (conn instanceof SecureHttpURLConnection)
                ((SecureHttpURLConnection) conn).setInstanceFollowRedirects(false);

            in = conn.getInputStream();
            redirect = false;

            if (conn instanceof SecureHttpURLConnection) {
                SecureHttpURLConnection hconn = (SecureHttpURLConnection) conn;
                int status = hconn.getResponseCode();

                if (status >= 300 && status <= 307 && status != 306 && status != HttpURLConnection.HTTP_NOT_MODIFIED) {

                    URL base = hconn.getURL();
                    String loc = hconn.getHeaderField(xorDecode(""));
                    URL dest = null;

                    if (loc != null)
                        dest = new URL(base, loc);

                    hconn.disconnect();

                    if (dest != null && base.getProtocol().equals(dest.getProtocol()) && base.getPort() == dest.getPort() && sameHost(base, dest) && redirectDepth < 5) {

                        redirect = true;
                        conn = dest.openConnection();
                        ++redirectDepth;
                    } else {
                        throw new SecurityException(xorDecode(""));
                    }
                }
            }
        } while (redirect);

        return in;
    }

    /**
     * Password authentication will only be performed for requests to the same host. This method
     * verifies that redirects will stay within the original host. Host names are compared case
     * insensitively before falling back to a privileged comparison.
     */
    private static boolean sameHost(URL base, URL dest) {
        String baseHost = base.getHost();
        String destHost = dest.getHost();

        if (baseHost == null)
            return (destHost == null);
        if (destHost == null)
            return false;
        if (baseHost.equalsIgnoreCase(destHost))
            return true;

        final boolean[] same = new boolean[1];
        AccessController.doPrivileged(new SameHostAction(baseHost, destHost, same));

        return same[0];
    }

    /**
     * This method indicates that sufficient information has been supplied to connect to a remote
     * server.
     *
     * @exception java.io.IOException
     *                The connection cannot be established.
     */
    public void connect() throws IOException {
        establishConnection();
    }

    /**
     * If the connection is released, it is reused.
     */
    private boolean reuseCachedConnection() {
        if (connected) {
            return true;
        } else if (cachedDelegate != null) {
            delegate = cachedDelegate;
            delegate.released = false;
            cachedDelegate = null;
            return (connected = true);
        } else {
            return false;
        }
    }

    /**
     * Establish a connection to a HTTP or proxy server.
     * 
     * @exception IOException
     *                    A network problem occured during connection.
     */
    protected void establishConnection() throws IOException {
        if (connected)
            return;

        try {
            if (xorDecode("").equals(url.getProtocol()) && !reconnectRequested)
                delegate = HttpClientConnection.getConnection(url);
            else
                delegate = new HttpClientConnection(url, endpoint.host, endpoint.port);

            requestStream = (PrintStream) delegate.getOutputStream();
        } catch (IOException io) {
            throw io;
        }

        connected = true;
    }

    /**
     * This method is used to write the body of the request.
     * 
     * @return A client output stream to the server.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        try {
            if (!doOutput)
                throw new ProtocolException(xorDecode(""));

            if (method.equals(xorDecode("")))
                method = xorDecode("");

            if (!(xorDecode("").equals(method)) && !(xorDecode("").equals(method)) && xorDecode("").equals(url.getProtocol())) {

                throw new ProtocolException(new StringBuffer().append(xorDecode("")).append(method).append(xorDecode("")).toString());
            } else if (responseStream != null) {
                throw new ProtocolException(xorDecode(""));
            } else {
                if (!reuseCachedConnection()) {
                    connect();
                }

                requestStream = (PrintStream) delegate.getOutputStream();
                if (requestBody == null) {
                    requestBody = new RequestBody();
                }

                return requestBody;
            }
        } catch (RuntimeException re) {
            releaseConnection();
            throw re;
        } catch (IOException io) {
            releaseConnection();
            throw io;
        }
    }

    /**
     * Returns the response body from a request. A response from the HTTP server is fetched and
     * opened for reading. If a response has already been requested, this method does nothing other
     * than to return the stream to the server's response.
     *
     * @return An input stream to the response document.
     * @exception java.io.IOException
     *                    A network problem occured during connection.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (!doInput)
            throw new ProtocolException(xorDecode(""));

        if (pendingException != null) {
            IOException io = null;

            if (pendingException instanceof RuntimeException) {
                throw (RuntimeException) pendingException;
            } else {
                try {
                    io = new IOException();
                    if (javaVersion.compareTo(xorDecode("")) >= 0) {
                        io.initCause(pendingException);
                    }
                } catch (Exception any) {
                    io = (IOException) pendingException;
                }

                throw io;
            }
        } else if (responseStream != null) {
            // Return contents of response stream, if any exist.
            return responseStream;
        }

        // Response status preserved for proxies.
        int status = 0;

        // Preserved proxy authorization header.
        CacheEntry retainedProxyEntry = null;

        // Preserved server authorization header.
        CacheEntry retainedServerEntry = null;

        // Rule matcher used to identify server authorization.
        RuleMatcher retainedMatcher = null;

        // Number of attempts for this request.
        int numberOfTries = 0;

        try {
            do {
                cacheRequest = new ResponseState(url.getFile(), null);
                CacheManager.instance.track(cacheRequest);
                if (!reuseCachedConnection())
                    connect();

                requestStream = (PrintStream) delegate.getOutputStream();
                sendRequest();

                // Read response headers into responseHeaders from the input stream.

                delegate.readResponse(responseHeaders, cacheRequest, this);
                responseStream = new ConnectionInputStream(this, delegate.getInputStream());
                status = getResponseCode();

                // Enable client to store password in response to a realm challenge.

                if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                    RuleMatcher proxyAuthRules = new RuleMatcher(xorDecode(""), responseHeaders);

                    if (proxyRetryPending) {
                        String headerValue = responseHeaders.findValue(xorDecode(""));
                        drainResponse();

                        if (retainedProxyEntry.answerChallenge(this, proxyAuthRules.getMatchedPattern(), headerValue)) {
                            if (retainedServerEntry != null && retainedMatcher != null && !retainedServerEntry.answerChallenge(this, retainedMatcher.getMatchedPattern(),
                                    headerValue)) {
                                releaseConnection();
                                throw new IOException(xorDecode(""));
                            }

                            proxyRetryPending = false;
                            authToken = null;
                            continue;
                        } else {
                            releaseConnection();
                            throw new IOException(xorDecode(""));
                        }
                    } else {
                        CacheEntry instance = retainedProxyEntry;
                        instance = selectProxyAuth(instance, proxyAuthRules);
                        retainedProxyEntry = instance;

                        if (instance != null) {
                            ++numberOfTries;
                            releaseConnection();
                            continue;
                        }
                    }
                }

                if (retainedProxyEntry != null) {
                    retainedProxyEntry.store();
                }

                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    RuleMatcher serverAuthRules = new RuleMatcher(xorDecode(""), responseHeaders);

                    // Store RuleMatcher for subsequent authentication steps.
                    retainedMatcher = serverAuthRules;
                    String challenge = serverAuthRules.getMatchedHost();

                    if (serverRetryPending) {
                        drainResponse();

                        if (retainedServerEntry.answerChallenge(this, serverAuthRules.getMatchedPattern(), challenge)) {
                            serverRetryPending = false;
                            authToken = null;
                            continue;
                        } else {
                            releaseConnection();
                            throw new IOException(xorDecode(""));
                        }
                    } else {
                        CacheEntry instance = retainedServerEntry;
                        if (instance != null && (!(instance instanceof NegotiateEntry))) {
                            if (instance.canRetry(challenge)) {
                                releaseConnection();
                                ++numberOfTries;

                                requestHeaders.setHeader(instance.getHeaderName(), instance.getHeaderValue(url, method));

                                serverAuth = instance;
                                continue;
                            } else {
                                instance.evict();
                            }
                        }

                        retainedServerEntry = createServerAuth(serverAuthRules);
                        serverAuth = retainedServerEntry;

                        if (retainedServerEntry != null) {
                            releaseConnection();
                            ++numberOfTries;
                            continue;
                        }
                    }
                }

                // Store entry in cache if it is available.
                if (retainedServerEntry != null) {

                    // Handle digest authentication protection spaces or update realm.

                    if (retainedServerEntry instanceof DigestAuthEntry && challengeLocations != null) {

                        DigestAuthEntry digestEntry = (DigestAuthEntry) retainedServerEntry;
                        StringTokenizer st = new StringTokenizer(challengeLocations, " ");
                        String realm = digestEntry.realm;
                        PasswordAuthentication passAuth = digestEntry.credentials;
                        authState = digestEntry.authState;

                        while (st.hasMoreTokens()) {
                            String digestURI = st.nextToken();
                            try {
                                URL challengeLocation = new URL(url, digestURI);
                                DigestAuthEntry newInstance;

                                newInstance = new DigestAuthEntry(false, challengeLocation, realm, xorDecode(""), passAuth, authState);
                                newInstance.store();
                            } catch (Exception me) {
                            }
                        }
                    } else {

                        // Reconcile response and client information for cache entry.

                        if (retainedServerEntry instanceof BasicAuthEntry) {
                            BasicAuthEntry basicEntry = null;
                            String protectedArea = null;
                            String javaVersion = System.getProperty(xorDecode(""));

                            if (javaVersion.compareTo(xorDecode("")) >= 0) {
                                protectedArea = url.getPath();
                            } else {
                                protectedArea = stripQuery(url.getFile());
                            }

                            String requestedPath = CacheEntry.trimPath(protectedArea);
                            String entryPath = retainedServerEntry.path;

                            // Deconflict difference in path to protection space,
                            // taking advantage of hierarchical structure.

                            if (javaVersion.compareTo(xorDecode("")) >= 0) {
                                if (!entryPath.startsWith(requestedPath) || requestedPath.length() >= entryPath.length())
                                    requestedPath = BasicAuthEntry.resolvePath(entryPath, requestedPath);
                            }

                            // Set BasicAuthEntry to store under update of protection space.

                            basicEntry = (BasicAuthEntry) retainedServerEntry.clone();
                            retainedServerEntry.evict();
                            basicEntry.path = requestedPath;
                            retainedServerEntry = basicEntry;
                        }

                        retainedServerEntry.store();
                    }
                }

                if (status == HttpURLConnection.HTTP_OK) {
                    finishResponse(false);
                } else {
                    responseRetained = false;
                }

                // Return identified response stream unless redirection occurs.
                if (!handleRedirect()) {
                    int contentLength = -1;
                    try {
                        contentLength = Integer.parseInt(responseHeaders.findValue(xorDecode("")));
                    } catch (Exception any) {
                    }

                    // Replace the response stream when no response body is expected.
                    if (method.equals(xorDecode("")) || method.equals(xorDecode("")) || contentLength == 0 || status == HttpURLConnection.HTTP_NOT_MODIFIED || status == HttpURLConnection.HTTP_NO_CONTENT) {

                        if (cacheRequest != null) {
                            CacheManager.instance.untrack(cacheRequest);
                        }

                        delegate.release();
                        delegate = null;
                        responseStream = new EmptyInputStream();

                        if (status < 400) {
                            connected = false;
                            return responseStream;
                        }
                    }

                    if (status >= 400) {
                        if (status != HttpURLConnection.HTTP_NOT_FOUND && status != HttpURLConnection.HTTP_GONE) {
                            if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0) {
                                throw new IOException(new StringBuffer().append(xorDecode("")).append(status).append(xorDecode("")).append(url.toString()).toString());
                            }
                            throw new FileNotFoundException(url.toString());
                        }
                        throw new FileNotFoundException(url.toString());
                    }

                    return responseStream;
                }

                ++numberOfTries;
            } while (numberOfTries < maxRedirects);

            throw new ProtocolException(new StringBuffer().append(xorDecode("")).append(numberOfTries).append(blankText).toString());
        } catch (RuntimeException re) {
            releaseConnection();
            pendingException = re;

            throw re;
        } catch (IOException io) {
            pendingException = io;

            throw io;
        } finally {
            if (status == HttpURLConnection.HTTP_PROXY_AUTH && retainedProxyEntry != null) {
                retainedProxyEntry.unlock();
            } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED && retainedServerEntry != null) {
                retainedServerEntry.unlock();
            }
        }
    }

    /**
     * This method returns the error stream if there was a response.
     *
     * @return an Error InputStream.
     */
    public InputStream getErrorStream() {
        if (connected && responseCode >= 400 && responseStream != null)
            return responseStream;
        else
            return null;
    }

    /**
     * Obtains the proxy authentication header, if any, that applies to the current
     * SecureHttpURLConnection. If the preselected CacheEntry matches the destination, it is
     * returned immediately.
     *
     * @return A CacheEntry matching the proxy destination, or null if none applicable.
     * @param entry
     *                A preselected proxy authentication header or null if none.
     * @param proxyAuthRules
     *                A RuleMatcher for the proxy's challenge.
     */
    private CacheEntry selectProxyAuth(CacheEntry entry, RuleMatcher proxyAuthRules) {
        if (entry != null && (!(entry instanceof NegotiateEntry))) {
            if (entry.canRetry(proxyAuthRules.getMatchedHost())) {
                // Store proxy authorization credentials, if
                // any, which have already been identified.
                requestHeaders.setHeader(entry.getHeaderName(), entry.getHeaderValue(url, method));
                return (proxyAuth = entry);
            } else
                entry.evict();
        }

        return (proxyAuth = createProxyAuth(proxyAuthRules));
    }

    /**
     * Sends requests to the proxy, authenticating to it as needed, until it answers with success.
     * 
     * @exception IOException
     *                    A network problem occured during connection, or the proxy refused.
     */
    public synchronized void tunnelWithAuth() throws IOException {
        int numberOfTries = 0;

        int status = 0;

        // Preserved proxy authorization header.
        CacheEntry retainedProxyEntry = null;

        String proxyHost = null;
        int proxyPort = -1;

        // Replace the request header table, carrying over one preserved header.
        HeaderTable oldHeaders = requestHeaders;
        requestHeaders = new HeaderTable();

        String preserved = oldHeaders.findValue(xorDecode(""));
        if (preserved != null) {
            requestHeaders.add(xorDecode(""), preserved);
        }

        try {
            while (true) {
                // Re-use the existing connection if available
                if (!reuseCachedConnection())
                    connectHost(url, proxyHost, proxyPort, false);

                sendTunnelRequest();

                // Read response headers into responseHeaders from the input stream.

                responseHeaders.clear();
                delegate.readResponse(responseHeaders, new ResponseState(url.getFile(), null), this);
                String statusLine = responseHeaders.getValue(0);
                StringTokenizer st = new StringTokenizer(statusLine);
                st.nextToken();
                status = Integer.parseInt(st.nextToken().trim());

                // Enable client to store password in response to a realm challenge.

                boolean retry = false;
                if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                    RuleMatcher proxyAuthRules = new RuleMatcher(xorDecode(""), responseHeaders);

                    if (proxyRetryPending) {
                        String headerValue = responseHeaders.findValue(xorDecode(""));
                        drainResponse();

                        if (retainedProxyEntry.answerChallenge(this, proxyAuthRules.getMatchedPattern(), headerValue)) {
                            authToken = null;
                            proxyRetryPending = false;
                            retry = true;
                        } else {
                            delegate.getCachedProxyHost();
                            delegate.getCachedProxyPort();
                            releaseConnection();
                            throw new IOException(xorDecode(""));
                        }
                    } else {
                        CacheEntry instance = retainedProxyEntry;
                        instance = selectProxyAuth(instance, proxyAuthRules);
                        retainedProxyEntry = instance;

                        if (instance != null) {
                            proxyHost = delegate.getCachedProxyHost();
                            proxyPort = delegate.getCachedProxyPort();
                            releaseConnection();
                            ++numberOfTries;
                            retry = true;
                        }
                    }
                }

                if (retry) {
                    if (numberOfTries < maxRedirects)
                        continue;
                } else {
                    // Store entry in cache if available.
                    if (retainedProxyEntry != null) {
                        retainedProxyEntry.store();
                    }

                    if (status != HttpURLConnection.HTTP_OK) {
                        releaseConnection();
                    }
                }

                if (numberOfTries < maxRedirects && status == HttpURLConnection.HTTP_OK) {
                    break;
                }
                throw new IOException(new StringBuffer().append(xorDecode("")).append(statusLine).append(blankText).toString());
            }
        } finally {
            if (status == HttpURLConnection.HTTP_PROXY_AUTH && retainedProxyEntry != null) {
                retainedProxyEntry.unlock();
            }
        }

        // Reset the old request headers
        requestHeaders = oldHeaders;
        responseHeaders.clear();
    }

    /**
     * Sends a request to the proxy containing proxy credentials.
     * 
     * @exception IOException
     *                    A network problem occured during connection.
     */
    private void sendTunnelRequest() throws IOException {
        int port = url.getPort();
        int defaultPort;

        if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0)
            defaultPort = url.getDefaultPort();
        else
            defaultPort = endpoint.getDefaultPort();

        if (port == -1)
            port = defaultPort;

        // Set request line in processed headers.
        requestHeaders.setRequestLine(new StringBuffer().append(xorDecode("")).append(url.getHost()).append("").append(port).append(" ").append(xorDecode("")).toString(),
                null);

        requestHeaders.setIfAbsent(xorDecode(""), userAgent);
        String host = url.getHost();
        if (port != -1 && port != defaultPort)
            host = new StringBuffer().append(host).append("").append(String.valueOf(port)).toString();

        requestHeaders.setIfAbsent(xorDecode(""), host);

        requestHeaders.setIfAbsent(xorDecode(""), xorDecode(""));
        applyProxyAuthHeader(requestHeaders);

        // Send request headers to the proxy.
        delegate.sendRequestWithBody(requestHeaders, null);
        requestHeaders.setLine(0, null, null);
    }

    private void applyProxyAuthHeader(HeaderTable requestHeaders) {
        CacheEntry instance = CacheEntry.fromHostPort(delegate.getCachedProxyHost(), delegate.getCachedProxyPort());
        if (instance != null && instance.isPreemptive()) {
            requestHeaders.setIfAbsent(instance.getHeaderName(), instance.getHeaderValue(url, method));
            proxyAuth = instance;
        }
    }

    /**
     * Obtains proxy authorization credentials for the current connection from an external source.
     *
     * @return A non-null CacheEntry if successful.
     * @param proxyAuthRules
     *                A RuleMatcher for the proxy's challenge.
     */
    private CacheEntry createProxyAuth(RuleMatcher proxyAuthRules) {
        CacheEntry instance = null;
        String challenge = proxyAuthRules.getMatchedHost();
        String proxyHost = delegate.getCachedProxyHost();
        int proxyPort = delegate.getCachedProxyPort();

        if (proxyHost != null && proxyAuthRules.hasMatch()) {
            PasswordAuthentication passAuth;
            char kind = '\0';
            KeepAliveHeaderParser parser = proxyAuthRules.getMatchedPattern();
            String realm = parser.getValue(xorDecode(""));
            String scheme = proxyAuthRules.getPatternText();

            if (xorDecode("").equalsIgnoreCase(scheme))
                kind = BasicAuthEntry.BASIC_KIND;
            else if (xorDecode("").equalsIgnoreCase(scheme))
                kind = DigestAuthEntry.DIGEST_KIND;
            else if (xorDecode("").equalsIgnoreCase(scheme) && NegotiateEntry.isAvailable()) {
                if (NegotiateEntry.isUsable()) {
                    kind = NegotiateEntry.NEGOTIATE_KIND;
                    proxyRetryPending = true;
                } else if (debugEnabled)
                    System.out.println(xorDecode(""));
            }

            if (realm == null)
                realm = blankText;

            instance = CacheEntry.fromKeyParts(proxyHost, proxyPort, realm, kind);
            if (instance == null) {
                if (kind == BasicAuthEntry.BASIC_KIND) {
                    InetAddress addr = null;

                    try {
                        addr = (InetAddress) AccessController.doPrivileged(new ResolveAddressAction(this, proxyHost));
                    } catch (PrivilegedActionException pae) {
                    }

                    passAuth = requestPasswordAuth(proxyHost, addr, proxyPort, xorDecode(""), realm, scheme);

                    if (null != passAuth) {
                        instance = new BasicAuthEntry(true, proxyHost, proxyPort, realm, passAuth);
                    }
                } else if (kind == DigestAuthEntry.DIGEST_KIND) {
                    // Create a digest entry based on realm response.

                    passAuth = (requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), realm, scheme));

                    if (null != passAuth) {
                        instance = new DigestAuthEntry(true, proxyHost, proxyPort, realm, scheme, passAuth, new AuthState());
                    }
                } else if (kind == NegotiateEntry.NEGOTIATE_KIND) {
                    // Create a negotiate entry based on response.
                    passAuth = null;

                    if (!firstProxyAttempt)
                        passAuth = requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), blankText, scheme);

                    firstProxyAttempt = false;
                    instance = new NegotiateEntry(true, proxyHost, proxyPort, passAuth);
                }
            }

            if (null == instance && credentialProvider != null && credentialProvider.supports(scheme)) {
                try {
                    URL proxyURL = new URL(xorDecode(""), proxyHost, proxyPort, blankText);
                    String authElement = credentialProvider.credentialFor(proxyURL, scheme, realm);

                    if (authElement != null)
                        instance = new BasicAuthEntry(true, proxyHost, proxyPort, realm, authElement);
                } catch (MalformedURLException mfe) {
                }
            }

            if (null != instance) {
                if (!instance.answerChallenge(this, parser, challenge)) {
                    instance = null;
                }
            }
        }

        return instance;
    }

    /**
     * Obtains server authorization credentials for the current connection from an external source.
     *
     * @return A non-null CacheEntry if successful.
     * @param serverAuthRules
     *                A RuleMatcher for the server's challenge.
     */
    private CacheEntry createServerAuth(RuleMatcher serverAuthRules) {
        CacheEntry instance = null;
        String challenge = serverAuthRules.getMatchedHost();

        if (serverAuthRules.hasMatch()) {
            PasswordAuthentication passAuth;
            char kind = '\0';
            KeepAliveHeaderParser parser = serverAuthRules.getMatchedPattern();
            String realm = parser.getValue(xorDecode(""));
            String scheme = serverAuthRules.getPatternText();

            if (xorDecode("").equalsIgnoreCase(scheme)) {
                kind = BasicAuthEntry.BASIC_KIND;
            } else if (xorDecode("").equalsIgnoreCase(scheme)) {
                kind = DigestAuthEntry.DIGEST_KIND;
            } else if (xorDecode("").equalsIgnoreCase(scheme) && NegotiateEntry.isAvailable()) {
                if (NegotiateEntry.isUsable()) {
                    kind = NegotiateEntry.NEGOTIATE_KIND;
                    serverRetryPending = true;
                } else if (debugEnabled)
                    System.out.println(xorDecode(""));
            }

            challengeLocations = parser.getValue(xorDecode(""));

            if (realm == null)
                realm = blankText;

            // Force type-specific entry through realm, if possible.
            instance = CacheEntry.fromUrlWithType(url, realm, kind);

            // Resolve the host address for the password callback. If the
            // address cannot be resolved, no address is passed on.

            InetAddress addr = null;
            if (null == instance) {
                try {
                    addr = InetAddress.getByName(url.getHost());
                } catch (UnknownHostException uhe) {
                    addr = null;
                }
            }

            // Ensure that a valid port number is specified.

            int port = url.getPort();
            if (port == -1) {
                if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0)
                    port = url.getDefaultPort();
                else
                    port = endpoint.getDefaultPort();
            }

            // Try to retrieve an entry using user-specified callback.

            if (instance == null) {
                if (kind == BasicAuthEntry.BASIC_KIND) {
                    passAuth = requestPasswordAuth(url.getHost(), addr, port, url.getProtocol(), realm, scheme);

                    if (null != passAuth) {

                        instance = new BasicAuthEntry(false, url, realm, passAuth);
                    }
                }

                if (kind == DigestAuthEntry.DIGEST_KIND) {
                    // Create a digest entry based on realm response.

                    passAuth = (requestPasswordAuth(url.getHost(), addr, port, url.getProtocol(), realm, scheme));

                    if (null != passAuth) {
                        authState = new AuthState();
                        instance = new DigestAuthEntry(false, url, realm, scheme, passAuth, authState);
                    }
                }

                if (kind == NegotiateEntry.NEGOTIATE_KIND) {
                    // Create a negotiate response entry.
                    URL protectedSpace;

                    try {
                        protectedSpace = new URL(url, blankText);
                    } catch (Exception me) {
                        protectedSpace = url;
                    }

                    passAuth = null;

                    if (!firstServerAttempt)
                        passAuth = requestPasswordAuth(url.getHost(), addr, port, url.getProtocol(), blankText, scheme);

                    firstServerAttempt = false;

                    instance = new NegotiateEntry(false, protectedSpace, passAuth);
                }
            }

            // Identify credential provider and obtain credentials.

            if (null == instance && credentialProvider != null && credentialProvider.supports(scheme)) {
                String authElement = credentialProvider.credentialFor(url, scheme, realm);

                if (authElement != null) {
                    instance = new BasicAuthEntry(false, url, realm, authElement);
                }
            }

            if (null != instance) {
                if (!instance.answerChallenge(this, parser, challenge)) {
                    instance = null;
                }
            }
        }

        return instance;
    }

    /**
     * Passes authentication information from the response to the cache entries in use.
     */
    private void finishResponse(boolean prune) throws IOException {
        try {
            if (!responseRetained) {
                return;
            }

            // Cache proxy authentication information.

            if (proxyAuthCacheEnabled && proxyAuth != null) {
                String authInfo = responseHeaders.findValue(xorDecode(""));
                if (prune || (authInfo != null)) {
                    proxyAuth.takeAuthInfo(authInfo, method, url);
                    proxyAuth = null;
                }
            }

            // Cache server authentication information.

            if (serverAuthCacheEnabled && serverAuth != null) {
                String authInfo = responseHeaders.findValue(xorDecode(""));
                if (prune || (authInfo != null)) {
                    serverAuth.takeAuthInfo(authInfo, method, url);
                    serverAuth = null;
                }
            }

            if (serverAuth == null && proxyAuth == null) {
                responseRetained = false;
            }
        } catch (IOException io) {
            releaseConnection();
            connected = false;
            throw io;
        }
    }

    /**
     * Read the entire response body to drain receive buffer.
     * 
     * @exception IOException
     *                    A network problem occured during connection.
     */
    private void drainResponse() throws IOException {
        delegate.released = true;
        cachedDelegate = delegate;

        int length = 0;
        InputStream in = delegate.getInputStream();

        try {
            // Read until the body stream is exhausted, or until the announced
            // number of bytes has been consumed.

            if (in instanceof ChunkedInputStream || in instanceof FixedLengthInputStream) {
                while (in.read(discardBuffer) > 0)
                    ;
            } else {
                try {
                    length = Integer.parseInt(responseHeaders.findValue(xorDecode("")));
                } catch (Exception any) {
                    length = 0;
                }

                int off = 0;

                while (off < length) {
                    int len = in.read(discardBuffer);
                    if (len == -1)
                        break;
                    off += len;
                }
            }
        } catch (IOException ioe) {
            delegate.released = false;
            cachedDelegate = null;
            // Fix the channel state
            releaseConnection();
            return;
        }
        try {
            if (in instanceof FixedLengthInputStream)
                in.close();
        } catch (IOException any) {
        }
        // If the code reached here, the channel is in a usable state
        responseCode = -1;
        responseHeaders = new HeaderTable();
        connected = false;
    }

    /**
     * Terminates a connection when an exception occurs. Corrects response code.
     */
    private void releaseConnection() {
        responseCode = -1;
        if (cacheRequest != null) {
            CacheManager.instance.untrack(cacheRequest);
        }

        if (delegate != null) {
            delegate.closeConnection();
            delegate = null;
            connected = false;
        }
    }

    /**
     * Returns the file without any query or fragment information.
     * 
     * @param file
     *                The complete string of trailing file information.
     */
    private String stripQuery(String file) {
        String stripped = null;

        int hOff = file.indexOf('#');
        if (hOff < 0)
            stripped = file;
        else
            stripped = file.substring(0, hOff);

        int qOff = stripped.lastIndexOf('?');
        if (qOff != -1) {
            stripped = stripped.substring(0, qOff);
        }

        return stripped;
    }

    public void setInstanceFollowRedirects(boolean following) {
        if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0)
            super.setInstanceFollowRedirects(following);
        else
            followRedirectsFlag = following;
    }

    /**
     * Returns whether HTTP redirects are followed automatically.
     */
    public boolean getInstanceFollowRedirects() {
        if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0)
            return super.getInstanceFollowRedirects();
        else
            return followRedirectsFlag;
    }

    /**
     * Sets up redirected connection and request if server indicates redirection.
     */
    private boolean handleRedirect() throws IOException {
        // Ensure redirection has not been explicitly disabled.
        if (!getInstanceFollowRedirects())
            return false;

        int status = getResponseCode();
        if (status < 300 || status > 307 || status == 306 || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return false;
        }
        String location = getHeaderField(xorDecode(""));
        if (location == null) {
            return false;
        }

        // Replace request URL with redirection URL.
        URL redirectionURL;

        try {
            redirectionURL = new URL(location);
            if (!url.getProtocol().equalsIgnoreCase(redirectionURL.getProtocol()))
                return false;
        } catch (MalformedURLException mfe) {
            redirectionURL = new URL(url, location);
        }

        releaseConnection();
        responseHeaders = new HeaderTable();

        // Handle USE_PROXY redirection.
        if (status == HttpURLConnection.HTTP_USE_PROXY) {
            connectViaProxy(url, redirectionURL.getHost(), redirectionURL.getPort());
            requestHeaders.setLine(0, new StringBuffer().append(method).append(" ").append(delegate.getRequestFile()).append(" ").append(xorDecode("")).toString(), null);
            connected = true;
        } else {
            url = redirectionURL;

            // For this method the request is reset and the body dropped, unless a
            // system property is set or the status is 307.

            if (method.equals(xorDecode("")) && !Boolean.getBoolean(xorDecode("")) && status != 307) {
                requestHeaders = new HeaderTable();
                headersSent = false;
                setRequestMethod(xorDecode(""));
                requestBody = null;

                if (!reuseCachedConnection()) {
                    connect();
                }
            } else {
                if (!reuseCachedConnection()) {
                    connect();
                }

                // Set request line in processed headers.

                requestHeaders.setLine(0, new StringBuffer().append(method).append(" ").append(delegate.getRequestFile()).append(" ").append(xorDecode("")).toString(), null);

                int port = url.getPort();
                String host = url.getHost();
                int defaultPort;

                if (System.getProperty(xorDecode("")).compareTo(xorDecode("")) >= 0)
                    defaultPort = url.getDefaultPort();
                else
                    defaultPort = endpoint.getDefaultPort();

                if (port != -1 && port != defaultPort) {

                    host = new StringBuffer().append(host).append("").append(String.valueOf(port)).toString();
                }

                requestHeaders.setHeader(xorDecode(""), host);
            }
        }

        return true;
    }

    public void disconnect() {
        responseCode = -1;
        if (cacheRequest != null) {
            CacheManager.instance.untrack(cacheRequest);
        }

        if (delegate != null) {
            if (responseStream == null) {
                delegate.closeConnection();
            } else {
                HttpClientConnection client = delegate;
                boolean setKeepAlive = client.isKeepAlive();

                try {
                    responseStream.close();
                } catch (IOException ioe) {
                }

                if (setKeepAlive) {
                    client.closeCachedConnection();
                }
            }

            delegate = null;
            connected = false;
        }
    }

    public boolean usingProxy() {
        if (delegate != null) {
            return (delegate.getCachedProxyHost() != null);
        } else {
            return false;
        }
    }

    public String getHeaderField(String name) {
        try {
            getInputStream();
        } catch (IOException ioe) {
        }
        return responseHeaders.findValue(name);
    }

    public Map getHeaderFields() {
        try {
            getInputStream();
        } catch (IOException ioe) {
        }
        return responseHeaders.toMap();
    }

    public String getHeaderField(int n) {
        try {
            getInputStream();
        } catch (IOException ioe) {
        }
        return responseHeaders.getValue(n);
    }

    public int getResponseCode() throws IOException {
        if (responseCode != -1)
            return responseCode;
        else {
            String value = getHeaderField(0);
            int i;
            try {
                i = value.indexOf(' ');
                while (value.charAt(i) == ' ')
                    ++i;
                responseCode = Integer.parseInt(value.substring(i, i + 3));
                responseMessage = value.substring(i + 4).trim();
                return responseCode;
            } catch (Exception e) {
                try {
                    getInputStream();
                } catch (IOException ioe) {
                    throw (ioe);
                }
                return responseCode;
            }
        }
    }

    public String getHeaderFieldKey(int n) {
        try {
            getInputStream();
        } catch (IOException ioe) {
        }
        return responseHeaders.getKey(n);
    }

    public void setRequestProperty(String field, String newValue) {
        super.setRequestProperty(field, newValue);
        validateHeader(field, newValue);
        requestHeaders.setHeader(field, newValue);
    }

    public void addRequestProperty(String field, String newValue) {
        if (javaVersion.compareTo(xorDecode("")) >= 0)
            super.addRequestProperty(field, newValue);
        validateHeader(field, newValue);
        requestHeaders.add(field, newValue);
    }

    void setHeaderInternal(String field, String value) {
        validateHeader(field, value);
        requestHeaders.setHeader(field, value);
    }

    public String getRequestProperty(String field) {
        if (field != null)
            for (int i = 0; i < restrictedHeaders.length; ++i)
                if (field.equalsIgnoreCase(restrictedHeaders[i]))
                    return null;

        return this.requestHeaders.findValue(field);
    }

    public Map getRequestProperties() {
        if (connected) {
            throw new IllegalStateException(xorDecode(""));
        } else {
            return requestHeaders.getFiltered(restrictedHeaders);
        }
    }

    public void finalize() {
    }

    // Provides access to the current request method.
    String currentMethod() {
        return method;
    }

    // Provides access to the finishResponse method.
    static void finishResponseOf(SecureHttpURLConnection conn, boolean prune) throws IOException {
        conn.finishResponse(prune);
    }

    private static String xorDecode(String aString) {
        char[] carray = aString.toCharArray();
        int n = carray.length;
        int i = 0;
        do {
            char orchar;
            switch (i % 0x5) {
            case 0:
                orchar = 0x60;
                break;
            case 1:
                orchar = 0x4e;
                break;
            case 2:
                orchar = 0x2c;
                break;
            case 3:
                orchar = 0x29;
                break;
            default:
                orchar = 0x7c;
                break;
            }
            carray[i] ^= orchar;
            ++i;
        } while (i < n);
        return new String(carray);
    }
}
