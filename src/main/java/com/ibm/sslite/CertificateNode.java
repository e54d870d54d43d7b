package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * One certificate of a chain, linked upward to its issuer, optionally
 * carrying the private key of the certificate.
 */
public class CertificateNode {
    /**
     * These codes are used both as ByteUtil.digest's alg and as the low 16 bits of a signing mode.
     */
    public static final int DIGEST_MD5 = 1;
    public static final int DIGEST_SHA1 = 2;
    public static final int DIGEST_MD5_SHA1 = 3;
    public static final int DIGEST_MD2 = 4;

    /**
     * The issuer's node; a root links to itself, an unfinished chain
     * ends in null.
     */
    CertificateNode issuer;

    /**
     * The slot this node came from.
     */
    ProviderSlot provider;

    /**
     * 2 for a key with a certificate, 5 for a key without one, 0 for
     * no key.
     */
    int keyType;

    /**
     * Key store holding the key, read on first use.
     */
    KeyStore keyHandle;
    String keyLabel;

    /**
     * 1 for an RSA key, 0 for any other kind.
     */
    int algorithmType;

    String label;

    byte[] encoded;

    /**
     * Raw key bits (PKCS#8), if given.
     */
    byte[] encodedKey;

    X509Certificate certificate;

    public CertificateNode(byte[] cert, String label) {
	this(cert, null, label);
    }

    /**
     *@param cert DER certificate; null for a key without one.
     *@param key raw key bits (PKCS#8) or null.
     *@throws KeyLoadException 10 if cert is not a certificate.
     */
    public CertificateNode(byte[] cert, byte[] key, String label) {
	encoded = cert;
	encodedKey = key;
	this.label = label;

	if (cert != null) {
	    try {
		certificate = (X509Certificate)CertificateFactory.getInstance
		    ("X.509").generateCertificate(new ByteArrayInputStream(cert));
	    } catch (CertificateException x) {
		// certificate stays null only when cert is null; a bad encoding throws instead.
		throw new KeyLoadException(10);
	    }

	    // A node without a certificate keeps algorithmType 0, so select refuses it for key
	    // exchange.
	    algorithmType = "RSA".equals(certificate.getPublicKey()
		.getAlgorithm()) ? 1 : 0;

	    // A self-issued certificate is treated as a root without checking its signature.
	    if (certificate.getSubjectX500Principal().equals
		(certificate.getIssuerX500Principal())) {
		issuer = this;
	    }
	}

	if (key != null) {
	    // keyType stays 0 when no key is given.
	    keyType = (cert != null) ? 2 : 5;
	}
    }

    public byte[] getEncoded() {
	return encoded;
    }

    public CertificateNode getNext() {
	return issuer;
    }

    /**
     * Makes this node the issuer of subject.
     *@param check first check that this node issued and signed subject.
     *@throws KeyLoadException 14 if the check fails.
     */
    public void link(CertificateNode subject, boolean check) {
	if (check) {
	    checkIssued(subject, true);
	}
	// Replaces any issuer the subject already had.
	subject.issuer = this;
    }

    /**
     * Appends this node, as issuer, to the top of the chain that starts
     * at head.
     *@param check also check the top's signature.
     *@return false if the chain already ends in a root or this node did
     *  not issue its top.
     */
    public boolean addToChain(CertificateNode head, boolean check) {
	CertificateNode top = head;

	// Walks to the top of the chain. A root, which links to itself, ends the walk with false.
	while (top.issuer != null) {
	    if (top.issuer == top) {
		return false;
	    }
	    top = top.issuer;
	}

	try {
	    // The issuer name is always checked; the signature is checked only with check.
	    checkIssued(top, check);
	} catch (KeyLoadException x) {
	    return false;
	}
	top.issuer = this;
	return true;
    }

    /**
     * Checks that the issuer's node issued this one.
     *@param signature also check the signature with the issuer's key.
     *@throws KeyLoadException 14 if it did not.
     */
    void validate(boolean signature) throws KeyLoadException {
	// Skipped at the end of an unfinished chain and for a node without a certificate. A root
	// checks against itself.
	if (issuer != null && certificate != null) {
	    issuer.checkIssued(this, signature);
	}
    }

    private void checkIssued(CertificateNode subject, boolean signature) {
	if (!subject.certificate.getIssuerX500Principal().equals
	    (certificate.getSubjectX500Principal())) {
	    throw new KeyLoadException(14);
	}

	if (signature) {
	    try {
		subject.certificate.verify(certificate.getPublicKey());
	    } catch (GeneralSecurityException x) {
		throw new KeyLoadException(14);
	    }
	}
    }

