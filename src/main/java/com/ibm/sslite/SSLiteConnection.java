package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * A TLS connection over a plain socket. The protocol itself is run by
 * the JDK's own TLS; the configuration's hooks choose our certificate
 * chain, decide on the peer's and gate each new session.
 */
public class SSLiteConnection extends Socket {
    /**
     * The JDK's TLS socket layered over the plain one.
     */
    private SSLSocket tls;

    /**
     * Configuration of the handshake under way.
     */
    private CipherSuiteProvider config;

    /**
     * Passed unchanged to every configuration hook.
     */
    private Object client;
    private boolean server;

    /**
     * The current session's handshake.
     */
    private HandshakeFilter filter;

    /**
     * Id of the current session.
     */
    private byte[] sessionId;

    /**
     * Set once checkRecord was asked during the handshake under way.
     */
    private boolean gated;

    /**
     * Alert to report if the handshake under way fails.
     */
    private int alert;

    /**
     * Chains the configuration gave, by the alias handed to the JDK.
     */
    private Hashtable chains = new Hashtable();

    /**
     * Layers TLS over a connected socket and runs the first handshake.
     *
     *@param s the plain socket.
     *@param keepSocketOpen whether close() leaves s open.
     *@param config the configuration and its hooks.
     *@param server whether this side is the server.
     *@param client passed to the hooks.
     *@throws SSLiteException if the handshake fails.
     */
    public SSLiteConnection(Socket s, boolean keepSocketOpen,
	CipherSuiteProvider config, boolean server, Object client)
	throws IOException {

	this.client = client;
	this.server = server;

	try {
	    // Named, since this library may stand first among the providers.
	    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
	    // Both hooks are inner classes reading this connection's config, client and server, so
	    // each connection needs its own context.
	    context.init(new KeyManager[] { new KeyHook() },
		new TrustManager[] { new TrustHook() }, null);

	    InetAddress peer = s.getInetAddress();
	    // autoClose is the inverse of keepSocketOpen, so tls.close() closes s unless it is kept.
	    tls = (SSLSocket)context.getSocketFactory().createSocket(s,
		(peer == null) ? null : peer.getHostAddress(), s.getPort(),
		!keepSocketOpen);
	} catch (GeneralSecurityException x) {
	    // Alert 80 is internal_error: the context itself could not be built.
	    throw new SSLiteException(3, 80, x.getMessage(), x);
	}

	// Must be set before the first handshake.
	tls.setUseClientMode(!server);
	startHandshake(config);
    }

    /**
     * Runs a handshake with the configuration's suites and protocols,
     * then tells the configuration it is done.
     * A handshake after the first may finish later, while data is read.
     *
     *@throws SSLiteException if the handshake fails.
     */
    public void startHandshake(CipherSuiteProvider config)
	throws IOException {

	// Stored first: the hooks read config while startHandshake runs.
	this.config = config;
	gated = false;
	// Starts at 40, handshake_failure. TrustHook raises it to 42 or 45 when it refuses the chain.
	alert = 40;

	tls.setEnabledProtocols(protocols(config));
	tls.setEnabledCipherSuites(suites(config));
	if (server) {
	    // The client certificate is requested, not required. A missing one is judged below.
	    tls.setWantClientAuth(config.strictMode);
	}

	try {
	    tls.startHandshake();
	} catch (SSLException x) {
	    // Handshake failures give 1, protocol errors 4, and other SSL errors 3, each with the
	    // alert set so far.
	    throw new SSLiteException(
		(x instanceof SSLHandshakeException) ? 1
		    : (x instanceof SSLProtocolException) ? 4 : 3,
		alert, x.getMessage(), x);
	}

	SSLSession s = tls.getSession();

	// A resumed session keeps its id, so the gate and the peer check run only for a new one.
	// sessionId starts null, so the first handshake always counts as new.
	if (!Arrays.equals(s.getId(), sessionId)) {
	    // A new session; a server sent no client certificate had no
	    // trust hook to gate it, so it is gated here.
	    if (!gated && !gate(s)) {
		fail("new session refused");
	    }
	    // filter exists here because gate ran in either TrustHook or above. This refreshes it from
	    // the finished session.
	    filter.set(s);
	    sessionId = s.getId();

	    // A missing peer chain is refused on a client or a strict server, unless
	    // config.rejectObject(client) returns true.
	    if (filter.peerChain == null && (!server || config.strictMode)
		&& !config.rejectObject(client)) {

		fail("no peer certificate");
	    }
	}

	// Runs after every handshake, resumed ones included.
	if (!config.checkRecordData(client, filter, s.getId())) {
	    fail("handshake refused");
	}
    }

    /**
     * Asks the configuration whether a new session may be made.
     */
    private boolean gate(SSLSession s) {
	gated = true;
	filter = new HandshakeFilter();
	filter.set(s);

	return config.checkRecord(client, filter);
    }

