/*
 * Stand-in for the bridge to the operating system's own key store, which
 * is reached through a native library this machine lacks. It opens a key
 * store file instead (its password, like its keys', is empty) and signs
 * and exports with the JDK.
 */
package com.ibm.sslite;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

public class NativeBridge extends KeyStoreProvider {
    /**
     * DigestInfo prefixes of MD5 and SHA-1, which the native store puts
     * before a hash it signs with RSA.
     */
    private static final byte[] MD5_INFO = {
	0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86,
	(byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };
    private static final byte[] SHA1_INFO = {
	0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
	0x05, 0x00, 0x04, 0x14 };

    String name;

    public NativeBridge(String name) {
	this.name = name;
    }

    /**
     * Opens the named store.
     *@throws IOException if it cannot be read.
     */
    public void open() throws IOException {
	try {
	    load(KeyStore.getInstance(new File(name), new char[0]), "");
	} catch (GeneralSecurityException x) {
	    throw new KeyLoadException(1);
	}
    }

    CertificateNode keyNode(Certificate[] chain, String alias)
	throws GeneralSecurityException {

	byte[][] certificates = new byte[chain.length][];

	for (int i = 0; i < chain.length; i++) {
	    certificates[i] = chain[i].getEncoded();
	}

	CertificateNode node = new NativeProviderEngine(this, certificates[0],
	    alias, certificates);

	node.keyType = 2;
	return node;
    }

    /**
     * Signs a hash with the engine's key.
     *@param algId 32771 (MD5) or 32772 (SHA-1) for a hash to be wrapped
     *  in its DigestInfo (RSA), else a hash signed as it is.
     */
    static byte[] sign(byte[] buf, int off, int len,
	NativeProviderEngine engine, int algId) throws GeneralSecurityException {

	PrivateKey key = ((KeyStoreProvider)engine.provider).getPrivateKey
	    (engine.keyHandle, engine.keyLabel);
	String alg = key.getAlgorithm();
	Signature s = Signature.getInstance("NONEwith"
	    + (alg.equals("EC") ? "ECDSA" : alg));

	s.initSign(key);
	if (alg.equals("RSA") && (algId == 32771 || algId == 32772)) {
	    s.update(algId == 32771 ? MD5_INFO : SHA1_INFO);
	}
	s.update(buf, off, len);
	return s.sign();
    }

    /**
     * Exports the engine's key (PKCS#8).
     */
    static byte[] exportKey(NativeProviderEngine engine) {
	return ((KeyStoreProvider)engine.provider).getPrivateKey
	    (engine.keyHandle, engine.keyLabel).getEncoded();
    }
}
