package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * A source of certificate chains and trust decisions: a repository of
 * certificates, each with flags (TRUSTED, KEY).
 */
public class ProviderSlot {
    /**
     * Flag of a trust anchor; its subject is an accepted issuer.
     */
    static final int TRUSTED = 1;

    /**
     * Flag of a chain whose first node holds our own key.
     */
    static final int KEY = 4;

    /**
     * Parallel arrays: flags[i] belongs to entries[i]. Only the first count slots are used, and
     * both grow together.
     */
    CertificateNode[] entries = new CertificateNode[4];
    int[] flags = new int[4];
    int count;

    public ProviderSlot() {
    }

    /**
     * Adds a certificate to the repository with no flags, unless the same
     * certificate is already there.
     *@param label the node's label, if not null.
     *@return the node held by the repository.
     */
    public CertificateNode addCertificate(CertificateNode node, String label) {
	for (int i = 0; i < count; i++) {
	    // Duplicates are found by encoding. The held node is returned and the label of the new one
	    // is dropped.
	    if (Arrays.equals(entries[i].getEncoded(),
		node.getEncoded())) {
		return entries[i];
	    }
	}

	if (label != null) {
	    node.label = label;
	}
	addToRepository(node, 0);
	return node;
    }

    /**
     * Adds node to the repository, or sets its flags if already there.
     */
    public void addToRepository(CertificateNode node, int flags) {
	// indexOf compares identity, so an equal certificate in another node object counts as new
	// here.
	int i = indexOf(node);

	if (i < 0) {
	    // Both arrays double when full: 4, then 8, then 16.
	    if (count == entries.length) {
		System.arraycopy(entries, 0,
		    entries = new CertificateNode[count * 2], 0, count);
		System.arraycopy(this.flags, 0,
		    this.flags = new int[count * 2], 0, count);
	    }
	    entries[i = count++] = node;
	}
	// Flags are replaced, not combined.
	this.flags[i] = flags;
    }

    final int indexOf(CertificateNode node) {
	int i = count;

	// Searches from the newest entry; returns -1 when absent.
	while (--i >= 0 && entries[i] != node) {
	}
	return i;
    }

    /**
     * Returns the label of a node: its key label if asked and set, else
     * its own label.
     */
    Object getLabel(Object node, boolean key) {
	CertificateNode n = (CertificateNode)node;

	return (key && n.keyLabel != null) ? n.keyLabel : n.label;
    }

    /**
     * Returns the subject names of the trusted certificates, each as a
     * 2-byte big-endian length followed by the DER name.
     */
    public byte[] getAcceptedIssuersEncoded() {
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	for (int i = 0; i < count; i++) {
	    if ((flags[i] & TRUSTED) != 0) {
		byte[] name = entries[i].certificate.getSubjectX500Principal()
		    .getEncoded();

		// Two-byte big-endian length: a 300-byte name gives 0x01 0x2C.
		out.write(name.length >> 8);
		out.write(name.length);
		out.write(name, 0, name.length);
	    }
	}
	return out.toByteArray();
    }

    /**
     * Random seed; a repository has none.
     */
    public byte[] nextRandomBytes(int n) {
	return null;
    }

    /**
     * Returns the chains with our own key whose kind fits code and, if
     * req is not null, which have a member issued by one of the names in
     * req (the encoding of getAcceptedIssuersEncoded).
     *@param code 1 for an RSA key, any other value for another kind.
     *@return the chains, or null if none.
     *@throws KeyLoadException 2 if req is malformed.
     */
    public CertificateNode[] chooseAliasFromRequest(byte[] req, int off,
	int len, int code, boolean noRequest) {

	ArrayList<X500Principal> names = new ArrayList<X500Principal>();

	try {
	    // A trailing single byte, a length past off+len, or a bad DER name all end up as code 2.
	    for (int i = off; req != null && i < off + len; ) {
		int n = (req[i] & 0xff) << 8 | (req[i + 1] & 0xff);

		if ((i += 2) + n > off + len) {
		    throw new IllegalArgumentException();
		}
		names.add(new X500Principal(Arrays.copyOfRange(req, i, i + n)));
		i += n;
	    }
	} catch (RuntimeException x) {
	    throw new KeyLoadException(2);
	}

	ArrayList<CertificateNode> found = new ArrayList<CertificateNode>();

	for (int i = 0; i < count; i++) {
	    if (fits(i, code)) {
		CertificateNode each = entries[i];

		// Walks from leaf to top. It stops at a self-issued node or the chain's end, and records
		// the head entry, not the member that matched.
		do {
		    if (req == null || names.contains
			(each.certificate.getIssuerX500Principal())) {
			found.add(entries[i]);
			break;
		    }
		} while (each.issuer != each && (each = each.issuer) != null);
	    }
	}
	// Returns null rather than an empty array.
	return found.isEmpty() ? null
	    : found.toArray(new CertificateNode[found.size()]);
    }

    /**
     * Returns the first chain with our own key whose kind fits code.
     *@param code 1 for an RSA key, any other value for another kind.
     */
    public CertificateNode chooseAlias(int code, boolean server,
	boolean noRequest) {

	for (int i = 0; i < count; i++) {
	    if (fits(i, code)) {
		return entries[i];
	    }
	}
	return null;
    }

    private boolean fits(int i, int code) {
	// Needs KEY. Code 1 wants a nonzero algorithmType; every other code wants zero.
	return (flags[i] & KEY) != 0
	    && (code == 1) == (entries[i].algorithmType != 0);
    }

    /**
     * Tells whether a trusted certificate of the repository is a member
     * of the chain or signed its top; in the latter case it is linked as
     * the top's issuer.
     */
    public boolean verifyPeerChain(CertificateNode chain, boolean peerIsServer) {
	CertificateNode top = chain;

	while (true) {
	    for (int i = 0; i < count; i++) {
		// First pass: is a trusted entry byte-equal to any member of the chain?
		if ((flags[i] & TRUSTED) != 0 && Arrays.equals
		    (entries[i].getEncoded(), top.getEncoded())) {
		    return true;
		}
	    }

	    // The top is the last node; a node linked to itself ends the walk.
	    if (top.issuer == null || top.issuer == top) {
		break;
	    }
	    top = top.issuer;
	}

	// Only an unlinked top is offered to the anchors. A KeyLoadException from link passes to the
	// next anchor, and the first that links wins.
	if (top.issuer == null) {
	    for (int i = 0; i < count; i++) {
		if ((flags[i] & TRUSTED) != 0) {
		    try {
			entries[i].link(top, true);
			return true;
		    } catch (KeyLoadException x) {
		    }
		}
	    }
	}
	return false;
    }
}