    /**
     * Closes the connection after a refused handshake.
     */
    private void fail(String message) throws SSLiteException {
	// A close error is ignored so that the SSLiteException is what the caller sees.
	try {
	    tls.close();
	} catch (IOException x) {
	}

	throw new SSLiteException(1, alert, message, null);
    }

    /**
     * JDK names of the protocols the configuration enables.
     */
    private static String[] protocols(CipherSuiteProvider config) {
	Vector list = new Vector();

	if (config.enableTls10) {
	    list.addElement("TLSv1");
	}
	if (config.enableTls11) {
	    list.addElement("TLSv1.1");
	}
	if (config.enableTls12) {
	    list.addElement("TLSv1.2");
	}

	String[] names = new String[list.size()];
	list.copyInto(names);
	return names;
    }

    /**
     * The configuration's suites that the JDK knows, under either of
     * the two prefixes suite names come with.
     */
    private String[] suites(CipherSuiteProvider config) {
	List known = Arrays.asList(tls.getSupportedCipherSuites());
	String[] names = config.getCipherSuiteNames();
	Vector list = new Vector();

	for (int i = 0; i < names.length; i++) {
	    String name = names[i];

	    // A name the JDK lacks is retried with the other prefix, e.g. SSL_RSA_WITH_NULL_MD5 as
	    // TLS_RSA_WITH_NULL_MD5. Names unknown under both are dropped, and the configuration's
	    // order is kept.
	    if (!known.contains(name)) {
		if (name.startsWith("SSL_")) {
		    name = "TLS_" + name.substring(4);
		} else if (name.startsWith("TLS_")) {
		    name = "SSL_" + name.substring(4);
		}
	    }
	    if (known.contains(name)) {
		list.addElement(name);
	    }
	}

	String[] suites = new String[list.size()];
	list.copyInto(suites);
	return suites;
    }

    /**
     * Asks the configuration for our chain. The engines take a key type
     * code whose meaning is theirs, so both codes are asked and the first
     * chain whose key is of a type the JDK can use is taken.
     *
     *@param request the peer's CA names in TLS form, null on a server.
     *@return an alias for the chain, or null.
     */
    private String choose(String[] keyTypes, byte[] request) {
	List types = Arrays.asList(keyTypes);

	// Code 1 is asked before 0.
	for (int code = 1; code >= 0; code--) {
	    CertificateNode node = config.fetchObject(client, request, 0,
		(request == null) ? 0 : request.length, code, server);

	    try {
		// The leaf's key algorithm must be one the JDK offers, e.g. "RSA" or "EC".
		if (node != null && types.contains(toCertificates(node)[0]
		    .getPublicKey().getAlgorithm())) {

		    // Aliases count up, "0", "1", and so on. Every chain handed out stays in the table for
		    // the connection's life.
		    String alias = String.valueOf(chains.size());
		    chains.put(alias, node);
		    return alias;
		}
	    } catch (CertificateException x) {
	    }
	}

	return null;
    }

    /**
     * The certificates of a chain, leaf first.
     */
    private static X509Certificate[] toCertificates(CertificateNode node)
	throws CertificateException {

	CertificateFactory factory = CertificateFactory.getInstance("X.509");
	Vector list = new Vector();
	CertificateNode next;

	while (true) {
	    list.addElement(factory.generateCertificate(
		new ByteArrayInputStream(node.getEncoded())));

	    // Stops at the chain's end or a node linked to itself.
	    if ((next = node.getNext()) == null || next == node) {
		break;
	    }
	    node = next;
	}

	X509Certificate[] certs = new X509Certificate[list.size()];
	list.copyInto(certs);
	return certs;
    }

    /**
     * Key manager that takes our chain and key from the configuration.
     */
    private class KeyHook extends X509ExtendedKeyManager {
	public String chooseServerAlias(String keyType, Principal[] issuers,
	    Socket socket) {

	    // A server has no CA names to pass, so the request is null.
	    return choose(new String[] { keyType }, null);
	}

	public String chooseClientAlias(String[] keyTypes,
	    Principal[] issuers, Socket socket) {

	    // A client passes the CA names, even an empty list.
	    ByteArrayOutputStream names = new ByteArrayOutputStream();

	    for (int i = 0; issuers != null && i < issuers.length; i++) {
		// Same two-byte length form as getAcceptedIssuersEncoded, so the configuration can parse
		// it.
		byte[] dn = ((X500Principal)issuers[i]).getEncoded();

		names.write(dn.length >> 8);
		names.write(dn.length);
		names.write(dn, 0, dn.length);
	    }

	    return choose(keyTypes, names.toByteArray());
	}

	public X509Certificate[] getCertificateChain(String alias) {
	    try {
		return toCertificates((CertificateNode)chains.get(alias));
	    } catch (Exception x) {
		return null;
	    }
	}

