/*
 * Signs and decrypts with a JCE private key. The key comes either from the constructor or, on
 * first use, from the owning KeyStoreProvider, and is then cached in privateKey. Both operations
 * try the key store's provider first and then each name in providerNames in order. When every
 * provider fails they throw KeyLoadException(11), and they throw KeyLoadException(1) when no key
 * or no usable algorithm is available.
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Certificate node that signs and decrypts with a JCE private key.
 */
public class PrivateKeyEngine extends CertificateNode {
    /**
     * Private key; loaded from the key store provider on first use if null.
     */
    PrivateKey privateKey;

    /** 
     * Fallback provider names, tried in order.
     */
    String[] providerNames;

    PrivateKeyEngine(byte[] certificateChain, String alias, 
	PrivateKey privateKey) {
	super(certificateChain, null, alias);

	// A certificate chain gives key type 2, and a null chain gives key type 5.
	keyType = (certificateChain != null) ? 2 : 5;

	this.privateKey = privateKey;
    }

    public PrivateKeyEngine(byte[] certificateChain, String alias, 
	PrivateKey privateKey, String[] providerNames) {
	super(certificateChain, null, alias);

	keyType = (certificateChain != null) ? 2 : 5;

	this.privateKey = privateKey;
	this.providerNames = providerNames;
    }

    /**
     * Signs data with the private key, trying each provider in turn.
     *
     *@param buf the data.
     *@param off offset of the data.
     *@param len length of the data.
     *@param mode digest selector in the low 16 bits, plus flags.
     *@return the signature.
     */
    public byte[] generateSignature(byte[] buf, int off, int len, int mode) {
	try {
	    // Loads the key lazily and caches it. The call also sets keyLabel as a side effect. If
	    // there is no key and the provider is not a KeyStoreProvider, control falls through to the
	    // final KeyLoadException(1).
	    if (privateKey != null 
		|| (provider instanceof KeyStoreProvider
		    && (privateKey = ((KeyStoreProvider)provider).getPrivateKey
			(keyHandle, keyLabel = (String)provider.getLabel(this, true))) != null)) {

		int digest = mode & 0xffff;
		String algo;
		String fallback = null;

		// With algorithmType 0, only a SHA-1 digest or no digest is accepted, and flag 0x1000000
		// is always rejected.
		if (algorithmType == 0) {
		    if ((mode & 0x1000000) != 0) {
			throw new KeyLoadException(1);
		    } else if (digest == CertificateNode.DIGEST_SHA1) {
			algo = decodeString("");
		    } else if (digest == 0) {
			algo = decodeString("");
		    } else {
			throw new KeyLoadException(1);
		    }
		} else if (digest != 0) {
		    // The digest selector must fit in the low three bits. When flag 0x1000000 is set, only
		    // the combined MD5/SHA-1 digest passes.
		    if ((digest & ~0x7) != 0
			|| ((mode & 0x1000000) != 0
			    && digest != CertificateNode.DIGEST_MD5_SHA1)) {

			throw new KeyLoadException(1);
		    } else if (digest == CertificateNode.DIGEST_SHA1) {
			algo = decodeString("");
		    } else if (digest == CertificateNode.DIGEST_MD5) {
			algo = decodeString("");
		    } else if (digest == CertificateNode.DIGEST_MD5_SHA1) {
			// Hashes the data here, then treats the hash as the whole input (off 0, len the digest
			// length), so the signature is computed over the precomputed hash.
			buf = ByteUtil.digest(ByteUtil.MD5_SHA1, 0,
			    buf, off, len, null, 0);

			len = buf.length;
			off = 0;
			    
			algo = decodeString("");
			fallback = decodeString("");
		    } else if (digest == CertificateNode.DIGEST_MD2) {
			algo = decodeString("");
		    } else {
			throw new KeyLoadException(1);
		    }
		} else {
		    algo = decodeString("");
		    fallback = decodeString("");
		}

		String provName = (provider instanceof KeyStoreProvider ?
		    ((KeyStoreProvider)provider).providerName : null);

		// The index starts at -1 so the first attempt uses the key store's provider. If that name
		// is null, the loop skips straight to providerNames[0]. Example: with a non-null store
		// provider and two names, three providers are tried before KeyLoadException(11) is thrown.
		int providerIndex = -1;
		int providerCount = (providerNames == null ? 0 : providerNames.length);

		do {
		    try {
			// Sign with the current provider.

			if (provName != null) {
			    Signature signature =
				Signature.getInstance(algo, provName);
			    signature.initSign(privateKey);
			    signature.update(buf, off, len);
			    return signature.sign();
			}
		    } catch (NoSuchAlgorithmException x) {
			// Switches to the fallback algorithm and retries the same provider, because continue
			// re-enters the loop body without advancing the index. Once algo equals fallback, a
			// second NoSuchAlgorithmException moves on to the next provider instead, so the loop
			// cannot repeat forever.
			if (fallback != null && fallback != algo) {
			    algo = fallback;
			    continue;
			}
		    } catch (Throwable x) {
		    }

		    if (++providerIndex == providerCount) {
			throw new KeyLoadException(11);	
		    } else {
			provName = providerNames[providerIndex];
		    }
		} while (true);
	    }
	} catch (KeyLoadException x) {
	    // Passes codes 11 and 1 through unchanged. Any other exception is dropped and ends in
	    // KeyLoadException(1).
	    throw x;
	} catch (Exception x) {
	}

	throw new KeyLoadException(1);
    }

