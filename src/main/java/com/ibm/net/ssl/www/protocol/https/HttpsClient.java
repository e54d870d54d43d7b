/*
 * HTTPS connection built on the HTTP client connection base class: it opens a plain or proxied
 * socket, layers TLS over it, applies protocol and cipher-suite lists from system properties, and
 * checks that the server certificate matches the URL host. Callers get instances through
 * getConnection, which either reuses a cached client looked up by URL and socket factory or builds
 * one whose constructor resolves host and port and then calls connect. Proxy host, port and
 * excluded hosts are read through small privileged actions, and createSocket loads them lazily.
 * resetConnection performs the handshake and verification, and handshakeCompleted keeps the shared
 * session field current.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpClientConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsClient extends com.ibm.net.ssl.www.protocol.http.HttpClientConnection implements HandshakeCompletedListener {

    /** Port number for https. */
    static final private int DEFAULT_HTTPS_PORT = 443;

    // Proxy settings; loaded from system properties when not given.
    private String httpsProxyHost = null;
    /**
     * A value of 0 means not yet loaded: createSocket calls loadProxyPort while it is 0, and
     * loadProxyPort returns 0 when the property is unset, so that lookup repeats on each call.
     */
    private int proxyPort = 0;

    /**
     * Set by resetConnection and handshakeCompleted; verification and the certificate and cipher
     * accessors read it, so they depend on resetConnection having run first.
     */
    private SSLSession session = null;
    private SSLSocketFactory socketFactory = null;
    private HostnameVerifier hostnameVerifier = null;

    protected int getDefaultPort() {
        return DEFAULT_HTTPS_PORT;
    }

    private String loadProxyHost() {			
        String proxyHost = (String) java.security.AccessController.doPrivileged(new HostPropertyAction(this));
        // An empty value is treated like an unset property, so httpsProxyHost stays null and no
        // proxy is used.
        if (proxyHost != null && (proxyHost.length() == 0)) {
            proxyHost = null;
		}
        return proxyHost;
    }

    private int loadProxyPort() {
        // PortPropertyAction writes its result into this slot because a PrivilegedAction can only
        // return an Object; the slot stays 0 when the property is unset, and that 0 is returned.
        int proxyPort[] = new int[1];
        java.security.AccessController.doPrivileged(new PortPropertyAction(this, proxyPort));
        // A negative configured port falls back to the superclass default port, not the 443 of
        // this class's getDefaultPort, because the call goes through super.
        if (proxyPort[0] < 0)
            return super.getDefaultPort();
        return proxyPort[0];
    }

    private String[] loadCipherSuites() {
        String suites = (String) java.security.AccessController.doPrivileged(new CipherSuitesPropertyAction(this));
        String[] suiteArray;

        // Null means no list is configured, and resetConnection then leaves the socket's enabled
        // suites unchanged.
        if (suites == null || "".equals(suites))
            return null;
		else {
            java.util.Vector suiteVec = new java.util.Vector();
            // Tokens go into a Vector first because their count is known only after the tokenizer
            // is drained; they are then copied into an array of exactly that size.
            java.util.StringTokenizer st = new java.util.StringTokenizer(suites, "");
            while (st.hasMoreElements())
                suiteVec.addElement(st.nextElement());
			
            suiteArray = new String[suiteVec.size()];
            for (int i=0; i<suiteArray.length; i++)
                suiteArray[i] = (String) suiteVec.elementAt(i);
		}
        return suiteArray;
    }

    private String[] loadProtocols() {
        String protocols = (String) java.security.AccessController.doPrivileged(new ProtocolsPropertyAction(this));
        String[] protArray;

        // Null here likewise leaves the socket's enabled protocols unchanged.
        if (protocols == null || "".equals(protocols))
            return null;
		else {
            java.util.Vector protVec = new java.util.Vector();
            java.util.StringTokenizer st = new java.util.StringTokenizer(protocols, "");
            while (st.hasMoreElements())
                protVec.addElement(st.nextElement());
			
            protArray = new String[protVec.size()];
            for (int i=0; i<protArray.length; i++)
                protArray[i] = (String) protVec.elementAt(i);
		}
      return protArray;
    }

    /*
     * Create a store for hosts that shouldn't go through proxies.
     */
    private NonProxyHostList loadNonProxyHosts() {
        // A new list is built on every call, so a changed property takes effect the next time
        // isNonProxyHost runs.
        NonProxyHostList nph = new NonProxyHostList();
		
        String hostsList = (String) java.security.AccessController.doPrivileged(new NonProxyHostsAction(this));
        if (hostsList != null) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(hostsList, "", false);
            try {
                while (st.hasMoreTokens()) {
                    // Keys are lowercased so that the lowercased URL host looked up in
                    // isNonProxyHost matches regardless of case.
                    String key = st.nextToken().toLowerCase();
                    nph.put(key, new Boolean(true));
                }
            } catch (Exception forAppletViewer) {
                // An error while filling the list is printed, and the entries added before it are
                // still returned.
                forAppletViewer.printStackTrace();
            }
        }
        return nph;
    }

    /*
     * Reads a system property, falling back to a built-in default
     * when it is unset or empty.
     */
    private String readConfigString() {    
        String config = (String) java.security.AccessController.doPrivileged(new SystemPropertyAction(this));
        if (config == null || config.length() == 0) {
            config = decode("");
		}
        return config;
    }

    private HttpsClient(SSLSocketFactory sf, java.net.URL url) throws java.io.IOException {
        this(sf, url, null, -1);
    }

    /*
     * Create an HTTPS client URL.
     */
    HttpsClient(SSLSocketFactory sf, java.net.URL url, String proxyHost, int proxyPort) throws java.io.IOException {
        this.setSocketFactory(sf);
        // With no proxy host passed, the proxy fields stay unset and createSocket loads them from
        // system properties later.
        if (proxyHost != null)
            this.setProxy(proxyHost, proxyPort);

        direct = true;
	
        // If DNS lookup fails, the raw host name is kept so resetConnection still has a host to
        // hand to the socket factory.
        try {
            // resolve the host address
            hostAddress = java.net.InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (java.net.UnknownHostException uhe) {
            // fall back to the plain host name
            hostAddress = url.getHost();
        }
        this.url = url;
        this.port = url.getPort ();
        // A URL without an explicit port reports -1, which becomes 443.
        if (port == -1) {
            port = getDefaultPort ();
        }

        // connect is inherited; calling it last means the factory, proxy, URL, address and port
        // are already in place when it runs.
        connect();
    }

    /**
     * The shorter overloads default to using the cache and, without proxy arguments, to a null
     * proxy host and port -1.
     */
    static HttpClientConnection getConnection( SSLSocketFactory sf, java.net.URL url, HostnameVerifier hv) throws java.io.IOException {
        return getConnection(sf, url, hv, true);
    }

    static HttpClientConnection getConnection(SSLSocketFactory sf, java.net.URL url, HostnameVerifier hv, boolean useCache) throws java.io.IOException {
        return getConnection(sf, url, hv, null, -1, useCache);
    }

    static HttpClientConnection getConnection(SSLSocketFactory sf, java.net.URL url, HostnameVerifier hv, String proxyHost, int proxyPort) throws java.io.IOException {
        return getConnection(sf, url, hv, proxyHost, proxyPort, true);
    }

    static HttpClientConnection getConnection(SSLSocketFactory sf, java.net.URL url, HostnameVerifier hv, String proxyHost, int proxyPort, boolean useCache) throws java.io.IOException {
        HttpsClient httpsClient = null; 
        // see if one's already around
	
        if (useCache) {
            // The lookup uses the same URL and socket factory pair that cacheConnection stores a
            // client under.
            httpsClient = (HttpsClient) HttpClientConnection.connectionCache.get(url, sf);
            if (httpsClient != null) {
                // Marks the client as taken from the cache; resetConnection branches on isReused.
                httpsClient.reused = true;
            }
	}
	
        if (httpsClient == null) {
            httpsClient = new HttpsClient(sf, url, proxyHost, proxyPort);
        }
        else {
            // A cached client bypasses the constructor, so connect permission is checked here
            // against the requested host and port; url.getPort() is -1 when the URL has no port.
            SecurityManager securityManager = System.getSecurityManager();
            if (securityManager != null) {
                securityManager.checkConnect(url.getHost(), url.getPort());
            }
            // The URL is replaced so later host checks and cacheConnection use the one just
            // requested.
            httpsClient.url = url;
        }
	
        // Set on new and cached clients alike, so each call's verifier replaces whatever a cached
        // client held.
        httpsClient.setHostnameVerifier(hv);
	
        return httpsClient;
    }


    /*
     * Changes the hostname verifier.
     */
    void setHostnameVerifier(HostnameVerifier hv) {
        this.hostnameVerifier = hv;
    }

    /*
     * Changes the socketfactory.
     */
    void setSocketFactory(SSLSocketFactory sf) {
        this.socketFactory = sf;
    }

    /*
     * Changes the proxy used by this object.
     */
    void setProxy(String proxyHost, int proxyPort) {
        this.httpsProxyHost = proxyHost;
        // A negative port, such as the -1 passed when no proxy port is given, becomes 443.
        if (proxyPort < 0)
            this.proxyPort = getDefaultPort();
        else
            this.proxyPort = proxyPort;
    }

    /*
     * Returns the socketfactory.
     */
    SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    private boolean isNonProxyHost() {

        // Exclusion is tested first by lowercased host name, then by resolved IP address string; a
        // host that cannot be resolved counts as not excluded unless its name already matched.
        NonProxyHostList nph = loadNonProxyHosts();
        if (nph.get(url.getHost().toLowerCase()) != null) 
            return true;
        try {
            if (nph.get(java.net.InetAddress.getByName(url.getHost()).getHostAddress()) != null)
                return true;
        } catch (UnknownHostException uhe) {
            return false;
        }
        return false;
    }
  
    /*
     * True when a proxy is set and the target host is not excluded
     * from proxying.
     */
    public boolean isPersistent() {	
        return httpsProxyHost != null && !isNonProxyHost();
    }

    /*
     * Opens the underlying socket, through the proxy unless the target
     * host is excluded from proxying.
     */
    protected java.net.Socket createSocket(String host, int port) throws java.io.IOException, java.net.UnknownHostException {
        java.net.Socket socket;

        // Proxy values set through the constructor take precedence; only unset fields are loaded
        // from system properties, and a loaded host stays in the field for later calls.
        httpsProxyHost = (httpsProxyHost != null) ? httpsProxyHost : loadProxyHost();
        proxyPort = (proxyPort != 0) ? proxyPort : loadProxyPort();
	
        if (httpsProxyHost != null && !isNonProxyHost()) {
            try {
                try {
                    // ProxySocketAction opens the proxied socket in a privileged block; a checked
                    // failure arrives wrapped in PrivilegedActionException and is unwrapped to its
                    // IOException.
                    socket = (java.net.Socket) java.security.AccessController.doPrivileged(new ProxySocketAction(this));
                } catch (java.security.PrivilegedActionException pae) {
                    throw (IOException) pae.getException();
                }
            } catch (IOException ioe) {
                // fall back to a direct connection
                try {
                    // If the proxied attempt fails, a direct socket is tried; if that also fails,
                    // the original proxy error is rethrown, not the direct one.
                    socket = (SSLSocket) socketFactory.createSocket(host, port);
                } catch (IOException ioe2) {
                    throw ioe;
                }
            }
        } else {
            // Without a proxy, or for an excluded host, the factory connects directly.
            socket = socketFactory.createSocket(host, port);
        }
        return socket;
    }

    /*
     * Create a new SSLSocket, setting the proper cipher suites and
     * making the required verification checks.
     */
    public void resetConnection() throws java.io.IOException, java.net.UnknownHostException {
        SSLSocket sslSocket = null;
        if (!isReused()) {		// else already SSL, don't need to open a socket	

            try {
                // A socket from createSocket may already be SSL; otherwise TLS is layered over the
                // open connection with autoClose true, so closing the SSL socket also closes the
                // one beneath it.
                if (socket instanceof SSLSocket)
                    sslSocket = (SSLSocket) socket;
                else
                    sslSocket = (SSLSocket) socketFactory.createSocket(socket, hostAddress, port, true);
            } catch (IOException ioe) {	
                try {
                    // If layering fails, a new SSL socket is opened straight to the host address;
                    // if that also fails, the first error is rethrown.
                    sslSocket = (SSLSocket) socketFactory.createSocket(hostAddress, port);
                } catch (IOException ioe2) {
                    throw ioe; 
                }
            }
	
            String[] protocols = loadProtocols();
            String[] ciphers = loadCipherSuites();
            if (protocols != null)
                sslSocket.setEnabledProtocols(protocols);
            if (ciphers != null)
                sslSocket.setEnabledCipherSuites(ciphers);
	
            // Force handshaking to complete now, so we can check the
            // server cert and SSL session.

            sslSocket.addHandshakeCompletedListener(this);
            // Because this object was registered as listener just above, handshakeCompleted keeps
            // session current for any later handshake on this socket.
            sslSocket.startHandshake();
            session = sslSocket.getSession();
            // change the socket
            this.socket = sslSocket;
            try {
                String version = System.getProperty(decode(""));
                // A lexicographic String.compareTo on a system property value chooses between a
                // PrintStream using the shared network encoding and one using the platform
                // default.
                if (version.compareTo(decode("")) >= 0) {
                    this.printStream = 
                      new java.io.PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false, com.ibm.net.ssl.www.protocol.http.NetworkClient.encoding);
   				} else {	
                    this.printStream = new java.io.PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false);
   				}
            } catch (java.io.UnsupportedEncodingException e) {
                // An unsupported encoding surfaces as an InternalError rather than an IOException.
                throw new java.lang.InternalError(com.ibm.net.ssl.www.protocol.http.NetworkClient.encoding+decode(""));
            }
            // Runs after socket and printStream are replaced; on a mismatch it closes this socket
            // and throws.
            verifyServerCertificate(hostnameVerifier);
        } else {		// if reused
            // A reused client skips handshake and verification and only re-reads the session,
            // which requires the cached socket to be an SSLSocket.
            session = ((SSLSocket) socket).getSession();
        }
    }

    /*
     * If there's a peer certificate, does it correspond to
     * the server we're talking to?
     */
    private void verifyServerCertificate(HostnameVerifier verifier) throws java.io.IOException {

        boolean allowRest = false;

        // When the host passes both the startsWith and endsWith tests, its first and last
        // characters are removed before comparison.
        String hostname = url.getHost();
        if (hostname != null
		&& hostname.startsWith("")
		&& hostname.endsWith(""))
            hostname = hostname.substring(1, hostname.length()-1);
		
        try {
            // Only the first certificate of the peer chain, the server's own, is checked.
            java.security.cert.Certificate[] peers = session.getPeerCertificates();
	  
            // A non-X.509 certificate is handled like an unverified peer: the exception is caught
            // below and control falls through to the cipher-suite and verifier check.
            if (!(peers[0] instanceof java.security.cert.X509Certificate))
                throw new SSLPeerUnverifiedException("");
	  
            java.security.cert.X509Certificate peerCert = (java.security.cert.X509Certificate) peers[0];
            String javaVersion = System.getProperty(decode(""));
            Collection<List<?>> subjectAltNames = null;
            // Subject alternative names are read only when the system property value compares at
            // least equal to the decoded constant; otherwise only the common name is tried.
            if (javaVersion.compareTo(decode("")) >= 0)
                subjectAltNames = peerCert.getSubjectAlternativeNames();
            if (subjectAltNames != null) {
                for (List<?> next : subjectAltNames) {
                    int subjectType = ((Integer) next.get(0)).intValue();
                    // In getSubjectAlternativeNames entries, type 7 is an IP address, compared
                    // exactly ignoring case, and type 2 a DNS name, compared with matchesHostname.
                    if (subjectType == 7) {
                        if (hostname.equalsIgnoreCase((String) next.get(1)))
                            return;
                        // Once any IP or DNS entry exists but fails to match, allowRest blocks the
                        // common-name check; a certificate listing DNS name a.test for host b.test
                        // fails even if its common name is b.test.
                        allowRest = true;
                    } else if (subjectType == 2) {
                        if (matchesHostname(hostname, ((String) next.get(1)).toLowerCase()))
                            return;
                        allowRest = true;
                    }
                }
            }
            if (allowRest == false) {
                // With no usable alternative names, the common name of the subject DN is matched
                // instead.
                X500Name x500 = new X500Name(peerCert.getSubjectDN().getName());
                if (matchesHostname(hostname, x500.getCommonName()))
                    return;
		  
            }
        } catch (SSLPeerUnverifiedException e) {
        } catch (java.security.cert.CertificateParsingException e) {
        }  

        /*
         * Certificates don't match -- disable communication here unless
         * the cipher suite is exempt or the verifier approves the connection.
         */

        boolean IbmJCA = false;
        // After a mismatch the connection still stands if the negotiated suite name contains the
        // decoded string or the caller's HostnameVerifier approves; otherwise the socket is
        // closed, the session invalidated so it cannot be resumed, and an IOException naming the
        // host is thrown.
        String cipher = session.getCipherSuite();
        if (cipher != null && cipher.indexOf(decode("")) != -1)
            IbmJCA = true;
		
        if (!IbmJCA) {
            if (verifier == null || !(verifier.verify(hostname, session))) {

                socket.close();
                session.invalidate();
                throw new IOException(decode("")+url.getHost()+"");
            }
        }
    }//verifyServerCertificate

    private boolean matchesHostname(String name, String pattern)  {
        // Check hostname against a certificate name pattern, label by label
        try {

            // Both strings are lowercased and split into labels by the same tokenizer, and the
            // label counts must be equal; each name label is then checked against the pattern
            // label at the same position.
            String lowerName = name.toLowerCase();
            String lowerPattern = pattern.toLowerCase();

            java.util.StringTokenizer nameLabels = new java.util.StringTokenizer(lowerName,""); // Name from request
            java.util.StringTokenizer patternLabels = new java.util.StringTokenizer(lowerPattern,""); // Pattern from cert
            if (nameLabels.countTokens() != patternLabels.countTokens())
                // must be same number of tokens
                return false;
            while(nameLabels.hasMoreTokens())
                {
                    String nameLabel = nameLabels.nextToken();
                    int i;
                    String wildChar = "";
                    String mask = patternLabels.nextToken();
                    // For each wildcard in the mask, the text before it must occur somewhere in
                    // the rest of the name label, and matching resumes just after that occurrence;
                    // for mask ab<w>cd against abxxcd, ab is found at 0, leaving name xxcd and
                    // mask cd.
                    i = mask.indexOf(wildChar);
                    while (i != -1) 
                        {
                            String prefix = mask.substring(0,i);
                            // substr until mask
                            mask = mask.substring(i + 1);
                            // update mask
                            int index = nameLabel.indexOf(prefix);
                            if (index == -1)
                                return false;
                            // while still valid update string to check
                            nameLabel = nameLabel.substring(index + prefix.length());
                            i = mask.indexOf(wildChar);
                        }
                    // The part of the mask after the last wildcard must be a suffix of what
                    // remains of the name label; xxcd ends with cd, so that label matches.
                    if (i < 0) {
                        if (!nameLabel.endsWith(mask)) {
                            return false;
                        }
                    }
                }
            return true;
        }
        catch (Exception e)
        {
            // any failure while matching counts as a mismatch
        }
        return false;
    }


    /*
     * Puts this connection into the shared cache for reuse.
     */
    protected void cacheConnection() {
        // Stored under the URL and factory pair that getConnection looks up.
        HttpClientConnection.connectionCache.put(url, socketFactory, this);
    }

    /**
     * This and the following accessors read the session from the latest resetConnection or
     * completed handshake.
     */
    String getCipherSuite() {
        return session.getCipherSuite();
    }

    public java.security.cert.Certificate[] getLocalCertificates() {
        return session.getLocalCertificates();
    }

    java.security.cert.Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        return session.getPeerCertificates();
    }
    
    javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        return session.getPeerCertificateChain();
    }
    
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Called by the SSL socket after every completed handshake, so the session accessors also
        // reflect renegotiation.
        session = event.getSession();
    }

    public String getCachedProxyHost() {
        // The host is reported only while isPersistent holds, which reloads the excluded-host list
        // on each call; the port is returned as stored either way.
        if (!isPersistent()) return null;
        else return httpsProxyHost;
    }

    public int getCachedProxyPort() {
        return proxyPort;
    }

    static String peekProxyHost(HttpsClient httpsClient) {
        // These static accessors return the raw fields of the given client, null or 0 when not yet
        // set, without the exclusion check of getCachedProxyHost.
        return httpsClient.httpsProxyHost;
    }

    static int peekProxyPort(HttpsClient httpsClient) {
        return httpsClient.proxyPort;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with one of five key characters chosen by its index modulo 5, so
        // index 9 uses the default key.
        char[] ac = s.toCharArray();
        int j = ac.length;
        int k = 0;
        do {
            char c = ac[k];
            char c1;
            switch (k % 5) {
            case 0:
                c1 = 'T';
                break;

            case 1:
                c1 = '&';
                break;

            case 2:
                c1 = '\b';
                break;

            case 3:
                c1 = 'U';
                break;

            default:
                c1 = 'd';
                break;
            }
            ac[k] = (char) (c ^ c1);
            k++;
        } while (k < j);

        return new String(ac);
    }

}