	public PrivateKey getPrivateKey(String alias) {
	    CertificateNode node = (CertificateNode)chains.get(alias);

	    try {
		if (node instanceof PrivateKeyEngine) {
		    PrivateKeyEngine engine = (PrivateKeyEngine)node;

		    // The key is read from its key store once, then kept on the node.
		    if (engine.privateKey == null
			&& engine.provider instanceof KeyStoreProvider) {

			engine.privateKey = ((KeyStoreProvider)engine.provider)
			    .getPrivateKey(engine.keyHandle, (String)engine
				.provider.getLabel(engine, true));
		    }
		    return engine.privateKey;
		}

		// Other nodes hold a PKCS#8 key, decoded with the algorithm of the leaf's public key.
		return KeyFactory.getInstance(toCertificates(node)[0]
		    .getPublicKey().getAlgorithm()).generatePrivate(
			new PKCS8EncodedKeySpec(node.getEncodedKey()));
	    } catch (Exception x) {
		return null;
	    }
	}

	/**
	 * Chains are chosen per handshake; none are listed.
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers) {
	    return null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
	    return null;
	}
    }

    /**
     * Trust manager that gates the new session and lets the configuration
     * decide on the peer's chain.
     */
    private class TrustHook extends X509ExtendedTrustManager {
	private void check(X509Certificate[] chain)
	    throws CertificateException {

	    // gate runs first and sets gated, so startHandshake does not gate the session twice.
	    if (!gate(tls.getHandshakeSession())) {
		throw new CertificateException("new session refused");
	    }

	    // 42 is bad_certificate. It becomes 45, certificate_expired, when the configuration
	    // reports reason 25.
	    int refusal = 42;

	    try {
		// !server: the peer is the server exactly when we are the client.
		if (config.processObject(client, HandshakeFilter.toChain(chain),
		    !server)) {

		    return;
		}
	    } catch (KeyLoadException x) {
		if (x.reason == 25) {
		    refusal = 45;
		}
	    }

	    // Stored so that the SSLException from startHandshake is reported with this alert.
	    alert = refusal;
	    throw new CertificateException("peer certificate chain refused");
	}

	public void checkClientTrusted(X509Certificate[] chain,
	    String authType) throws CertificateException {

	    check(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain,
	    String authType) throws CertificateException {

	    check(chain);
	}

	public void checkClientTrusted(X509Certificate[] chain,
	    String authType, Socket socket) throws CertificateException {

	    check(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain,
	    String authType, Socket socket) throws CertificateException {

	    check(chain);
	}

	public void checkClientTrusted(X509Certificate[] chain,
	    String authType, SSLEngine engine) throws CertificateException {

	    check(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain,
	    String authType, SSLEngine engine) throws CertificateException {

	    check(chain);
	}

	/**
	 * The engines give CA names only; no list means any CA.
	 */
	public X509Certificate[] getAcceptedIssuers() {
	    return new X509Certificate[0];
	}
    }

    public InputStream getInputStream() throws IOException {
	return tls.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
	return tls.getOutputStream();
    }

    /**
     * Sends close_notify; closes the plain socket unless kept open.
     */
    public void close() throws IOException {
	// Also closes the plain socket unless it was kept open.
	tls.close();
    }

    public void setSoTimeout(int timeout) throws SocketException {
	tls.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
	return tls.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
	return tls.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
	tls.setTcpNoDelay(on);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
	tls.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
	return tls.getSoLinger();
    }

    public InetAddress getInetAddress() {
	return tls.getInetAddress();
    }

    public InetAddress getLocalAddress() {
	return tls.getLocalAddress();
    }

    public int getPort() {
	return tls.getPort();
    }

    public int getLocalPort() {
	return tls.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
	return tls.getKeepAlive();
    }

    public void setKeepAlive(boolean on) throws SocketException {
	tls.setKeepAlive(on);
    }

    public int getReceiveBufferSize() throws SocketException {
	return tls.getReceiveBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
	tls.setReceiveBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
	return tls.getSendBufferSize();
    }

    public void setSendBufferSize(int size) throws SocketException {
	tls.setSendBufferSize(size);
    }

    public void bind(SocketAddress addr) throws IOException {
	tls.bind(addr);
    }

    public void connect(SocketAddress addr, int timeout) throws IOException {
	tls.connect(addr, timeout);
    }

    public SocketChannel getChannel() {
	return tls.getChannel();
    }

    public SocketAddress getLocalSocketAddress() {
	return tls.getLocalSocketAddress();
    }

    public SocketAddress getRemoteSocketAddress() {
	return tls.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
	return tls.getReuseAddress();
    }

    public void setReuseAddress(boolean on) throws SocketException {
	tls.setReuseAddress(on);
    }

    public int getTrafficClass() throws SocketException {
	return tls.getTrafficClass();
    }

    public void setTrafficClass(int tc) throws SocketException {
	tls.setTrafficClass(tc);
    }

    public boolean isBound() {
	return tls.isBound();
    }

    public boolean isClosed() {
	return tls.isClosed();
    }

    public boolean isConnected() {
	return tls.isConnected();
    }

    public boolean isInputShutdown() {
	return tls.isInputShutdown();
    }

    public boolean isOutputShutdown() {
	return tls.isOutputShutdown();
    }

    public String toString() {
	return tls.toString();
    }
}