    /**
     * Decrypts data with the private key, trying each provider in turn.
     */
    byte[] decrypt(int mode, Object m, byte[] buf, int off, int len) {
	try {
	    // Decryption is allowed only for mode 0 and a non-zero algorithmType; every other case
	    // throws KeyLoadException(1).
	    if (mode == 0 && algorithmType != 0
		&& (privateKey != null 
		    || (provider instanceof KeyStoreProvider
			&& (privateKey = ((KeyStoreProvider)provider).getPrivateKey
			    (keyHandle, keyLabel = (String)provider.getLabel(this, true))) != null))) {

		String provName = (provider instanceof KeyStoreProvider ?
		    ((KeyStoreProvider)provider).providerName : null);

		int i = -1;
		int n = (providerNames == null ? 0 : providerNames.length);

		// Uses the same provider order as generateSignature, but with no fallback algorithm. Every
		// failure moves straight to the next provider.
		do {
		    try {
			if (provName != null) {
			    // Decrypt with the current provider.

			    Cipher cipher =
				Cipher.getInstance
				(decodeString(""),
				    provName);

			    cipher.init(Cipher.DECRYPT_MODE, privateKey);
			    return cipher.doFinal(buf, off, len);
			}
		    } catch (Throwable x) {
		    }

		    if (++i == n) {
			throw new KeyLoadException(11);	
		    } else {
			provName = providerNames[i];
		    }
		} while (true);
	    }
	} catch (KeyLoadException x) {
	    throw x;
	} catch (Throwable x) {
	}

	throw new KeyLoadException(1);
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String x) {
	char[] y = x.toCharArray();
	int z = y.length;
	int z0 = 0;
	boolean i = (z > 1);
	while (true) {
	    if (i) {
		if (z0 >= z) {
		    return new String(y);
		}
		i = false;
		continue;
	    }
	    else {
		int z1 = z0;
		for (char[] o = y; true; o = y) {

		    o[z1] = (char)(o[z1] ^ (z0 % 5 == 0 ? 0x49 : (z0 % 5 == 1 ? 0x63 : (z0 % 5 == 2 ? 0x6d : (z0 % 5 == 3 ? 0x47 : 0x4e)))));

		    z0++;
		    if (z != 0) {
			i = true;
			break;
		    }
		    z1 = z;
		}
	    }
	}
    }
}