    /**
     * True outside the certificate's validity period.
     */
    boolean isExpired() {
	try {
	    // A node without a certificate never expires. Validity is checked against the current
	    // time.
	    if (certificate != null) {
		certificate.checkValidity();
	    }
	    return false;
	} catch (CertificateException x) {
	    return true;
	}
    }

    /**
     * Returns the raw key bits.
     *@throws KeyLoadException 1 if the node has none.
     */
    public byte[] getEncodedKey() throws KeyLoadException {
	if (encodedKey == null) {
	    throw new KeyLoadException(1);
	}
	return encodedKey;
    }

    /**
     * True when the key's signature engine computes the digest itself.
     */
    boolean usesNativeDigest() {
	return true;
    }

    /**
     * Checks that the key can serve the session.
     *@param keyExchange the key decrypts the key exchange (RSA only).
     *@param signing the key signs.
     *@return algorithmType.
     *@throws KeyLoadException 1 if the node cannot serve.
     */
    public synchronized int select(SessionContext session,
	boolean keyExchange, boolean signing) {

	// Requires a key (keyType 2 or 5). Key exchange also needs an RSA key.
	if ((keyType != 2 && keyType != 5)
	    || (keyExchange && algorithmType == 0)) {
	    throw new KeyLoadException(1);
	}
	return algorithmType;
    }

    /**
     * Signs data with the raw key.
     *@param mode digest selector in the low 16 bits, plus flag 0x1000000,
     *  allowed only with DIGEST_MD5_SHA1; 0 signs the data as given.
     *@throws KeyLoadException 1 for a mode the key cannot do, 11 if
     *  signing fails.
     */
    public byte[] generateSignature(byte[] buf, int off, int len, int mode) {
	int digest = mode & 0xffff;

	// Digest 0 and SHA-1 work with any key; MD5, MD5_SHA1 and MD2 need an RSA key. The 0x1000000
	// flag is allowed only with MD5_SHA1, so 0x1000003 passes and 0x1000002 throws.
	if (!(digest == 0 || digest == DIGEST_SHA1 || (algorithmType != 0
		&& (digest == DIGEST_MD5 || digest == DIGEST_MD5_SHA1
		    || digest == DIGEST_MD2)))
	    || ((mode & 0x1000000) != 0 && digest != DIGEST_MD5_SHA1)) {

	    throw new KeyLoadException(1);
	}

	if (digest == DIGEST_MD5_SHA1) {
	    // The 36-byte MD5+SHA-1 hash is computed here and then signed as given, since the name
	    // below falls through to "NONE". With an RSA key that gives "NONEwithRSA".
	    buf = ByteUtil.digest(digest, 0, buf, off, len, null, 0);
	    off = 0;
	    len = buf.length;
	}

	try {
	    PrivateKey key = rawKey();
	    Signature s = Signature.getInstance
		((digest == DIGEST_MD5 ? "MD5" : digest == DIGEST_SHA1 ? "SHA1" :
		    digest == DIGEST_MD2 ? "MD2" : "NONE") + "with"
		+ (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm()));

	    s.initSign(key);
	    s.update(buf, off, len);
	    return s.sign();
	} catch (GeneralSecurityException x) {
	    // Missing key bits still throw 1 from getEncodedKey, not 11.
	    throw new KeyLoadException(11);
	}
    }

    /**
     * Decrypts with the raw key; mode 0 is an RSA private-key decrypt.
     *@throws KeyLoadException 1 for another mode or key, 11 on failure.
     */
    byte[] decrypt(int mode, Object m, byte[] buf, int off, int len) {
	if (mode != 0 || algorithmType == 0) {
	    throw new KeyLoadException(1);
	}

	try {
	    // RSA with PKCS#1 v1.5 padding; bad padding also ends in 11.
	    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");

	    c.init(Cipher.DECRYPT_MODE, rawKey());
	    return c.doFinal(buf, off, len);
	} catch (GeneralSecurityException x) {
	    throw new KeyLoadException(11);
	}
    }

    private PrivateKey rawKey() throws GeneralSecurityException {
	// The key kind comes from the certificate's public key, or RSA without a certificate. The key
	// bits are parsed again on every call.
	return KeyFactory.getInstance(certificate != null
	    ? certificate.getPublicKey().getAlgorithm() : "RSA")
	    .generatePrivate(new PKCS8EncodedKeySpec(getEncodedKey()));
    }
}
