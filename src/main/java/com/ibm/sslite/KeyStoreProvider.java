package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * A slot built from a java.security.KeyStore: key entries become chains
 * with our own key (flag KEY), trusted certificate entries trust anchors
 * (flag TRUSTED).
 */
public class KeyStoreProvider extends ProviderSlot {
    /**
     * JCE provider for signing and decrypting; null if not opened with one.
     */
    public String providerName;

    /**
     * Password of the key entries.
     */
    char[] password;

    public KeyStoreProvider() {
    }

    /**
     * Imports the entries of a loaded key store. Keys are read on first
     * use; without a password, key entries are imported as plain chains.
     *@throws KeyLoadException 1 if the key store cannot be read.
     */
    public void load(KeyStore keyStore, String password) {
	// Kept for getPrivateKey, which reads each key on first use. When null, key entries are
	// imported as chains without a key.
	this.password = (password == null) ? null : password.toCharArray();

	try {
	    for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
		String alias = e.nextElement();

		// addCertificate reuses a certificate that is already held. Its flags then become exactly
		// TRUSTED, replacing any it had.
		if (keyStore.isCertificateEntry(alias)) {
		    addToRepository(addCertificate(new CertificateNode
			(keyStore.getCertificate(alias).getEncoded(), alias),
			null), TRUSTED);
		    continue;
		}

		Certificate[] chain = keyStore.getCertificateChain(alias);

		// Entries with no certificate chain, such as secret keys, are skipped.
		if (chain == null || chain.length == 0) {
		    continue;
		}

		// Without a password, the leaf is a plain node flagged 0, so it is never chosen as our own
		// chain.
		CertificateNode head = (password == null)
		    ? new CertificateNode(chain[0].getEncoded(), alias)
		    : keyNode(chain, alias);

		// Handle and alias let getPrivateKey find the key later, from this provider.
		head.provider = this;
		head.keyHandle = keyStore;
		head.keyLabel = alias;

		// Issuer certificates are only linked behind the head; they are not added to the
		// repository.
		for (int i = 1; i < chain.length; i++) {
		    new CertificateNode(chain[i].getEncoded(), null)
			.addToChain(head, false);
		}
		addToRepository(head, (password == null) ? 0 : KEY);
	    }
	} catch (GeneralSecurityException x) {
	    throw new KeyLoadException(1);
	}
    }

    /**
     * Creates the node holding the key of a key entry.
     */
    CertificateNode keyNode(Certificate[] chain, String alias)
	throws GeneralSecurityException {

	return new PrivateKeyEngine(chain[0].getEncoded(), alias, null);
    }

    /**
     * Like load, keeping the JCE provider to sign and decrypt with.
     */
    public void open(KeyStore keyStore, String password,
	String jceProviderName) {

	// providerName is set only after load returns; a failed load leaves it unchanged.
	load(keyStore, password);
	providerName = jceProviderName;
    }

    /**
     * Returns the entries having one of the flags in mask; -1 for all.
     */
    public CertificateNode[] getEntries(int mask) {
	int n = 0;
	// Sized for every entry, then trimmed to the n that matched.
	CertificateNode[] found = new CertificateNode[count];

	for (int i = 0; i < count; i++) {
	    if (mask == -1 || (flags[i] & mask) != 0) {
		found[n++] = entries[i];
	    }
	}

	CertificateNode[] result = new CertificateNode[n];

	System.arraycopy(found, 0, result, 0, n);
	return result;
    }

    /**
     * Returns the flags of an entry, 0 if node is none.
     */
    public int getFlags(CertificateNode node) {
	int i = indexOf(node);

	return (i < 0) ? 0 : flags[i];
    }

    /**
     *@throws KeyLoadException 1 if node is no entry.
     */
    public void setFlags(CertificateNode node, int flags) {
	// The new flags replace the old ones; they are not combined.
	if (indexOf(node) < 0) {
	    throw new KeyLoadException(1);
	}
	addToRepository(node, flags);
    }

    /**
     * Tells whether a trust anchor of this key store is a member of the
     * chain linked from leaf, or signed its top.
     */
    public boolean isTrusted(CertificateNode leaf, boolean peerIsServer) {
	return verifyPeerChain(leaf, peerIsServer);
    }

    /**
     * Reads a key from its key store with the password given to load.
     *@throws KeyLoadException 3 for a wrong password, 23 for an unknown
     *  algorithm, 4 otherwise.
     */
    public PrivateKey getPrivateKey(KeyStore keyHandle, String label) {
	try {
	    // The alias is the label, and the password is the one given to load.
	    return (PrivateKey)keyHandle.getKey(label, password);
	} catch (UnrecoverableKeyException x) {
	    throw new KeyLoadException(3);
	} catch (NoSuchAlgorithmException x) {
	    throw new KeyLoadException(23);
	} catch (Exception x) {
	    throw new KeyLoadException(4);
	}
    }
}
