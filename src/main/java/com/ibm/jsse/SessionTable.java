package com.ibm.jsse;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.HandshakeFilter;

/**
 * The sessions of one side (client or server) of an SSL context, by id.
 */
final class SessionTable implements SSLSessionContext {
	/**
	 * Keys are ByteBuffers because they compare by content, where byte[] compares by identity.
	 * Insertion order puts the oldest entry first.
	 */
	private LinkedHashMap sessions = new LinkedHashMap();

	/** 0 for the client table, 1 for the server table */
	int index;

	/** Lifetime in seconds, 0 for none; 24 hours as in the JDK */
	private int timeout = 86400;

	/** Most sessions kept, 0 for no limit */
	private int cacheSize;

	void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the session of a finished handshake, making it when the
	 * table holds none of that id.
	 */
	synchronized SessionInfo getSession(HandshakeFilter filter, SSLConfig config) {
		// wrap does not copy, so the filter's id array must not change while it keys the table.
		ByteBuffer id = ByteBuffer.wrap(filter.sessionId);
		SessionInfo session = (SessionInfo) sessions.get(id);

		// A missing or expired entry is replaced by a new session built from this filter.
		if (session == null || !session.isValid()) {
			session = new SessionInfo(filter, this);
			// An empty id is not stored, so such a session is returned but never found again.
			if (filter.sessionId.length > 0) {
				sessions.put(id, session);
				// With cacheSize 2, a third distinct id evicts the first one inserted. Re-putting
				// an existing id keeps its old place in the order.
				if (cacheSize > 0 && sessions.size() > cacheSize) {
					Iterator oldest = sessions.values().iterator();
					oldest.next();
					oldest.remove();
				}
			}
		}
		session.lastAccessedTime = System.currentTimeMillis();
		return session;
	}

	synchronized void remove(SessionInfo session) {
		ByteBuffer id = ByteBuffer.wrap(session.handshakeFilter.sessionId);

		// A newer session stored under the same id stays.
		if (sessions.get(id) == session) {
			sessions.remove(id);
		}
	}

	public synchronized SSLSession getSession(byte[] sessionId) {
		SessionInfo session = (SessionInfo) sessions.get(ByteBuffer.wrap(sessionId));

		// Expired sessions are reported as absent but stay in the map.
		return (session != null && session.isValid()) ? session : null;
	}

	public synchronized Enumeration getIds() {
		Vector ids = new Vector();

		for (Iterator i = sessions.values().iterator(); i.hasNext(); ) {
			SessionInfo session = (SessionInfo) i.next();

			if (session.isValid()) {
				ids.addElement(session.getId());
			}
		}
		return ids.elements();
	}

	public synchronized void setSessionTimeout(int seconds) throws IllegalArgumentException {
		// Zero is allowed and means no timeout.
		if (seconds < 0)
			throw new IllegalArgumentException();
		timeout = seconds;
	}

	public synchronized int getSessionTimeout() {
		return timeout;
	}

	public synchronized void setSessionCacheSize(int size) throws IllegalArgumentException {
		if (size < 0)
			throw new IllegalArgumentException();
		// Lowering the size evicts nothing now; each later insert trims only one entry.
		cacheSize = size;
	}

	public synchronized int getSessionCacheSize() {
		return cacheSize;
	}
}
