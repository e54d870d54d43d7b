package com.ibm.sslite;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.SSLSession;

/**
 * One negotiated handshake: what a session is made of.
 */
public class HandshakeFilter {
    String name;

    public byte[] sessionId;
    public String protocol;

    /**
     * Peer and local certificate chains; null when none was sent.
     */
    public CertificateNode peerChain;
    public CertificateNode localChain;

    public String peerHost;
    public int peerPort;
    public long creationTime;

    public int packetBufferSize;
    public int applicationBufferSize;

    /**
     * Returns the cipher suite name.
     */
    public String getName() {
	return name;
    }

    /**
     * Takes the values of the JDK's session of this handshake.
     */
    void set(SSLSession s) {
	name = s.getCipherSuite();
	protocol = s.getProtocol();
	sessionId = s.getId();
	peerHost = s.getPeerHost();
	peerPort = s.getPeerPort();
	creationTime = s.getCreationTime();
	packetBufferSize = s.getPacketBufferSize();
	applicationBufferSize = s.getApplicationBufferSize();

	try {
	    // getPeerCertificates throws when the peer sent no certificate; any failure leaves the
	    // chain null rather than failing the handshake.
	    peerChain = toChain(s.getPeerCertificates());
	} catch (Exception x) {
	    peerChain = null;
	}

	try {
	    localChain = toChain(s.getLocalCertificates());
	} catch (Exception x) {
	    localChain = null;
	}
    }

    /**
     * Links certificates, leaf first, into a chain of nodes.
     *@return the leaf's node, or null for no certificates.
     */
    static CertificateNode toChain(Certificate[] certs)
	throws CertificateEncodingException {

	CertificateNode node = null, issuer = null;

	// Builds from the last certificate down to the leaf, so each new node is linked below the one
	// made before it. For [leaf, CA, root], root comes first and leaf is returned. A null or empty
	// array returns null.
	for (int i = (certs == null) ? -1 : certs.length - 1; i >= 0; i--) {
	    node = new CertificateNode(certs[i].getEncoded(), null);

	    if (issuer != null) {
		issuer.link(node, true);
	    }
	    issuer = node;
	}

	return node;
    }
}
