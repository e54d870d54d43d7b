/*
 * Presents one finished handshake as an SSLSession. Identity, times, certificates and cipher
 * details come from the HandshakeFilter, and lifetime rules from the owning SessionTable, which
 * also serves as the session context. Application values live in a private Hashtable and notify
 * SSLSessionBindingListener objects on bind and unbind. Invalidating a session removes it from the
 * table, so later lookups by id stop finding it.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.HandshakeFilter;

/**
 * Session view of a negotiated handshake.
 */
final class SessionInfo implements SSLSession {
	HandshakeFilter handshakeFilter;
	private SessionTable table;
	/**
	 * Set by the table each time it hands out this session.
	 */
	long lastAccessedTime;
	private boolean invalidated;
	private Hashtable values = new Hashtable();

	SessionInfo(HandshakeFilter filter, SessionTable table) {
		this.handshakeFilter = filter;
		this.table = table;
	}

	public byte[] getId() {
		// A clone, so callers cannot change the id the table uses as its key.
		return handshakeFilter.sessionId.clone();
	}

	public SSLSessionContext getSessionContext() {
		return table;
	}

	public long getCreationTime() {
		return handshakeFilter.creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void invalidate() {
		invalidated = true;
		// The table drops its entry only while the entry for this id is this very session.
		table.remove(this);
	}

	/**
	 * Valid until invalidated or older than the table's timeout.
	 */
	public boolean isValid() {
		int timeout = table.getSessionTimeout();

		// The age is counted from creation, not from last access. A timeout of 0 means the session
		// never expires. With 86400 seconds it expires after 86,400,000 ms, and the long multiply
		// avoids int overflow for large timeouts.
		return !invalidated && (timeout == 0
				|| System.currentTimeMillis() - handshakeFilter.creationTime < timeout * 1000L);
	}

	public void putValue(String name, Object value) {
		if (name == null || value == null)
			throw new IllegalArgumentException();

		// The old value is unbound before the new one is bound. Putting the same listener again
		// triggers both calls.
		Object old = values.put(name, value);
		if (old instanceof SSLSessionBindingListener)
			((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
		if (value instanceof SSLSessionBindingListener)
			((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
	}

	public Object getValue(String name) {
		if (name == null)
			throw new IllegalArgumentException();
		return values.get(name);
	}

	public void removeValue(String name) {
		if (name == null)
			throw new IllegalArgumentException();

		Object old = values.remove(name);
		if (old instanceof SSLSessionBindingListener)
			((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
	}

	public String[] getValueNames() {
		// Returns a fresh array of the current names.
		return (String[]) values.keySet().toArray(new String[0]);
	}

	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		// A null chain from the handshake means the peer sent no certificates and was not
		// authenticated.
		Certificate[] certs = SSLConfig.toCertificates(handshakeFilter.peerChain);

		if (certs == null)
			throw new SSLPeerUnverifiedException("peer not authenticated");
		return certs;
	}

	public Certificate[] getLocalCertificates() {
		return SSLConfig.toCertificates(handshakeFilter.localChain);
	}

	public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		X509Certificate[] certs = SSLConfig.toX509Certificates(handshakeFilter.peerChain);

		if (certs == null)
			throw new SSLPeerUnverifiedException("peer not authenticated");
		return certs;
	}

	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		// The first certificate in the chain is the peer's own, and its subject names the peer.
		return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
	}

	public Principal getLocalPrincipal() {
		Certificate[] certs = getLocalCertificates();

		// Returns null when no local chain was sent.
		return (certs == null) ? null : ((java.security.cert.X509Certificate) certs[0]).getSubjectX500Principal();
	}

	public String getCipherSuite() {
		return handshakeFilter.getName();
	}

	public String getProtocol() {
		return handshakeFilter.protocol;
	}

	public String getPeerHost() {
		return handshakeFilter.peerHost;
	}

	public int getPeerPort() {
		return handshakeFilter.peerPort;
	}

	public int getPacketBufferSize() {
		return handshakeFilter.packetBufferSize;
	}

	public int getApplicationBufferSize() {
		return handshakeFilter.applicationBufferSize;
	}
}
